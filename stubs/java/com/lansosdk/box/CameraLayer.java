/*
 * Stand-in for the unavailable video engine (com.lansosdk): the camera layer of a
 * DrawPadCameraView. A plain stand-in: the engine refuses camera recording without its licence
 * key (see LanSoEditorBox), so no pad runs and no view hands out a camera layer; the calls the app
 * makes on one do nothing.
 */
package com.lansosdk.box;

public class CameraLayer {

    private CameraLayer() {
    }

    public boolean isPreviewing() {
        return false;
    }

    /** Switches between the front and the back camera. */
    public void changeCamera() {
    }

    /** Sets the filter the camera picture is drawn with (null: none). */
    public void switchFilterTo(b.a.a.a.a.x filter) {
    }
}
