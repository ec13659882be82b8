/*
 * Callbacks VideoDetailActivity receives for result lists, appended pages, the video loaded by id,
 * and the outcome of refresh, load-more, favour, share, delete and follow requests.
 */
package com.alnolia.xijing.video.view;

import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.List;

/**
 * 视频列表UI调用接口
 */
public interface VideoDetailView {

    // 加载结果回调
    void showVideos(List<PlayEntity> data);

    void onRefreshResult(boolean success, String message);

    void onVideoAddResult(boolean success, String message, PlayEntity videoEntity);

    void onLoadMoreResult(boolean success, boolean hasNextPage);

    void appendVideos(List<PlayEntity> data);

    void onFavourResult(boolean success, String message);

    void onShareResult(boolean success, String message);

    void onDeleteResult(boolean success, String message);

    void onFocusResult(boolean successLike, String message);
}
