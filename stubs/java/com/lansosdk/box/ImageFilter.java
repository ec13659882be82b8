/*
 * Stand-in for the unavailable video engine (com.lansosdk): the filter a layer draws its texture
 * with. It keeps the placement the layers set (position, size, rotation, crop, colour); the draw
 * calls draw nothing, since the stand-in engine does not render.
 */
package com.lansosdk.box;

import opengl.gpu.image.filter.core.BlurFilter;

public class ImageFilter {

    private final FullRectFilter geometry;
    private float positionX;
    private float positionY;
    private float width;
    private float height;
    private float rotation;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float ratioX = 1.0f;
    private float ratioY = 1.0f;
    private final float[] cropRect = {0f, 1f, 0f, 1f};
    private float textureScaleX = 1.0f;
    private float textureScaleY = 1.0f;
    private final float[] color = {1f, 1f, 1f};
    private boolean paused;
    private boolean updating;

    public ImageFilter(FullRectFilter geometry) {
        this.geometry = geometry;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
    }

    public void setSize(int w, int h) {
        setSize((float) w, (float) h);
    }

    public void setRotation(float angle) {
        rotation = angle;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public void setScaleRatio(float x, float y) {
        ratioX = x;
        ratioY = y;
    }

    public void setCropRect(float left, float right, float bottom, float top) {
        cropRect[0] = left;
        cropRect[1] = right;
        cropRect[2] = bottom;
        cropRect[3] = top;
    }

    public void setTextureScale(float x, float y) {
        textureScaleX = x;
        textureScaleY = y;
    }

    public void setColor(float r, float g, float b) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void beginUpdate() {
        updating = true;
    }

    public void endUpdate() {
        updating = false;
    }

    public void draw(int texture, float[] mvpMatrix, float[] textureMatrix, BlurFilter extra) {
    }

    public void draw(OffscreenBuffer target, int oesTexture) {
    }

    public void draw(ExternalTextureFilter drawer, int oesTexture, float[] projection, float[] textureMatrix, BlurFilter extra) {
    }

    public void draw(BlurProgram program, int texture, float[] projection, float[] textureMatrix, BlurFilter extra) {
    }

    public void drawTexture(BlurProgram program, int texture, float[] projection, float[] textureMatrix, BlurFilter extra) {
    }

    public void drawTexture(int texture, float[] modelMatrix, float[] projection, float[] textureMatrix, BlurFilter extra) {
    }

    public void drawToBuffer(OffscreenBuffer target, int oesTexture) {
    }

    public void drawOesToTarget(OffscreenBuffer target, int frame, float[] projection, float[] textureMatrix, BlurFilter extra) {
    }

    public void drawWithProjection(OffscreenBuffer target, float[] projection, int frame, BlurFilter extra) {
    }

    public void drawWithFilter(ColorFilter colorFilter, float[] projection, int texture) {
    }
}
