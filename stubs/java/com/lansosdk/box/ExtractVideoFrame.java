/*
 * Stand-in for the unavailable video engine (com.lansosdk): takes frames of a video as bitmaps,
 * on a worker thread. A plain stand-in: the engine refuses frame extraction without its licence
 * key (see LanSoEditorBox), so the worker logs the refusal and calls onError; no bitmap and no
 * completion are reported, and the settings go unused.
 */
package com.lansosdk.box;

import android.content.Context;

import java.util.List;

public class ExtractVideoFrame {

    private final String path;
    private onExtractVideoFrameErrorListener errorListener;
    private Thread worker;
    private volatile boolean released;

    public ExtractVideoFrame(Context context, String path) {
        this.path = path;
    }

    public void setBitmapWH(int width, int height) {
    }

    /** Times to take, in us. */
    public void setExtractFrame(List<Long> timesUs) {
    }

    /** Takes count frames evenly spaced over the video, from its start. */
    public void setExtractSomeFrame(int count) {
    }

    public void setOnExtractCompletedListener(onExtractVideoFrameCompletedListener listener) {
    }

    public void setOnExtractProgressListener(onExtractVideoFrameProgressListener listener) {
    }

    public void setOnExtractVideoFrameErrorListener(onExtractVideoFrameErrorListener listener) {
        errorListener = listener;
    }

    /** Starts the worker thread; returns at once. */
    public synchronized void start() {
        if (worker != null || released) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                refuse();
            }
        }, "ExtractVideoFrame");
        worker.start();
    }

    /** Stops taking frames; no listener is called afterwards. */
    public void release() {
        released = true;
        Thread thread;
        synchronized (this) {
            thread = worker;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void refuse() {
        LanSoEditorBox.logRefused("frame extraction of " + path);
        onExtractVideoFrameErrorListener listener = errorListener;
        if (listener != null && !released) {
            listener.onError(this);
        }
    }
}
