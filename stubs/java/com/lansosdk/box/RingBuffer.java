/*
 * Stand-in for the unavailable video engine (com.lansosdk): a byte FIFO between MicLine's speed
 * filter and its audio sink.
 */
package com.lansosdk.box;

public class RingBuffer {

    private byte[] data = new byte[16384];
    private int start;
    private int size;

    public RingBuffer() {
    }

    public synchronized void write(byte[] source, int length) {
        if (size + length > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, size + length)];
            for (int i = 0; i < size; i++) {
                bigger[i] = data[(start + i) % data.length];
            }
            data = bigger;
            start = 0;
        }
        for (int i = 0; i < length; i++) {
            data[(start + size + i) % data.length] = source[i];
        }
        size += length;
    }

    /** Fills out completely; false (and nothing taken) when fewer bytes are held. */
    public synchronized boolean read(byte[] out) {
        if (size < out.length) {
            return false;
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = data[(start + i) % data.length];
        }
        start = (start + out.length) % data.length;
        size -= out.length;
        return true;
    }

    public synchronized void release() {
        size = 0;
        start = 0;
    }
}
