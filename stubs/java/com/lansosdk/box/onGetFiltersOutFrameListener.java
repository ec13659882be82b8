/*
 * Stand-in for the unavailable video engine (com.lansosdk): one filtered bitmap of BitmapGetFilters.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onGetFiltersOutFrameListener {
    void onOutFrame(BitmapGetFilters v, Bitmap bitmap);
}
