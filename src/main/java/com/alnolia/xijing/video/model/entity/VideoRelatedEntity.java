/*
 * A related-video item whose view count is formatted by CountFormatter on first request and then
 * cached.
 */
package com.alnolia.xijing.video.model.entity;

import android.text.TextUtils;

import com.alnolia.xijing.util.CountFormatter;

public class VideoRelatedEntity {

    public String title = "";
    public int video_id;
    public String poster = "";
    public int up_id;
    public String up_name = "";
    public String avatar = "";
    public String duration = "";
    public int poster_width;
    public int poster_height;

    public int view_num;
    private String viewNumStr = "";

    public String getViewNumStr() {
        // An empty formatted string counts as not cached, so formatting runs again on the next
        // call.
        if (!TextUtils.isEmpty(viewNumStr)) {
            return viewNumStr;
        }
        viewNumStr = CountFormatter.formatCount(view_num);
        return viewNumStr;
    }
}
