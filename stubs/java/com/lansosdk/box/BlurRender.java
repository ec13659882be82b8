/*
 * Stand-in for the unavailable video engine (com.lansosdk): renders a texture through a chain of
 * filters (blur) into its own texture. The stand-in engine does not render: the output texture is
 * the input one.
 */
package com.lansosdk.box;

import opengl.gpu.image.filter.core.BlurFilter;

public class BlurRender {

    private int inputTexture;

    public BlurRender(int sourceWidth, int sourceHeight, int padWidth, int padHeight, int mode) {
    }

    public void setFilter(b.a.a.a.a.x filter) {
    }

    public void addFilter(BlurFilter blurFilter) {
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
    }
}
