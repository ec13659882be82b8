/*
 * Stand-in for the unavailable video engine (com.lansosdk): decodes an MV video to RGBA frames.
 * The stand-in engine decodes no video: no frame is ever ready.
 */
package com.lansosdk.box;

public class VideoDecoder2 {

    public VideoDecoder2(String path, String cacheDir, int width, int height) {
    }

    public void start() {
    }

    /** The next decoded frame, or null while none is ready. */
    public DecodedFrame pollFrame() {
        return null;
    }

    public void setEndMode(MVLayerENDMode mode) {
    }

    public void release() {
    }
}
