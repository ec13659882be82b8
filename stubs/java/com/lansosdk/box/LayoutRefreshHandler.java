/*
 * Stand-in for the unavailable video engine (com.lansosdk): redraws a ViewLayerRelativeLayout
 * (message 0) about 25 times a second while it is attached to a window, so its children keep
 * reaching the bound ViewLayer. Before the layout is first attached it checks again every 200 ms;
 * once it has been detached the redraws stop.
 */
package com.lansosdk.box;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class LayoutRefreshHandler extends Handler {

    private static final long INTERVAL_MS = 40;
    private static final long WAIT_MS = 200;
    private final ViewLayerRelativeLayout layout;
    private boolean wasAttached;

    public LayoutRefreshHandler(ViewLayerRelativeLayout layout) {
        super(Looper.getMainLooper());
        this.layout = layout;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0) {
            return;
        }
        if (layout.getWindowToken() != null) {
            wasAttached = true;
            layout.invalidate();
            sendEmptyMessageDelayed(0, INTERVAL_MS);
        } else if (!wasAttached) {
            sendEmptyMessageDelayed(0, WAIT_MS);
        }
    }
}
