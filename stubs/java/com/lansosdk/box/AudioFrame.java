/*
 * Stand-in for the unavailable video engine (com.lansosdk): one block of PCM pushed to an
 * AudioLine, with the wall-clock time (ms) it was pushed at. A plain stand-in: audio encoding is
 * refused without the engine's licence key (see AudioWriterThread), so the block is dropped and
 * the stand-in keeps neither.
 */
package com.lansosdk.box;

public class AudioFrame {

    public AudioFrame(long timestamp, byte[] data) {
    }
}
