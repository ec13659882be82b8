/*
 * Stand-in for the unavailable video engine (com.lansosdk): takes frames of a video as bitmaps,
 * on a worker thread: the listed times (setExtractFrame, in us) or n evenly spaced times from the
 * start (setExtractSomeFrame). Each frame is read with android.media.MediaMetadataRetriever where
 * it can be, scaled to setBitmapWH (default: the video's shown size); where the retriever gives
 * nothing, the bitmap is a plain black one of that size. Listeners: one onExtractBitmap per
 * frame, then onCompleted; onError when the file is not a readable video, or when the engine
 * refuses for want of its licence key (see LanSoEditorBox).
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

public class ExtractVideoFrame {

    private final String path;
    private int bitmapWidth;
    private int bitmapHeight;
    private List<Long> frameTimesUs;
    private int frameCount;
    private onExtractVideoFrameCompletedListener completedListener;
    private onExtractVideoFrameProgressListener progressListener;
    private onExtractVideoFrameErrorListener errorListener;
    private Thread worker;
    private volatile boolean released;

    public ExtractVideoFrame(Context context, String path) {
        this.path = path;
    }

    public void setBitmapWH(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /** Times to take, in us. */
    public void setExtractFrame(List<Long> timesUs) {
        frameTimesUs = timesUs == null ? null : new ArrayList<Long>(timesUs);
        frameCount = 0;
    }

    /** Takes count frames evenly spaced over the video, from its start. */
    public void setExtractSomeFrame(int count) {
        frameCount = count;
        frameTimesUs = null;
    }

    public void setOnExtractCompletedListener(onExtractVideoFrameCompletedListener listener) {
        completedListener = listener;
    }

    public void setOnExtractProgressListener(onExtractVideoFrameProgressListener listener) {
        progressListener = listener;
    }

    public void setOnExtractVideoFrameErrorListener(onExtractVideoFrameErrorListener listener) {
        errorListener = listener;
    }

    /** Starts taking frames on a worker thread; returns at once. */
    public synchronized void start() {
        if (worker != null || released) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                extract();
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

    private void extract() {
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused("frame extraction of " + path);
            fail();
            return;
        }
        BoxMediaInfo info = new BoxMediaInfo(path, false);
        if (!info.prepare()) {
            fail();
            return;
        }
        int shownWidth = info.vWidth;
        int shownHeight = info.vHeight;
        if (info.vRotateAngle == 90 || info.vRotateAngle == 270) {
            shownWidth = info.vHeight;
            shownHeight = info.vWidth;
        }
        int width = bitmapWidth > 0 ? bitmapWidth : shownWidth;
        int height = bitmapHeight > 0 ? bitmapHeight : shownHeight;

        List<Long> times = new ArrayList<Long>();
        if (frameTimesUs != null) {
            times.addAll(frameTimesUs);
        } else if (frameCount > 0) {
            long durationUs = (long) (info.vDuration * 1000000L);
            for (int i = 0; i < frameCount; i++) {
                times.add(durationUs * i / frameCount);
            }
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean retrieverOpen;
        try {
            retriever.setDataSource(path);
            retrieverOpen = true;
        } catch (Exception e) {
            retrieverOpen = false;
        }
        try {
            for (Long time : times) {
                if (released) {
                    return;
                }
                long timeUs = time == null ? 0 : time;
                Bitmap frame = null;
                if (retrieverOpen) {
                    try {
                        frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                    } catch (Exception e) {
                        frame = null;
                    }
                }
                Bitmap bitmap;
                if (frame != null) {
                    bitmap = (frame.getWidth() == width && frame.getHeight() == height)
                            ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
                } else {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.BLACK);
                }
                onExtractVideoFrameProgressListener listener = progressListener;
                if (listener != null && !released) {
                    listener.onExtractBitmap(bitmap, timeUs);
                }
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        onExtractVideoFrameCompletedListener listener = completedListener;
        if (listener != null && !released) {
            listener.onCompleted(this);
        }
    }

    private void fail() {
        onExtractVideoFrameErrorListener listener = errorListener;
        if (listener != null && !released) {
            listener.onError(this);
        }
    }
}
