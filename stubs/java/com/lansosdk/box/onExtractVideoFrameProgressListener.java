/*
 * Stand-in for the unavailable video engine (com.lansosdk): one extracted frame, with its time in microseconds.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onExtractVideoFrameProgressListener {
    void onExtractBitmap(Bitmap bitmap, long ptsUs);
}
