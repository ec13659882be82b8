/*
 * Stand-in for the unavailable video engine (com.lansosdk): a camera view that records. A plain
 * stand-in: an empty FrameLayout. The view reports itself available (onViewAvailable) once it has
 * been laid out. The engine refuses camera recording without its licence key (see
 * com.lansosdk.box.LanSoEditorBox), so setupDrawpad() logs the refusal, reports ERROR_EXECUTE to
 * the error listener and returns false; no pad runs, so there is no camera layer, no preview and
 * no recording, and the settings and the progress listeners go unused.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lansosdk.box.CameraLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.LanSoEditorBox;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;

public class DrawPadCameraView extends FrameLayout {

    /** Called once the view can take a pad (setupDrawpad). */
    public interface onViewAvailable {
        void viewAvailable(DrawPadCameraView v);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean laidOut;
    private boolean availableReported;

    private onViewAvailable viewAvailableListener;
    private onDrawPadErrorListener errorListener;

    public DrawPadCameraView(Context context) {
        this(context, null);
    }

    public DrawPadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ------------------------------------------------------------------ settings

    /** Records width x height at bitRate and frameRate into path. */
    public void setRealEncodeEnable(int width, int height, int bitRate, int frameRate, String path) {
    }

    /** Front or back camera, and the filter its picture is drawn with. */
    public void setCameraParam(boolean front, b.a.a.a.a.x filter, boolean fullScreen) {
    }

    public void setRecordMic(boolean record) {
    }

    public void setOnViewAvailable(onViewAvailable listener) {
        viewAvailableListener = listener;
        if (listener != null && laidOut && !availableReported) {
            reportAvailable();
        }
    }

    public void setOnDrawPadProgressListener(onDrawPadProgressListener listener) {
    }

    public void setOnDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
    }

    public void setOnDrawPadErrorListener(onDrawPadErrorListener listener) {
        errorListener = listener;
    }

    // ------------------------------------------------------------------ pad

    /** Refused: logs it, reports ERROR_EXECUTE to the error listener and returns false. */
    public boolean setupDrawpad() {
        LanSoEditorBox.logRefused("camera recording");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDrawPadErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onError(null, DrawPad.ERROR_EXECUTE);
                }
            }
        });
        return false;
    }

    /** Null: no pad runs. */
    public CameraLayer getCameraLayer() {
        return null;
    }

    public boolean isRunning() {
        return false;
    }

    public void startPreview() {
    }

    public void pausePreview() {
    }

    public void resumePreview() {
    }

    public void startRecord() {
    }

    public void segmentStart() {
    }

    /** Null: nothing was recorded. */
    public String segmentStop() {
        return null;
    }

    public void pauseRecord() {
    }

    public void stopDrawPad() {
    }

    private void reportAvailable() {
        availableReported = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onViewAvailable listener = viewAvailableListener;
                if (listener != null) {
                    listener.viewAvailable(DrawPadCameraView.this);
                }
            }
        });
    }

    // ------------------------------------------------------------------ view

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut && right > left && bottom > top) {
            laidOut = true;
            if (viewAvailableListener != null && !availableReported) {
                reportAvailable();
            }
        }
    }
}
