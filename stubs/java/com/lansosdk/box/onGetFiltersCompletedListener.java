/*
 * Stand-in for the unavailable video engine (com.lansosdk): BitmapGetFilters has finished.
 */
package com.lansosdk.box;

public interface onGetFiltersCompletedListener {
    void onCompleted(BitmapGetFilters v);
}
