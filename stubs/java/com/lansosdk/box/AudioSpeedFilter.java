/*
 * Stand-in for the unavailable video engine (com.lansosdk): MicLine's speed filter for the
 * microphone's PCM. A plain stand-in: microphone capture is refused without the engine's licence
 * key (see LineCaptureThread), so no PCM reaches it and it changes nothing.
 */
package com.lansosdk.box;

public class AudioSpeedFilter {

    public AudioSpeedFilter(int sampleRate) {
    }

    /** Returns length: the buffer is left as it is. */
    public int changeSpeed(byte[] buffer, int length, float speed) {
        return length;
    }

    public void release() {
    }
}
