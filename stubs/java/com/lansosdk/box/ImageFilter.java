/*
 * Stand-in for the unavailable video engine (com.lansosdk): the filter a layer draws its texture
 * with. The placement the layers set (position, size, rotation, crop, colour) goes unused and the
 * draw calls draw nothing, since the stand-in engine does not render.
 */
package com.lansosdk.box;

import opengl.gpu.image.filter.core.BlurFilter;

/**
 * Every setter and draw overload has an empty body except setSize(int, int), which only forwards
 * to the float overload, and the constructor keeps nothing of its geometry.
 */
public class ImageFilter {

    public ImageFilter(FullRectFilter geometry) {
    }

    public void setPosition(float x, float y) {
    }

    public void setSize(float w, float h) {
    }

    public void setSize(int w, int h) {
        setSize((float) w, (float) h);
    }

    public void setRotation(float angle) {
    }

    public void setScale(float x, float y) {
    }

    public void setScaleRatio(float x, float y) {
    }

    public void setCropRect(float left, float right, float bottom, float top) {
    }

    public void setTextureScale(float x, float y) {
    }

    public void setColor(float r, float g, float b) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void beginUpdate() {
    }

    public void endUpdate() {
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
