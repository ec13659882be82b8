/*
 * Stand-in for the unavailable video engine (com.lansosdk): a layer showing an animated GIF (a
 * file or a raw resource). updateGifFrame advances it by the pad's time; the stand-in engine
 * decodes and renders no GIF.
 */
package com.lansosdk.box;

import android.content.Context;

public class GifLayer extends Layer {

    private final String path;
    private final int resId;
    private long shownTimeUs = -1;

    public GifLayer(String path, int padWidth, int padHeight, b.a.a.a.a.x filter, DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.path = path;
        this.resId = 0;
    }

    public GifLayer(Context context, int resId, int padWidth, int padHeight, b.a.a.a.a.x filter,
                    DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.path = null;
        this.resId = resId;
    }

    public void updateGifFrame() {
        shownTimeUs = padTimeUs;
    }
}
