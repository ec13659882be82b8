/*
 * Callback interface that reports an adapter position together with a load-more threshold value.
 */
package com.alnolia.xijing.main.view;

public interface AdapterPositionListener {

    void onPositionChanged(int position, int loadMoreThreshold);
}
