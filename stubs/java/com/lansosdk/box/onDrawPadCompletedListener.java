/*
 * Stand-in for the unavailable video engine (com.lansosdk): end of a pad's work.
 */
package com.lansosdk.box;

public interface onDrawPadCompletedListener {
    void onCompleted(DrawPad v);
}
