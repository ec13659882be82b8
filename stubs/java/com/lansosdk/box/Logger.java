/*
 * Stand-in for the unavailable video engine (com.lansosdk): the frame clock of
 * DrawPadVideoRunnable. It lets a frame through only when its time moves forward.
 */
package com.lansosdk.box;

public class Logger {

    private long lastTimeUs = Long.MIN_VALUE;

    public Logger(String tag) {
    }

    /** True when timeUs is a valid time after the last frame let through. */
    public synchronized boolean checkTime(long timeUs) {
        if (timeUs < 0 || timeUs <= lastTimeUs) {
            return false;
        }
        lastTimeUs = timeUs;
        return true;
    }
}
