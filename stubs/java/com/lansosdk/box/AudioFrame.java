/*
 * Stand-in for the unavailable video engine (com.lansosdk): one block of PCM pushed to an
 * AudioLine, with the wall-clock time (ms) it was pushed at.
 */
package com.lansosdk.box;

public class AudioFrame {

    final byte[] data;

    public AudioFrame(long timestamp, byte[] data) {
        this.data = data;
    }
}
