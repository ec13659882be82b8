/*
 * Stand-in for the unavailable video engine (com.lansosdk): asynchronous read-back of rendered
 * pixels. The stand-in engine renders nothing, so no read ever completes (null).
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

public class PixelReadBuffer {

    private final int width;
    private final int height;

    public PixelReadBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Pixels of an earlier frame once its read has completed, else null. */
    public ByteBuffer readPixels() {
        return null;
    }
}
