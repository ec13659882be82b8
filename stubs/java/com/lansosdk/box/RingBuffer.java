/*
 * Stand-in for the unavailable video engine (com.lansosdk): the byte FIFO between MicLine's speed
 * filter and its audio sink. A plain stand-in: microphone capture is refused without the engine's
 * licence key (see LineCaptureThread), so no PCM reaches it; it holds nothing.
 */
package com.lansosdk.box;

public class RingBuffer {

    public RingBuffer() {
    }

    public void write(byte[] source, int length) {
    }

    /** False: nothing is held. */
    public boolean read(byte[] out) {
        return false;
    }

    public void release() {
    }
}
