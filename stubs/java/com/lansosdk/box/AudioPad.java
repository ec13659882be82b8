/*
 * Stand-in for the unavailable video engine (com.lansosdk): the audio mix of a pad (a main track
 * from the video, or silence, plus sub tracks placed on the timeline). It keeps the tracks and
 * their settings (volume, time ranges) and the progress listener; the stand-in engine mixes and
 * encodes no audio.
 */
package com.lansosdk.box;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioPad {

    private final Context context;
    private AudioSource mainSource;
    private final List<AudioSource> subSources = new ArrayList<AudioSource>();
    private onAudioPadThreadProgressListener progressListener;
    private AudioFileOutput output;

    public AudioPad(Context context) {
        this.context = context;
    }

    /** A silent main track of durationS seconds. */
    public AudioSource addMainAudio(float durationS) {
        mainSource = new Track(null, 0, (long) (durationS * 1000000L), 0, (long) (durationS * 1000000L));
        return mainSource;
    }

    /** The main track read from path, from startUs for durationUs. */
    public AudioSource addMainAudio(String path, long startUs, long durationUs) {
        mainSource = new Track(path, 0, durationUs, startUs, startUs + durationUs);
        return mainSource;
    }

    /** A sub track: the whole file, from the start of the mix; null when the file is missing. */
    public AudioSource addSubAudio(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Track track = new Track(path, 0, -1, 0, -1);
        subSources.add(track);
        return track;
    }

    /** A sub track placed at startUs, reading the file from beginUs to endUs; null when the file is missing. */
    public AudioSource addSubAudio(String path, long startUs, long beginUs, long endUs) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        Track track = new Track(path, startUs, endUs - beginUs, beginUs, endUs);
        subSources.add(track);
        return track;
    }

    public void setAudioPadThreadProgressListener(onAudioPadThreadProgressListener listener) {
        this.progressListener = listener;
    }

    public void setEncodeOutput(AudioFileOutput output) {
        this.output = output;
    }

    public void prepare() {
    }

    public void start() {
    }

    /** Waits until the mix has been written (nothing to wait for in the stand-in). */
    public void joinSampleEnd() {
    }

    public void release() {
        subSources.clear();
    }

    /** One track of the mix. */
    static final class Track extends AudioSource {

        final String path;
        final long placeUs;
        final long durationUs;
        final long beginUs;
        final long endUs;

        Track(String path, long placeUs, long durationUs, long beginUs, long endUs) {
            this.path = path;
            this.placeUs = placeUs;
            this.durationUs = durationUs;
            this.beginUs = beginUs;
            this.endUs = endUs;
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
