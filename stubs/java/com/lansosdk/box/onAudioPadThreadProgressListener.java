/*
 * Stand-in for the unavailable video engine (com.lansosdk): progress of the audio mix, called on the worker thread.
 */
package com.lansosdk.box;

public interface onAudioPadThreadProgressListener {
    void onProgress(AudioPad v, long currentTimeUs);
}
