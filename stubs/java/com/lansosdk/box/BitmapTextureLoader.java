/*
 * Stand-in for the unavailable video engine (com.lansosdk): uploads a Bitmap as a texture. The
 * stand-in engine has no GL context: no texture is made (id 0).
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public class BitmapTextureLoader {

    /** Identity 4x4 matrix (model and texture transforms). */
    public static final float[] DEFAULT_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f
    };

    /** Returns the texture id holding bitmap (reuseId when given); 0 = no texture. */
    public static int loadTexture(Bitmap bitmap, int reuseId, boolean premultiplied) {
        return reuseId > 0 ? reuseId : 0;
    }
}
