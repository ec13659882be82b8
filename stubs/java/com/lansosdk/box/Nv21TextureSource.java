/*
 * Stand-in for the unavailable video engine (com.lansosdk): turns pushed NV21 camera frames into
 * a texture. The stand-in keeps no frame; no texture is made (id 0).
 */
package com.lansosdk.box;

import android.content.Context;

public class Nv21TextureSource {

    public Nv21TextureSource(Context context, int padWidth, int padHeight, int frameWidth, int frameHeight) {
    }

    public synchronized void pushNv21Data(byte[] data, int cameraId, boolean flipVertical, boolean flipHorizontal) {
    }

    public void render() {
    }

    public int getTextureId() {
        return 0;
    }

    public synchronized void release() {
    }
}
