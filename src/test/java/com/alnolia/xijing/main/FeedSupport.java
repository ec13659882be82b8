package com.alnolia.xijing.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.xijing.AppHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.BooleanSupplier;

import io.reactivex.Observable;

import static org.junit.Assert.assertTrue;

/**
 * Test support for the feed, comment and video tests: a server read through XijingApi, waiting
 * for the main looper, and taps on texts.
 */
public final class FeedSupport {

    private FeedSupport() {
    }

    /** The "data" object of a XijingApi call's answer. */
    public static JsonObject data(Observable<String> call) {
        final String[] out = new String[1];
        call.subscribe(s -> out[0] = s, e -> out[0] = "");
        waitFor(() -> out[0] != null);
        JsonObject answer = new JsonParser().parse(out[0]).getAsJsonObject();
        return answer.get("data").isJsonObject() ? answer.getAsJsonObject("data") : new JsonObject();
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            AppHost.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks the first shown view whose text is the given one, in the dialog's window. */
    public static void clickText(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertTrue("no '" + text + "' in the dialog", view != null);
        view.performClick();
        AppHost.settle(300);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
