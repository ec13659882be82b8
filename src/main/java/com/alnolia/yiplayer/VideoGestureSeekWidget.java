/*
 * A centred text overlay that shows a seek target as position / duration, with an optional signed
 * step count on a second line. Each showProgress call makes it visible and restarts a delayed
 * hide, so it disappears once updates stop for HIDE_DELAY_MS.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Overlay shown while a horizontal drag seeks: target time, duration and the step count. It hides
 * itself HIDE_DELAY_MS after the last update.
 */
public class VideoGestureSeekWidget extends TextView {

    private static final int HIDE_DELAY_MS = 500;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public VideoGestureSeekWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * deltaSteps counts one-second steps, positive backwards (GestureController's sign).
     */
    public void showProgress(int positionMs, int durationMs, int deltaSteps) {
        // The sign shown is the reverse of deltaSteps: -5 gives "+5s" and 5 gives "-5s". Zero adds
        // no second line.
        String delta = deltaSteps == 0 ? "" : String.format(Locale.US, "\n%s%ds", deltaSteps < 0 ? "+" : "-", Math.abs(deltaSteps));
        setText(formatTime(positionMs) + " / " + formatTime(durationMs) + delta);
        setVisibility(VISIBLE);
        // The pending hide is removed before a new one is posted, so a stream of updates keeps the
        // overlay visible.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    private static String formatTime(int timeMs) {
        // Negative times are clamped to 0. For example, 3725000 ms is 3725 s and shows as 1:02:05,
        // while 65000 ms shows as 01:05.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
