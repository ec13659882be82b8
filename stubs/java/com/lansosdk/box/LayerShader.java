/*
 * Stand-in for the unavailable video engine (com.lansosdk): the shared shaders the pads draw
 * with, and a PCM step of the microphone recorders. The stand-in compiles no shaders.
 * setupShaders/createShader and releaseShaders/releaseShader are the names the pads use for the
 * same two steps.
 */
package com.lansosdk.box;

public class LayerShader {

    public static void setupShaders() {
    }

    public static void createShader() {
        setupShaders();
    }

    public static void releaseShaders() {
    }

    public static void releaseShader() {
        releaseShaders();
    }

    /** Starts drawing one frame, clearing to the given colour. */
    public static void buildLayer(float red, float green, float blue, float alpha) {
    }

    /** Ends drawing one frame. */
    public static void destoryLayer() {
    }

    /**
     * The microphone recorders' PCM step. Microphone capture is refused without the engine's
     * licence key (see LanSoEditorBox), so no PCM reaches it and it does nothing.
     */
    public static void gxo7(byte[] src, byte[] dst, int length) {
    }
}
