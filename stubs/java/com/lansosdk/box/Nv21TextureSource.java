/*
 * Stand-in for the unavailable video engine (com.lansosdk): turns pushed NV21 camera frames into
 * a texture. It keeps the last frame pushed; no texture is made (id 0).
 */
package com.lansosdk.box;

import android.content.Context;

public class Nv21TextureSource {

    private final int frameWidth;
    private final int frameHeight;
    private byte[] lastFrame;

    public Nv21TextureSource(Context context, int padWidth, int padHeight, int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public synchronized void pushNv21Data(byte[] data, int cameraId, boolean flipVertical, boolean flipHorizontal) {
        lastFrame = data;
    }

    public void render() {
    }

    public int getTextureId() {
        return 0;
    }

    public synchronized void release() {
        lastFrame = null;
    }
}
