/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer has a new frame (time in ns, or -1).
 */
package com.lansosdk.box;

public interface FrameCallback {
    void onFrame(Layer layer, long timestamp);
}
