/*
 * Callbacks VideoRelatedActivity receives for related-video pages, load and load-more outcomes,
 * and an empty result.
 */
package com.alnolia.xijing.video.view;

import com.alnolia.xijing.video.model.entity.VideoRelatedEntity;

import java.util.List;

public interface VideoRelatedView {

    // 加载结果回调
    void showVideos(List<VideoRelatedEntity> data);

    void onLoadResult(boolean success, String message);

    void onLoadMoreResult(boolean success, boolean hasNextPage);

    void appendVideos(List<VideoRelatedEntity> data);

    void showEmpty();
}
