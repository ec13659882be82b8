/*
 * Stand-in for the unavailable video engine (com.lansosdk): base of the view renderer pad.
 */
package com.lansosdk.box;

import android.content.Context;

public class ViewRenderBase {

    public ViewRenderBase(Context context, int width, int height) {
    }
}
