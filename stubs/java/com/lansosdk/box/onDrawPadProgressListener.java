/*
 * Stand-in for the unavailable video engine (com.lansosdk): progress of a pad, delivered on the pad's Looper.
 */
package com.lansosdk.box;

public interface onDrawPadProgressListener {
    void onProgress(DrawPad v, long currentTimeUs);
}
