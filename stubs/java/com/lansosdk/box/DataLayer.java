/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer fed with raw RGBA frames of
 * frameWidth x frameHeight.
 */
package com.lansosdk.box;

public class DataLayer extends Layer {

    public DataLayer(int frameWidth, int frameHeight, int padWidth, int padHeight, b.a.a.a.a.x filter,
                     DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.sourceWidth = frameWidth;
        this.sourceHeight = frameHeight;
        this.layerWidth = frameWidth;
        this.layerHeight = frameHeight;
    }
}
