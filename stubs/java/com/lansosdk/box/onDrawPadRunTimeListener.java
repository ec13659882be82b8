/*
 * Stand-in for the unavailable video engine (com.lansosdk): the running time of a pad.
 */
package com.lansosdk.box;

public interface onDrawPadRunTimeListener {
    void onRunTime(DrawPad v, long runTimeUs);
}
