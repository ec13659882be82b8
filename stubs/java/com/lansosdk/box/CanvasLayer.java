/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer the user draws on with a
 * Canvas. The stand-in engine renders nothing, so refreshCanvas has nothing to do.
 */
package com.lansosdk.box;

public class CanvasLayer extends Layer {

    public CanvasLayer(int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    public void refreshCanvas() {
    }
}
