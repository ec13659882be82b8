/*
 * Stand-in for the unavailable video engine (com.lansosdk): playing time of a video or MV layer.
 */
package com.lansosdk.box;

public interface onVideoLayerProgressListener {
    void onProgress(Layer layer, long currentTimeUs);
}
