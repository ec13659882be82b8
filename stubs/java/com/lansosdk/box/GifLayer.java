/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer showing an animated GIF (a
 * file or a raw resource). The stand-in engine decodes and renders no GIF.
 */
package com.lansosdk.box;

import android.content.Context;

public class GifLayer extends Layer {

    public GifLayer(String path, int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    public GifLayer(Context context, int resId, int padWidth, int padHeight, b.a.a.a.a.x filter,
                    DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
    }

    public void updateGifFrame() {
    }
}
