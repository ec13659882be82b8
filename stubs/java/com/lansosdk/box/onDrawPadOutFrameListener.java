/*
 * Stand-in for the unavailable video engine (com.lansosdk): an output frame of a pad (Bitmap or pixel buffer).
 */
package com.lansosdk.box;

public interface onDrawPadOutFrameListener {
    void onDrawPadOutFrame(DrawPad v, Object frame, int type, long ptsUs);
}
