/*
 * Stand-in for the unavailable video engine (com.lansosdk): a camera view that records. It is a
 * FrameLayout holding a SurfaceView for the camera preview (com.lansosdk.box.CameraLayer owns the
 * camera) and records with android.media.MediaRecorder (camera picture, and the microphone when
 * setRecordMic(true)) into the file given to setRealEncodeEnable, or one file per segment
 * (segmentStart/segmentStop). The beauty filter is kept but not drawn: the stand-in engine does
 * not render.
 *
 * The view reports itself available (onViewAvailable) once it has been laid out. setupDrawpad()
 * refuses (returns false and reports ERROR_EXECUTE to the error listener) when the camera cannot
 * be opened, and when the engine has no licence key (see com.lansosdk.box.LanSoEditorBox).
 * Progress listeners receive the recording time (us) every 100 ms while recording, with no pad
 * (null).
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lansosdk.box.CameraLayer;
import com.lansosdk.box.DrawPad;
import com.lansosdk.box.DrawPadUpdateMode;
import com.lansosdk.box.LanSoEditorBox;
import com.lansosdk.box.onDrawPadErrorListener;
import com.lansosdk.box.onDrawPadProgressListener;
import com.lansosdk.box.onDrawPadThreadProgressListener;

import java.io.File;

public class DrawPadCameraView extends FrameLayout implements SurfaceHolder.Callback {

    /** Called once the view can take a pad (setupDrawpad). */
    public interface onViewAvailable {
        void viewAvailable(DrawPadCameraView v);
    }

    private static final String TAG = LanSoEditorBox.TAG;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean surfaceReady;
    private boolean laidOut;
    private boolean availableReported;
    private boolean previewWanted;

    private onViewAvailable viewAvailableListener;
    private onDrawPadProgressListener progressListener;
    private onDrawPadThreadProgressListener threadProgressListener;
    private onDrawPadErrorListener errorListener;

    private int encodeWidth;
    private int encodeHeight;
    private int encodeBitRate;
    private int encodeFrameRate = 25;
    private String encodePath;
    private boolean frontCamera = true;
    private b.a.a.a.a.x cameraFilter;
    private boolean recordMic;

    private CameraLayer cameraLayer;
    private boolean running;
    private MediaRecorder recorder;
    private String recordingPath;
    private int segmentCount;
    private long recordStartMs;
    private long recordedBeforeMs;
    private boolean recordPaused;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            long timeUs = recordedTimeMs() * 1000L;
            onDrawPadThreadProgressListener threadListener = threadProgressListener;
            if (threadListener != null) {
                threadListener.onThreadProgress(null, timeUs);
            }
            onDrawPadProgressListener listener = progressListener;
            if (listener != null) {
                listener.onProgress(null, timeUs);
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public DrawPadCameraView(Context context) {
        this(context, null);
    }

    public DrawPadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // ------------------------------------------------------------------ settings

    /** Records width x height at bitRate and frameRate into path. */
    public void setRealEncodeEnable(int width, int height, int bitRate, int frameRate, String path) {
        encodeWidth = width;
        encodeHeight = height;
        encodeBitRate = bitRate;
        encodeFrameRate = frameRate;
        encodePath = path;
    }

    /** Front or back camera, and the filter its picture is drawn with. */
    public void setCameraParam(boolean front, b.a.a.a.a.x filter, boolean fullScreen) {
        frontCamera = front;
        cameraFilter = filter;
    }

    public void setRecordMic(boolean record) {
        recordMic = record;
    }

    public void setOnViewAvailable(onViewAvailable listener) {
        viewAvailableListener = listener;
        if (listener != null && laidOut && !availableReported) {
            reportAvailable();
        }
    }

    public void setOnDrawPadProgressListener(onDrawPadProgressListener listener) {
        progressListener = listener;
    }

    public void setOnDrawPadThreadProgressListener(onDrawPadThreadProgressListener listener) {
        threadProgressListener = listener;
    }

    public void setOnDrawPadErrorListener(onDrawPadErrorListener listener) {
        errorListener = listener;
    }

    // ------------------------------------------------------------------ pad

    /** Opens the camera; false when refused or when it cannot be opened. */
    public boolean setupDrawpad() {
        if (running) {
            return true;
        }
        if (!LanSoEditorBox.isLicensed()) {
            LanSoEditorBox.logRefused("camera recording");
            reportError();
            return false;
        }
        CameraLayer layer = new CameraLayer(encodeWidth, encodeHeight, cameraFilter, DrawPadUpdateMode.AUTO_FLUSH);
        if (!layer.openCamera(frontCamera)) {
            reportError();
            return false;
        }
        cameraLayer = layer;
        running = true;
        return true;
    }

    public CameraLayer getCameraLayer() {
        return cameraLayer;
    }

    public boolean isRunning() {
        return running;
    }

    public void startPreview() {
        previewWanted = true;
        if (cameraLayer != null && surfaceReady) {
            cameraLayer.startPreview(surfaceView.getHolder());
        }
    }

    public void pausePreview() {
        previewWanted = false;
        if (cameraLayer != null && recorder == null) {
            cameraLayer.stopPreview();
        }
    }

    public void resumePreview() {
        startPreview();
    }

    /** Starts recording into the file given to setRealEncodeEnable. */
    public void startRecord() {
        if (running && recorder == null) {
            startRecorder(encodePath);
        }
    }

    /** Starts recording a new segment into a file of its own. */
    public void segmentStart() {
        if (running && recorder == null) {
            startRecorder(segmentPath(++segmentCount));
        }
    }

    /** Ends the segment; returns its file, or null when nothing was recorded. */
    public String segmentStop() {
        String path = recordingPath;
        stopRecorder();
        return path != null && new File(path).length() > 0 ? path : null;
    }

    public void pauseRecord() {
        if (recorder != null && !recordPaused && Build.VERSION.SDK_INT >= 24) {
            try {
                recorder.pause();
                recordedBeforeMs = recordedTimeMs();
                recordPaused = true;
            } catch (RuntimeException e) {
                Log.e(TAG, "recording cannot pause", e);
            }
        }
    }

    /** Ends recording (the file is complete when this returns) and closes the camera. */
    public void stopDrawPad() {
        stopRecorder();
        if (cameraLayer != null) {
            cameraLayer.releaseCamera();
            cameraLayer = null;
        }
        running = false;
    }

    // ------------------------------------------------------------------ recording

    private void startRecorder(String path) {
        if (path == null || cameraLayer == null || cameraLayer.getCamera() == null) {
            reportError();
            return;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Camera camera = cameraLayer.getCamera();
        MediaRecorder mr = new MediaRecorder();
        try {
            int[] size = cameraLayer.chooseVideoSize(encodeWidth, encodeHeight);
            camera.unlock();
            mr.setCamera(camera);
            if (recordMic) {
                mr.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            mr.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (recordMic) {
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mr.setVideoSize(size[0], size[1]);
            mr.setVideoFrameRate(encodeFrameRate > 0 ? encodeFrameRate : 25);
            if (encodeBitRate > 0) {
                mr.setVideoEncodingBitRate(encodeBitRate);
            }
            mr.setOrientationHint(cameraLayer.getRecordOrientation());
            mr.setOutputFile(path);
            if (surfaceReady) {
                mr.setPreviewDisplay(surfaceView.getHolder().getSurface());
            }
            mr.prepare();
            mr.start();
        } catch (Exception e) {
            Log.e(TAG, "recording cannot start: " + path, e);
            mr.release();
            relockCamera(camera);
            file.delete();
            reportError();
            return;
        }
        recorder = mr;
        recordingPath = path;
        recordStartMs = SystemClock.elapsedRealtime();
        recordedBeforeMs = 0;
        recordPaused = false;
        cameraLayer.setRecording(true);
        mainHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private void stopRecorder() {
        MediaRecorder mr = recorder;
        if (mr == null) {
            return;
        }
        recorder = null;
        mainHandler.removeCallbacks(progressTick);
        try {
            mr.stop();
        } catch (RuntimeException e) {
            // stop right after start: nothing was written
            Log.e(TAG, "recording stopped without data: " + recordingPath, e);
            if (recordingPath != null) {
                new File(recordingPath).delete();
            }
        }
        mr.release();
        if (cameraLayer != null) {
            cameraLayer.setRecording(false);
            relockCamera(cameraLayer.getCamera());
        }
        recordingPath = null;
    }

    private static void relockCamera(Camera camera) {
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private long recordedTimeMs() {
        if (recordPaused) {
            return recordedBeforeMs;
        }
        return recordedBeforeMs + SystemClock.elapsedRealtime() - recordStartMs;
    }

    private String segmentPath(int index) {
        String base = encodePath != null ? encodePath
                : new File(LanSoEditorBox.getTempFileDir(), "segment.mp4").getAbsolutePath();
        int dot = base.lastIndexOf('.');
        int slash = base.lastIndexOf('/');
        if (dot > slash) {
            return base.substring(0, dot) + "_" + index + base.substring(dot);
        }
        return base + "_" + index + ".mp4";
    }

    private void reportError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDrawPadErrorListener listener = errorListener;
                if (listener != null) {
                    listener.onError(null, DrawPad.ERROR_EXECUTE);
                }
            }
        });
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (previewWanted && cameraLayer != null) {
            cameraLayer.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (cameraLayer != null && recorder == null) {
            cameraLayer.stopPreview();
        }
    }
}
