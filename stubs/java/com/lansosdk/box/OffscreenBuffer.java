/*
 * Stand-in for the unavailable video engine (com.lansosdk): an off-screen render target and its
 * texture. The stand-in engine allocates no GL objects: texture ids are 0.
 */
package com.lansosdk.box;

public class OffscreenBuffer {

    public OffscreenBuffer(int width, int height) {
    }

    /** Creates the external (OES) texture a decoder writes into; 0 = none. */
    public static int createTexture() {
        return 0;
    }

    public int getFrameTexture() {
        return 0;
    }

    public int getTextureId() {
        return 0;
    }

    public void release() {
    }
}
