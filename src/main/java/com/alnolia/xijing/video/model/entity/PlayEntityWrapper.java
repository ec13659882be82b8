/*
 * One page of PlayEntity items with its paging flags, a position and the list type it belongs to.
 */
package com.alnolia.xijing.video.model.entity;

import com.alnolia.xijing.video.view.VideoDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class PlayEntityWrapper {

    public int id;
    public List<PlayEntity> items = new ArrayList<>();
    public int has_next_page;
    public int current_page;
    public int position;
    public VideoDetailActivity.VideoListType type;

    public boolean hasMore() {
        return has_next_page == 1;
    }

    public boolean hasData() {
        return items != null && items.size() > 0;
    }

    public void release() {
        // Assigns a new empty list rather than clearing the old one, so a list already handed out
        // keeps its elements.
        items = new ArrayList<>();
        type = null;
    }
}
