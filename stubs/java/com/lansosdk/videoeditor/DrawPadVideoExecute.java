/*
 * Stand-in for the unavailable video engine (com.lansosdk): exports a video (the main video with
 * layers and sub audio added while it runs) to an output file, on a worker thread.
 *
 * startDrawPad() returns at once; the worker then walks the main video's timeline frame by frame
 * (25 per second, holding while recording is paused): for each frame it calls the thread-progress
 * and audio-progress listeners on the worker thread (where the app adds and removes layers) and
 * posts progress to the pad's Looper. Then it writes the output and posts completion. The
 * stand-in engine does not render or mix: the output is the main video unchanged; the layers and
 * sub audio are kept but not drawn. startDrawPad() refuses (returns false and reports
 * ERROR_EXECUTE to the error listener) when the main video cannot be read, and when the engine
 * has no licence key (see com.lansosdk.box.LanSoEditorBox).
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansosdk.box.AudioPad;
import com.lansosdk.box.AudioSource;
import com.lansosdk.box.BitmapLayer;
import com.lansosdk.box.BoxMediaInfo;
import com.lansosdk.box.CanvasLayer;
import com.lansosdk.box.DataLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.DrawPadUpdateMode;
import com.lansosdk.box.LanSoEditorBox;
import com.lansosdk.box.Layer;
import com.lansosdk.box.VideoLayer;
import com.lansosdk.box.onAudioPadThreadProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawPadVideoExecute extends DrawPad {

    private static final long FRAME_US = 40000L;

    private final String sourcePath;
    private final String outputPath;
    private final b.a.a.a.a.x filter;
    private final AudioPad audioPad;
    private final Object runLock = new Object();

    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    private VideoLayer mainVideoLayer;
    private AudioSource mainAudioSource;
    private volatile onAudioPadThreadProgressListener audioProgressListener;
    private volatile boolean running;
    private volatile boolean cancelled;
    private Thread worker;

    public DrawPadVideoExecute(Context context, String srcPath, int padWidth, int padHeight, int bitRate,
                               b.a.a.a.a.x filter, String dstPath) {
        super(context, padWidth, padHeight);
        this.sourcePath = srcPath;
        this.outputPath = dstPath;
        this.filter = filter;
        this.audioPad = new AudioPad(context);
    }

    /** Timestamps follow the main video's own frame times. */
    public void setUseMainVideoPts(boolean use) {
    }

    public void setAudioProgressListener(onAudioPadThreadProgressListener listener) {
        audioProgressListener = listener;
        audioPad.setAudioPadThreadProgressListener(listener);
    }

    /** Adds a sub audio placed at startUs, read from beginUs for durationUs (all in us). */
    public AudioSource addSubAudio(String path, long startUs, long beginUs, long durationUs) {
        return audioPad.addSubAudio(path, startUs, beginUs, beginUs + durationUs);
    }

    public VideoLayer getMainVideoLayer() {
        return mainVideoLayer;
    }

    public AudioSource getMainAudioSource() {
        return mainAudioSource;
    }

    public void pauseRecord() {
        pauseRecordDrawPad();
    }

    public void resumeRecord() {
        resumeRecordDrawPad();
    }

    @Override
    public boolean startDrawPad() {
        synchronized (runLock) {
            if (running) {
                return true;
            }
            if (!LanSoEditorBox.isLicensed()) {
                LanSoEditorBox.logRefused("export of " + sourcePath);
                postErrorCode(ERROR_EXECUTE);
                return false;
            }
            final BoxMediaInfo info = new BoxMediaInfo(sourcePath, false);
            if (outputPath == null || !info.prepare()) {
                postErrorCode(ERROR_EXECUTE);
                return false;
            }
            mainVideoLayer = new VideoLayer(context, sourcePath, 0L, info.vWidth, info.vHeight,
                    padWidth, padHeight, filter, updateMode);
            addLayer(mainVideoLayer);
            long durationUs = (long) (info.vDuration * 1000000L);
            mainAudioSource = info.isHaveAudio()
                    ? audioPad.addMainAudio(sourcePath, 0L, (long) (info.aDuration * 1000000L))
                    : audioPad.addMainAudio(info.vDuration);
            running = true;
            cancelled = false;
            setOutputEnabled(true);
            final long lastUs = durationUs;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    export(lastUs);
                }
            }, "DrawPadVideoExecute");
            worker.start();
            return true;
        }
    }

    @Override
    public boolean startDrawPad(boolean pauseRefresh) {
        refreshPaused = pauseRefresh;
        return startDrawPad();
    }

    private void export(long durationUs) {
        long timeUs = 0;
        while (!cancelled && timeUs <= durationUs) {
            if (recordPaused || refreshPaused) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
                continue;
            }
            notifyThreadProgress(timeUs);
            onAudioPadThreadProgressListener listener = audioProgressListener;
            if (listener != null) {
                listener.onProgress(audioPad, timeUs);
            }
            postProgress(timeUs);
            timeUs += FRAME_US;
        }
        boolean written = false;
        if (!cancelled) {
            written = copyFile(sourcePath, outputPath);
        }
        running = false;
        if (cancelled) {
            new File(outputPath).delete();
        } else if (written) {
            postFinished();
        } else {
            postErrorCode(ERROR_EXECUTE);
        }
    }

    private static boolean copyFile(String from, String to) {
        File out = new File(to);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(from);
            output = new FileOutputStream(out);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            out.delete();
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Stops a running export (no completion is reported) and waits for the worker. */
    @Override
    public void stopDrawPad() {
        Thread thread;
        synchronized (runLock) {
            if (running) {
                cancelled = true;
                setOutputEnabled(false);
            }
            thread = worker;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        running = false;
    }

    @Override
    public void releaseDrawPad() {
        stopDrawPad();
        removeAllLayer();
        busy = false;
    }

    @Override
    public void release() {
        releaseDrawPad();
        super.release();
        audioPad.release();
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        updateMode = mode;
    }

    @Override
    protected void drawFrame() {
        // the stand-in engine draws nothing
    }

    @Override
    public void removeAllLayer() {
        clearLayers();
    }

    @Override
    public void removeLayer(Layer layer) {
        if (layer != null) {
            removeLayerInternal(layer);
        }
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);
        addLayer(layer);
        return layer;
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, b.a.a.a.a.x layerFilter) {
        BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, layerFilter, updateMode);
        addLayer(layer);
        return layer;
    }

    @Override
    public DataLayer addDataLayer(int width, int height) {
        DataLayer layer = new DataLayer(width, height, padWidth, padHeight, null, updateMode);
        addLayer(layer);
        return layer;
    }

    /** Adds a video layer of width x height over the main video. */
    public VideoLayer addVideoLayer(String path, int width, int height, b.a.a.a.a.x layerFilter) {
        VideoLayer layer = new VideoLayer(context, path, 0L, width, height, padWidth, padHeight,
                layerFilter, updateMode);
        addLayer(layer);
        return layer;
    }
}
