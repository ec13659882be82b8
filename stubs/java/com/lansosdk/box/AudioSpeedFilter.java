/*
 * Stand-in for the unavailable video engine (com.lansosdk): changes the speed of 16-bit stereo
 * PCM by resampling (nearest sample), in place.
 */
package com.lansosdk.box;

public class AudioSpeedFilter {

    private static final int FRAME_BYTES = 4;

    public AudioSpeedFilter(int sampleRate) {
    }

    /** Resamples the first length bytes of buffer for speed; returns the new length. */
    public int changeSpeed(byte[] buffer, int length, float speed) {
        if (speed <= 0 || speed == 1.0f) {
            return length;
        }
        int inFrames = length / FRAME_BYTES;
        int outFrames = (int) (inFrames / speed);
        if (outFrames * FRAME_BYTES > buffer.length) {
            outFrames = buffer.length / FRAME_BYTES;
        }
        byte[] source = new byte[inFrames * FRAME_BYTES];
        System.arraycopy(buffer, 0, source, 0, source.length);
        for (int i = 0; i < outFrames; i++) {
            int from = Math.min(inFrames - 1, (int) (i * speed));
            System.arraycopy(source, from * FRAME_BYTES, buffer, i * FRAME_BYTES, FRAME_BYTES);
        }
        return outFrames * FRAME_BYTES;
    }

    public void release() {
    }
}
