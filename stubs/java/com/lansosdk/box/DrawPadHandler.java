/*
 * Stand-in for the unavailable video engine (com.lansosdk): delivers a pad's messages to its
 * listeners on the pad's Looper (303 progress, 304 finished, 305/309 snapshot pixels, 307 error,
 * 308 out frame, 310 run time). 64-bit times arrive split as arg1 (high) and arg2 (low).
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.Buffer;

/**
 * Pixel buffers for 305, 309 and 308 are rewound and copied into new ARGB_8888 bitmaps of the
 * given size, then passed to the pad; messages whose payload is not a Buffer or OutFrame are
 * dropped, and any other code goes to Handler's default.
 */
public class DrawPadHandler extends Handler {

    private final DrawPad pad;

    public DrawPadHandler(DrawPad owner, DrawPad pad, Looper looper) {
        super(looper);
        this.pad = pad;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 303: {
                long timeUs = joinTime(msg);
                onDrawPadProgressListener listener = pad.progressListener;
                if (listener != null) {
                    listener.onProgress(pad, timeUs);
                }
                break;
            }
            case 304:
                pad.doOnCompletedListener();
                break;
            case 305:
            case 309:
                if (msg.obj instanceof Buffer) {
                    pad.notifySnapShot(toBitmap(msg.arg1, msg.arg2, (Buffer) msg.obj));
                }
                break;
            case 307:
                pad.notifyError(msg.arg1);
                break;
            case 308:
                if (msg.obj instanceof OutFrame) {
                    OutFrame frame = (OutFrame) msg.obj;
                    pad.notifyOutFrame(toBitmap(frame.width, frame.height, frame.pixels), frame.pts);
                }
                break;
            case 310: {
                long timeUs = joinTime(msg);
                onDrawPadRunTimeListener listener = pad.runTimeListener;
                if (listener != null) {
                    listener.onRunTime(pad, timeUs);
                }
                break;
            }
            default:
                super.handleMessage(msg);
                break;
        }
    }

    private static long joinTime(Message msg) {
        return ((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL);
    }

    private static Bitmap toBitmap(int width, int height, Buffer pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
