/*
 * Paging callbacks for a liked-videos list: load error, empty result, content state with next-page
 * flag, and full or appended video lists.
 */
package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.List;

/**
 * description :用户喜欢的视频
 */

public interface UserLikeView {
    void showLoadError(boolean init, String errMsg);

    void showContent(boolean init, boolean hasNextPage);

    void showEmpty();

    void setVideos(List<PlayEntity> videos);
    void appendVideos(List<PlayEntity> videos);

}
