/*
 * Stand-in for the unavailable video engine (com.lansosdk): the camera layer of a
 * DrawPadCameraView. It owns the android.hardware.Camera (front or back) and its preview; the
 * beauty filter set on it is not drawn, since the stand-in engine does not render.
 */
package com.lansosdk.box;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

public class CameraLayer extends Layer {

    private Camera camera;
    private int cameraId = -1;
    private boolean front;
    private boolean previewing;
    private boolean locked;
    private SurfaceHolder previewHolder;

    public CameraLayer(int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    /** Opens the front or back camera; false when there is none or it cannot be opened. */
    public synchronized boolean openCamera(boolean useFront) {
        releaseCamera();
        int wanted = useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = -1;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
                break;
            }
        }
        if (id < 0 && count > 0) {
            id = 0;
        }
        if (id < 0) {
            Log.e(LanSoEditorBox.TAG, "no camera");
            return false;
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(LanSoEditorBox.TAG, "camera " + id + " cannot be opened", e);
            camera = null;
            return false;
        }
        if (camera == null) {
            return false;
        }
        cameraId = id;
        Camera.getCameraInfo(id, info);
        front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        return true;
    }

    /** Shows the preview on holder. */
    public synchronized void startPreview(SurfaceHolder holder) {
        previewHolder = holder;
        if (camera == null || holder == null || previewing) {
            return;
        }
        try {
            camera.setDisplayOrientation(getOrientation());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.e(LanSoEditorBox.TAG, "camera preview cannot start", e);
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
        previewing = false;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    /** Switches between the front and the back camera (not while a recording holds the camera). */
    public synchronized void changeCamera() {
        if (locked) {
            Log.w(LanSoEditorBox.TAG, "camera is recording; not switched");
            return;
        }
        boolean wasPreviewing = previewing;
        SurfaceHolder holder = previewHolder;
        if (openCamera(!front) && wasPreviewing) {
            startPreview(holder);
        }
    }

    /** Sets the filter the camera picture is drawn with (null: none). */
    public synchronized void switchFilterTo(b.a.a.a.a.x filter) {
        switchFilter(filter);
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /** Marks the camera as held by a recorder, so it is not switched meanwhile. */
    public synchronized void setRecording(boolean recording) {
        locked = recording;
    }

    /** Camera orientation relative to the natural (portrait) screen, in degrees. */
    public synchronized int getOrientation() {
        if (cameraId < 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - info.orientation) % 360;
        }
        return info.orientation;
    }

    /** Rotation to record with, so the file plays upright. */
    public synchronized int getRecordOrientation() {
        if (cameraId < 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    /** The supported recording size closest in area to width x height (either way round). */
    public synchronized int[] chooseVideoSize(int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        if (camera == null) {
            return new int[] {longSide, shortSide};
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        if (sizes == null || sizes.isEmpty()) {
            return new int[] {longSide, shortSide};
        }
        Camera.Size best = sizes.get(0);
        long target = (long) longSide * shortSide;
        for (Camera.Size size : sizes) {
            long area = (long) size.width * size.height;
            long bestArea = (long) best.width * best.height;
            if (Math.abs(area - target) < Math.abs(bestArea - target)) {
                best = size;
            }
        }
        return new int[] {best.width, best.height};
    }

    public synchronized void releaseCamera() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        cameraId = -1;
    }

    @Override
    protected void onRelease() {
        releaseCamera();
    }
}
