/*
 * Stand-in for the unavailable video engine (com.lansosdk): a span of a video or audio track (us)
 * that is frozen, repeated loopCnt times, or played at timeRate. The span applies while enabled
 * (VideoLayer's flag) / active (AudioSource's flag); both start true.
 */
package com.lansosdk.box;

public class TimeRange {

    public long startUs;
    public long endUs;
    public int loopCnt;
    public float timeRate = 1.0f;
    public boolean enabled = true;
    public boolean active = true;

    public TimeRange(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }

    public TimeRange(long startUs, long endUs, int loopCnt) {
        this(startUs, endUs);
        this.loopCnt = loopCnt;
    }

    public TimeRange(long startUs, long endUs, float timeRate) {
        this(startUs, endUs);
        this.timeRate = timeRate;
    }
}
