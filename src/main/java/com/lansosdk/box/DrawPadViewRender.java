/*
 * Thin subclass passing its context and size straight to ViewRenderBase.
 */
package com.lansosdk.box;

import android.content.Context;

public class DrawPadViewRender extends ViewRenderBase{
    public DrawPadViewRender(Context context, int width, int height) {
		super(context, width, height);
	}  
}
