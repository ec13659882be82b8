/*
 * Stand-in for the unavailable video engine (com.lansosdk): the frame buffer a pad draws a
 * snapshot or an out frame into. The stand-in engine allocates no GL objects.
 */
package com.lansosdk.box;

public class PadFrameBuffer {

    public PadFrameBuffer(int outWidth, int outHeight, int padWidth, int padHeight) {
    }

    public void bind() {
    }

    public void unbind() {
    }

    public void release() {
    }
}
