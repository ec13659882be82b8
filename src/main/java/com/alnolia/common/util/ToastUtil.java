/*
 * Every toast is made on the main thread: a call already on it shows the toast at once, and a call
 * from any other thread posts the work to the main looper.
 */
package com.alnolia.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts on the application context; safe to call from any thread.
 */
public class ToastUtil {

    public static void show(final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(text);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeToast(text);
                }
            });
        }
    }

    public static void show(int resId) {
        // The string is resolved on the calling thread; with no application context the call does
        // nothing.
        Context context = AppContext.getContext();
        if (context != null) {
            show(context.getString(resId));
        }
    }

    private static void makeToast(String text) {
        // Checked again here because a posted toast runs later, after the calling thread has moved
        // on.
        Context context = AppContext.getContext();
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
