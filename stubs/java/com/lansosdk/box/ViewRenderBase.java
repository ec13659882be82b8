/*
 * Stand-in for the unavailable video engine (com.lansosdk): base of the view renderer pad.
 */
package com.lansosdk.box;

import android.content.Context;

public class ViewRenderBase {

    protected final Context context;
    protected final int width;
    protected final int height;

    public ViewRenderBase(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }
}
