/*
 * Stand-in for the unavailable video engine (com.lansosdk): whether pixels are read back through
 * a PixelReadBuffer (true) or with glReadPixels (false). The stand-in makes no GL context, so
 * it answers true (see GpuFeature).
 */
package com.lansosdk.box;

public class RenderState {

    public static boolean isEnabled() {
        return true;
    }
}
