/*
 * Stand-in for the unavailable video engine (com.lansosdk): size and bit-rate helpers of
 * DrawPadVideoRunnable (SizeUtil holds the same helpers for the other pads).
 */
package com.lansosdk.box;

public class GlUtil {

    public static int alignSize(int size) {
        return SizeUtil.alignSize(size);
    }

    public static int suggestBitRate(int pixels, int bitRate) {
        return SizeUtil.adjustBitrate(pixels, bitRate);
    }

    public static void setViewport(int width, int height) {
        SizeUtil.setViewport(width, height);
    }

    public static void enableBlend() {
    }
}
