/*
 * Stand-in for the unavailable video engine (com.lansosdk): a pending change of a layer's place
 * in its pad: move to a position (action 0) or swap with another layer (action 1).
 */
package com.lansosdk.box;

public class LayerMove {

    public final int action;
    public final Layer layer;
    public final Layer targetLayer;
    public final int position;

    public LayerMove(Layer layer, int position) {
        this.action = 0;
        this.layer = layer;
        this.targetLayer = null;
        this.position = position;
    }

    public LayerMove(Layer layer, Layer targetLayer) {
        this.action = 1;
        this.layer = layer;
        this.targetLayer = targetLayer;
        this.position = -1;
    }
}
