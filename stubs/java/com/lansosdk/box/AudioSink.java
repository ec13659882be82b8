/*
 * Stand-in for the unavailable video engine (com.lansosdk): where a MicLine hands microphone PCM
 * to a pad's audio mix. The stand-in engine mixes no audio, so it takes nothing (write returns
 * false).
 */
package com.lansosdk.box;

public class AudioSink {

    /** Set by DrawPad.setEditModeVideo for every pad. */
    public static boolean editModeVideo = false;

    public boolean write(byte[] pcm) {
        return false;
    }
}
