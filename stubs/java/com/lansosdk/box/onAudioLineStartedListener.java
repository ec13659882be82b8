/*
 * Stand-in for the unavailable video engine (com.lansosdk): an AudioLine has started.
 */
package com.lansosdk.box;

public interface onAudioLineStartedListener {
    void onStarted(AudioLine line);
}
