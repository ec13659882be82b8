/*
 * Paging callbacks for a user's video list: load error, empty state, content with next-page flag,
 * replace or append.
 */
package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.List;

public interface UserVideoView {

    void showLoadError(boolean init, String errMsg);
    void showEmpty();
    void showContent(boolean init, boolean hasNextPage);
    void setVideos(List<PlayEntity> videos);
    void appendVideos(List<PlayEntity> videos);
}
