/*
 * Stand-in for the unavailable video engine (com.lansosdk): the decoder that feeds a video layer's
 * surface. The stand-in engine decodes no video: prepare() fails and the decoder is at its end.
 */
package com.lansosdk.box;

import android.util.Log;
import android.view.Surface;

public class VideoDecoder {

    private final String path;

    public VideoDecoder(Surface surface, String path) {
        this.path = path;
    }

    public boolean prepare() {
        Log.e(LanSoEditorBox.TAG, "no video decoder in this engine stand-in: " + path);
        return false;
    }

    public void start() {
    }

    public void start(long startUs) {
    }

    public void addRepeatRange(long startUs, long endUs, int loopCount) {
    }

    public boolean hasNextFrame() {
        return false;
    }

    /** Time of the next decoded frame in us; -1 when there is none. */
    public long readFrame() {
        return -1;
    }

    public long getSampleTimeUs() {
        return -1;
    }

    public void seekTo(long timeUs) {
    }

    public boolean isEnd() {
        return true;
    }

    public void release() {
    }
}
