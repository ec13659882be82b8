/*
 * Stand-in for the unavailable video engine (com.lansosdk): pixels of one output frame of a pad,
 * posted to the pad's Looper.
 */
package com.lansosdk.box;

import java.nio.Buffer;

public class OutFrame {

    final int width;
    final int height;
    final Buffer pixels;
    final long pts;

    public OutFrame(int width, int height, Buffer pixels, int type, long pts) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.pts = pts;
    }
}
