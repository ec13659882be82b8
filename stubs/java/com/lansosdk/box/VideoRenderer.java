/*
 * Stand-in for the unavailable video engine (com.lansosdk): the EGL surface and video encoder the
 * box pads draw into. The stand-in has no GL encoder, so setupEncoder refuses and the pads report
 * that their start failed.
 */
package com.lansosdk.box;

import android.util.Log;

public class VideoRenderer {

    private boolean started;

    public VideoRenderer() {
    }

    public void init() {
    }

    /** Opens an encoder writing path; false: this stand-in has none. */
    public boolean setupEncoder(int width, int height, int bitRate, int frameRate, String path) {
        Log.e(LanSoEditorBox.TAG, "no GL video encoder in this engine stand-in; cannot write " + path);
        return false;
    }

    public void createSurface() {
    }

    public void makeCurrent() {
    }

    public boolean isCurrent() {
        return false;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPresentationTime(long timeNs) {
    }

    public void encodeFrame(long timeNs) {
    }

    /** Returns the last written pts in us, or -2 when the output cannot be written. */
    public long drainEncoder(boolean endOfStream) {
        return -2;
    }

    public void finishEncoding() {
    }

    public long finish() {
        return -1;
    }

    public void release() {
        started = false;
    }
}
