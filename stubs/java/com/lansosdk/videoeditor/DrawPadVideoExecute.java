/*
 * Stand-in for the unavailable video engine (com.lansosdk): exports a video (the main video with
 * layers and sub audio added while it runs) to an output file, on a worker thread. A plain
 * stand-in: the engine refuses export without its licence key (see
 * com.lansosdk.box.LanSoEditorBox), so startDrawPad() logs the refusal, reports ERROR_EXECUTE to
 * the error listener and returns false. Nothing runs: no progress or completion is reported, no
 * file is written, there is no main layer or main audio, and the layer methods add none (null).
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;

import com.lansosdk.box.AudioPad;
import com.lansosdk.box.AudioSource;
import com.lansosdk.box.BitmapLayer;
import com.lansosdk.box.CanvasLayer;
import com.lansosdk.box.DataLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.DrawPadUpdateMode;
import com.lansosdk.box.LanSoEditorBox;
import com.lansosdk.box.Layer;
import com.lansosdk.box.VideoLayer;
import com.lansosdk.box.onAudioPadThreadProgressListener;

public class DrawPadVideoExecute extends DrawPad {

    private final String sourcePath;
    private final AudioPad audioPad;

    public DrawPadVideoExecute(Context context, String srcPath, int padWidth, int padHeight, int bitRate,
                               b.a.a.a.a.x filter, String dstPath) {
        super(context, padWidth, padHeight);
        this.sourcePath = srcPath;
        this.audioPad = new AudioPad(context);
    }

    /** Timestamps follow the main video's own frame times. */
    public void setUseMainVideoPts(boolean use) {
    }

    public void setAudioProgressListener(onAudioPadThreadProgressListener listener) {
    }

    /** Adds a sub audio placed at startUs, read from beginUs for durationUs (all in us). */
    public AudioSource addSubAudio(String path, long startUs, long beginUs, long durationUs) {
        return audioPad.addSubAudio(path, startUs, beginUs, beginUs + durationUs);
    }

    /** Null: no export runs. */
    public VideoLayer getMainVideoLayer() {
        return null;
    }

    /** Null: no export runs. */
    public AudioSource getMainAudioSource() {
        return null;
    }

    public void pauseRecord() {
        pauseRecordDrawPad();
    }

    public void resumeRecord() {
        resumeRecordDrawPad();
    }

    /** Refused: logs it, reports ERROR_EXECUTE to the error listener and returns false. */
    @Override
    public boolean startDrawPad() {
        LanSoEditorBox.logRefused("export of " + sourcePath);
        postErrorCode(ERROR_EXECUTE);
        return false;
    }

    @Override
    public boolean startDrawPad(boolean pauseRefresh) {
        refreshPaused = pauseRefresh;
        return startDrawPad();
    }

    /** Nothing to stop: no export runs. */
    @Override
    public void stopDrawPad() {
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

    // The layer methods add no layer (null): no export runs.

    @Override
    public CanvasLayer addCanvasLayer() {
        return null;
    }

    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, b.a.a.a.a.x layerFilter) {
        return null;
    }

    @Override
    public DataLayer addDataLayer(int width, int height) {
        return null;
    }

    public VideoLayer addVideoLayer(String path, int width, int height, b.a.a.a.a.x layerFilter) {
        return null;
    }
}
