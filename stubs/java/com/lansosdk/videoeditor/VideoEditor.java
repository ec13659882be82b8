/*
 * Stand-in for the unavailable video engine (com.lansosdk): blocking video commands with progress
 * (0..100, posted to the main thread) and cancel(). The stand-in engine does not transcode: a
 * command writes its input to its output unchanged (executeVideoRotate90Clockwise does not
 * rotate). A command throws IllegalStateException when it fails, when it is cancelled, or when
 * the engine refuses for want of its licence key (see com.lansosdk.box.LanSoEditorBox).
 */
package com.lansosdk.videoeditor;

import android.os.Handler;
import android.os.Looper;

import com.lansosdk.box.LanSoEditorBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoEditor {

    private volatile onVideoEditorProgressListener progressListener;
    private volatile boolean cancelled;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoEditor() {
    }

    public void setOnProgessListener(onVideoEditorProgressListener listener) {
        progressListener = listener;
    }

    /** Stops the running command (it then throws); may be called from any thread. */
    public void cancel() {
        cancelled = true;
    }

    /** Writes srcPath turned 90 degrees clockwise to dstPath; returns 0 when done. */
    public int executeVideoRotate90Clockwise(String srcPath, String codecName, int bitRate, String dstPath) {
        checkLicence("rotating " + srcPath);
        writeOutput(srcPath, dstPath);
        return 0;
    }

    /** Fails unless the engine is licensed. */
    protected final void checkLicence(String work) {
        cancelled = false;
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused(work);
            throw new IllegalStateException("video engine refused " + work + ": no licence key");
        }
    }

    /** Writes the input to outPath, reporting progress; throws when it cannot. */
    protected final void writeOutput(String inPath, String outPath) {
        File in = new File(inPath == null ? "" : inPath);
        if (!in.isFile()) {
            throw new IllegalStateException("input video not found: " + inPath);
        }
        File out = new File(outPath);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long total = Math.max(1, in.length());
        long done = 0;
        int lastPercent = -1;
        FileInputStream input = null;
        FileOutputStream output = null;
        boolean ok = false;
        try {
            input = new FileInputStream(in);
            output = new FileOutputStream(out);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                if (cancelled) {
                    throw new IllegalStateException("cancelled");
                }
                output.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    postProgress(percent);
                }
            }
            ok = true;
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + outPath, e);
        } finally {
            close(input);
            close(output);
            if (!ok) {
                out.delete();
            }
        }
    }

    private void postProgress(final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onVideoEditorProgressListener listener = progressListener;
                if (listener != null && !cancelled) {
                    listener.onProgress(VideoEditor.this, percent);
                }
            }
        });
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
