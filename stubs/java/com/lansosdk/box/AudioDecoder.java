/*
 * Stand-in for the unavailable video engine (com.lansosdk): the decoder behind an AudioSource read
 * from a file. It keeps the settings made on it; the stand-in engine decodes and mixes no audio.
 */
package com.lansosdk.box;

import java.io.File;

public class AudioDecoder {

    private final String path;
    private long positionUs;
    private boolean looping;
    private long repeatStartUs;
    private long repeatEndUs;
    private int repeatCount;
    private float stretchSpeed = 1.0f;
    private long stretchStartUs;
    private long stretchEndUs;

    public AudioDecoder(String path) {
        this.path = path;
    }

    /** Moves to timeUs; false when the file cannot be read. */
    public boolean seekTo(long timeUs) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        positionUs = timeUs;
        return true;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setTimeRepeat(long startUs, long endUs, int count) {
        repeatStartUs = startUs;
        repeatEndUs = endUs;
        repeatCount = count;
    }

    public void setTimeStretch(float speed, long startUs, long endUs, boolean keepPitch) {
        stretchSpeed = speed;
        stretchStartUs = startUs;
        stretchEndUs = endUs;
    }
}
