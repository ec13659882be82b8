/*
 * Stand-in for the unavailable video engine (com.lansosdk): the decoder behind an AudioSource read
 * from a file. The stand-in engine decodes and mixes no audio, so the settings made on it go unused.
 */
package com.lansosdk.box;

import java.io.File;

public class AudioDecoder {

    private final String path;

    public AudioDecoder(String path) {
        this.path = path;
    }

    /** Moves to timeUs; false when the file cannot be read. */
    public boolean seekTo(long timeUs) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        return true;
    }

    public void setLooping(boolean looping) {
    }

    public void setTimeRepeat(long startUs, long endUs, int count) {
    }

    public void setTimeStretch(float speed, long startUs, long endUs, boolean keepPitch) {
    }
}
