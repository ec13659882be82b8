/*
 * Stand-in for the unavailable video engine (com.lansosdk): size, bit-rate and timing helpers of
 * the pads, and (as an instance) the AAC encoder AudioLine writes with (see BoxEncoder: refused
 * without the engine's licence key, so setup() returns false).
 */
package com.lansosdk.box;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SizeUtil extends BoxEncoder {

    public SizeUtil() {
    }

    /** Rounds a frame size up to a multiple of 16, as video encoders need. */
    public static int alignSize(int size) {
        if (size <= 0) {
            return size;
        }
        return (size + 15) / 16 * 16;
    }

    /** The encoder bit rate for a frame of pixels: the given rate, or one fitted to the size when 0. */
    public static int adjustBitrate(int pixels, int bitRate) {
        int suggested = pixels * 3;
        if (bitRate <= 0) {
            return suggested;
        }
        return Math.max(bitRate, suggested / 2);
    }

    public static void setViewport(int width, int height) {
    }

    public static void clearFrame() {
    }

    /** Sleeps while a pad has nothing to draw. */
    public static void idleWait(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void setPadSize(int width, int height) {
    }

    public static void resetCounters() {
    }

    /** Copies length bytes (-1: all) from offset of in to out. */
    public static void copyStream(FileInputStream in, long offset, long length, FileOutputStream out) throws IOException {
        if (offset > 0) {
            in.skip(offset);
        }
        byte[] buffer = new byte[8192];
        long left = length < 0 ? Long.MAX_VALUE : length;
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    /** Opens the encoder (AudioLine); refused: false. */
    public boolean setup(int sampleRate, int channels, int bitRate, String path) {
        return init(path, channels, sampleRate, bitRate);
    }

    public void startEncode() {
    }

    public void stopEncode() {
    }
}
