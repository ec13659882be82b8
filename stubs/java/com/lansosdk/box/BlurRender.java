/*
 * Stand-in for the unavailable video engine (com.lansosdk): renders a texture through a chain of
 * filters (blur) into its own texture. The stand-in engine does not render: the output texture is
 * the input one.
 */
package com.lansosdk.box;

import java.util.ArrayList;

import opengl.gpu.image.filter.core.BlurFilter;

public class BlurRender {

    private final int sourceWidth;
    private final int sourceHeight;
    private final int padWidth;
    private final int padHeight;
    private b.a.a.a.a.x filter;
    private final ArrayList<BlurFilter> filters = new ArrayList<BlurFilter>();
    private int inputTexture;

    public BlurRender(int sourceWidth, int sourceHeight, int padWidth, int padHeight, int mode) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
        this.padWidth = padWidth;
        this.padHeight = padHeight;
    }

    public void setFilter(b.a.a.a.a.x filter) {
        this.filter = filter;
    }

    public void addFilter(BlurFilter blurFilter) {
        filters.add(blurFilter);
    }

    public void setInputTexture(int texture) {
        inputTexture = texture;
    }

    public int render() {
        return inputTexture;
    }

    public void render(int texture) {
        inputTexture = texture;
    }

    public int getTexture() {
        return inputTexture;
    }

    public void release() {
        filters.clear();
    }
}
