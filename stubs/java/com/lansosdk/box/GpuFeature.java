/*
 * Stand-in for the unavailable video engine (com.lansosdk): GPU capabilities.
 */
package com.lansosdk.box;

public class GpuFeature {

    /**
     * True: pads read pixels back through PixelReadBuffer (which, in the stand-in, never has any)
     * rather than with glReadPixels, which needs a GL context the stand-in does not make.
     */
    public static boolean supportsAsyncRead() {
        return true;
    }
}
