/*
 * Stand-in for the unavailable video engine (com.lansosdk): the scheduled decode step of an MV
 * layer read through a FrameReader.
 */
package com.lansosdk.box;

public class FrameDecodeTask implements Runnable {

    private final MVLayer layer;

    public FrameDecodeTask(MVLayer layer) {
        this.layer = layer;
    }

    @Override
    public void run() {
        layer.decodeFrame();
        MVLayer.resetScheduled(layer, false);
    }
}
