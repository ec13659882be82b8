/*
 * Stand-in for the unavailable video engine (com.lansosdk): a shader program built from a fragment
 * shader (the blur pass, and a layer's own draw program). The stand-in engine compiles nothing:
 * the program id is 0.
 */
package com.lansosdk.box;

public class BlurProgram {

    public BlurProgram(String fragmentShader) {
    }

    public int getProgram() {
        return 0;
    }

    public void setOutputSize(int width, int height, int rotation) {
    }

    public void release() {
    }
}
