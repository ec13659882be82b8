/*
 * Stand-in for the unavailable video engine (com.lansosdk): the audio mix of a pad (a main track
 * from the video, or silence, plus sub tracks placed on the timeline). The stand-in engine mixes
 * and encodes no audio, so it keeps no track.
 */
package com.lansosdk.box;

import android.content.Context;

import java.io.File;

public class AudioPad {

    public AudioPad(Context context) {
    }

    /** A silent main track of durationS seconds. */
    public AudioSource addMainAudio(float durationS) {
        return new Track(null);
    }

    /** The main track read from path, from startUs for durationUs. */
    public AudioSource addMainAudio(String path, long startUs, long durationUs) {
        return new Track(path);
    }

    /** A sub track: the whole file, from the start of the mix; null when the file is missing. */
    public AudioSource addSubAudio(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new Track(path);
    }

    /** A sub track placed at startUs, reading the file from beginUs to endUs; null when the file is missing. */
    public AudioSource addSubAudio(String path, long startUs, long beginUs, long endUs) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new Track(path);
    }

    public void setAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
    }

    public void setEncodeOutput(AudioFileOutput output) {
    }

    public void prepare() {
    }

    public void start() {
    }

    /** Waits until the mix has been written (nothing to wait for in the stand-in). */
    public void joinSampleEnd() {
    }

    public void release() {
    }

    /** One track of the mix. */
    static final class Track extends AudioSource {

        Track(String path) {
            if (path != null) {
                decoder = new AudioDecoder(path);
            }
        }

        @Override
        void produceSamples() {
            // the stand-in engine mixes no audio, so a track produces no samples
        }
    }
}
