/*
 * Stand-in for the unavailable video engine (com.lansosdk): progress of a pad, called on the pad's own worker thread.
 */
package com.lansosdk.box;

public interface onDrawPadThreadProgressListener {
    void onThreadProgress(DrawPad v, long currentTimeUs);
}
