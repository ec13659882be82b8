/*
 * Stand-in for the unavailable video engine (com.lansosdk): a frame buffer a layer renders into.
 * The stand-in engine allocates no GL objects: the texture id is 0.
 */
package com.lansosdk.box;

public class FrameBuffer {

    public FrameBuffer(int width, int height) {
    }

    public void bind() {
    }

    public int getTexture() {
        return 0;
    }

    public void release() {
    }
}
