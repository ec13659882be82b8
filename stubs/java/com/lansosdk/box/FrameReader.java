/*
 * Stand-in for the unavailable video engine (com.lansosdk): reads RGBA frames of an MV video. The
 * stand-in engine decodes no video: it is at its end and reads nothing.
 */
package com.lansosdk.box;

public class FrameReader {

    public FrameReader(String path, String cacheDir) {
    }

    /** Reads the next frame into pixels; its time in us, or -1. */
    public long readFrame(int[] pixels) {
        return -1;
    }

    public long readFrameAt(int[] pixels, long timeUs) {
        return -1;
    }

    public boolean isEnd() {
        return true;
    }

    public void release() {
    }
}
