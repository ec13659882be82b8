/*
 * Stand-in for the unavailable video engine (com.lansosdk): the sub layers drawn on top of a
 * bitmap, video or YUV layer (at most maxCount). It creates, feeds, draws and releases them; the
 * drawing itself is the layers' (which draw nothing in the stand-in).
 * remove/removeSubLayer and removeAll/removeAllSubLayer are the names the layers use for the same
 * calls.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public class SubLayerManager {

    private final int padWidth;
    private final int padHeight;
    private final int maxCount;
    private final ArrayList<SubLayer> subLayers = new ArrayList<SubLayer>();
    private int width;
    private int height;

    public SubLayerManager(int padWidth, int padHeight, int maxCount) {
        this.padWidth = padWidth;
        this.padHeight = padHeight;
        this.maxCount = maxCount;
        this.width = padWidth;
        this.height = padHeight;
    }

    /** A new sub layer; null when the maximum is reached. */
    public synchronized SubLayer addSubLayer() {
        if (subLayers.size() >= maxCount) {
            return null;
        }
        SubLayer layer = new SubLayer(padWidth, padHeight);
        layer.initRenderer(new FullRectFilter(DrawTarget.RECTANGLE));
        layer.onSizeChanged(width, height);
        subLayers.add(layer);
        return layer;
    }

    /** A new sub layer drawn with the main layer's filters (the stand-in draws no filters). */
    public SubLayer addSubLayerUseMainFilter(boolean useMainFilter) {
        return addSubLayer();
    }

    public synchronized void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        for (SubLayer layer : subLayers) {
            layer.onSizeChanged(width, height);
        }
    }

    public synchronized void setScaledSize(int width, int height) {
        setSize(width, height);
    }

    /** The main layer's texture for this frame. */
    public synchronized void updateTexture(int texture, float[] textureMatrix) {
        for (SubLayer layer : subLayers) {
            layer.setTexture(texture);
            layer.onUpdate();
        }
    }

    public synchronized void render(int texture, int frame) {
        updateTexture(texture, null);
    }

    public synchronized void renderFrame(int texture, int drawTexture) {
        updateTexture(texture, null);
    }

    public synchronized void draw() {
        for (SubLayer layer : subLayers) {
            layer.onDraw();
        }
    }

    public void drawAll() {
        draw();
    }

    public synchronized void onDrawEnd() {
    }

    public synchronized void onStart() {
        for (SubLayer layer : subLayers) {
            layer.onStart();
        }
    }

    public synchronized void beginUpdate() {
    }

    public synchronized void endUpdate() {
    }

    public synchronized void pause() {
        for (SubLayer layer : subLayers) {
            layer.onPause();
        }
    }

    public synchronized void resume() {
        for (SubLayer layer : subLayers) {
            layer.onResume();
        }
    }

    public synchronized void stop() {
        for (SubLayer layer : subLayers) {
            layer.onLayerStop();
        }
    }

    public synchronized void remove(SubLayer layer) {
        if (subLayers.remove(layer)) {
            layer.releaseLayer();
        }
    }

    public void removeSubLayer(SubLayer layer) {
        remove(layer);
    }

    public synchronized void removeAll() {
        for (SubLayer layer : subLayers) {
            layer.releaseLayer();
        }
        subLayers.clear();
    }

    public void removeAllSubLayer() {
        removeAll();
    }

    public synchronized int getSubLayerCount() {
        return subLayers.size();
    }

    public void release() {
        removeAll();
    }
}
