/*
 * Stand-in for the unavailable video engine (com.lansosdk): a pad's failure, with an error code (DrawPad.ERROR_*).
 */
package com.lansosdk.box;

public interface onDrawPadErrorListener {
    void onError(DrawPad v, int what);
}
