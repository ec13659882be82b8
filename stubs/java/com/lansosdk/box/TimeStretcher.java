/*
 * Stand-in for the unavailable video engine (com.lansosdk): maps a source time to an output time
 * under speed ranges and an overall speed. Times are in ns. getStretchedTime and stretch are the
 * names the callers use for the same mapping.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public class TimeStretcher {

    private final ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
    private float speed = 1.0f;

    public TimeStretcher() {
    }

    /** Plays source time from startUs to endUs at rate (2 = twice as fast). */
    public synchronized void addRange(float rate, long startUs, long endUs) {
        if (rate > 0 && endUs > startUs) {
            ranges.add(new TimeRange(startUs, endUs, rate));
        }
    }

    public synchronized void setSpeed(float speed) {
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public synchronized void reset() {
        ranges.clear();
        speed = 1.0f;
    }

    /** Output time (ns) of the source time timeNs. */
    public synchronized long getStretchedTime(long timeNs) {
        if (timeNs < 0) {
            return timeNs;
        }
        double timeUs = timeNs / 1000.0;
        double outUs = timeUs;
        for (TimeRange range : ranges) {
            double from = Math.min(timeUs, range.startUs);
            double to = Math.min(timeUs, range.endUs);
            double span = to - from;
            if (span > 0) {
                outUs += span / range.timeRate - span;
            }
        }
        return (long) (outUs / speed * 1000.0);
    }

    public long stretch(long timeNs) {
        return getStretchedTime(timeNs);
    }
}
