/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer the user draws on with a
 * Canvas. refreshCanvas marks the drawing as changed for the next frame; the stand-in engine
 * renders nothing.
 */
package com.lansosdk.box;

public class CanvasLayer extends Layer {

    private volatile boolean changed;

    public CanvasLayer(int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    public void refreshCanvas() {
        changed = true;
    }

    @Override
    protected void updateTexture() {
        changed = false;
    }
}
