/*
 * Holds one local video file's path, duration and byte size, caches its duration formatted as
 * minutes and seconds, and flags files over 500 MiB.
 */
package com.alnolia.xijing.video.model.entity;

import android.text.TextUtils;

import com.alnolia.common.util.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 本地视频
 *
 */
public class LocalVideoEntity {

    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("mm:ss", Locale.getDefault());

    public String thumbnails = "";
    public String path = "";
    public long duration;
    public long size;//返回为B

    private String durationStr = "";

    public String getDurationStr() {
        if (!TextUtils.isEmpty(durationStr)) {
            return durationStr;
        }

        durationStr = TimeUtils.formatDuration(duration, TIME_FORMAT);
        return durationStr;
    }

    public boolean isToBig(){
        // 500 * 1024 * 1024 is 524,288,000 bytes, which fits in an int, and a file of exactly that
        // size still passes.
        return size > 500 * 1024 * 1024;
    }

}
