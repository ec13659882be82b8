/*
 * Stand-in for the unavailable video engine (com.lansosdk): a snapshot bitmap of a pad.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onDrawPadSnapShotListener {
    void onSnapShot(DrawPad v, Bitmap bitmap);
}
