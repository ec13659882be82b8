package com.alnolia.xijing.material.view;

import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.List;

/**
 * @Package： com.alnolia.xijing.material.view
 * @ClassName： PlayListView.java
 * @Description： 播放列表视图接口
 */
public interface PlayListView {

    /**
     * 刷新列表数据
     *
     * @param list
     */
    void showPlayList(List<PlayEntity> list);

    /**
     * isRefresh separates first-page failures from load-more failures; message says what failed.
     */
    void showError(boolean isRefresh, String message);

    void showContent(boolean isRefresh, boolean hasNext);

    void appendPlayList(List<PlayEntity> data);

    void showEmpty();
}
