/*
 * Stand-in for the unavailable video engine (com.lansosdk): asynchronous read-back of rendered
 * pixels. The stand-in engine renders nothing, so no read ever completes (null).
 */
package com.lansosdk.box;

import java.nio.ByteBuffer;

public class PixelReadBuffer {

    public PixelReadBuffer(int width, int height) {
    }

    /** Pixels of an earlier frame once its read has completed, else null. */
    public ByteBuffer readPixels() {
        return null;
    }
}
