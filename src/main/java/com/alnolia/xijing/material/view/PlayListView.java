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
     * networkError separates connectivity failures from other errors reported through message.
     */
    void showError(boolean networkError, String message);

    void showContent(boolean isRefresh, boolean hasNext);

    void appendPlayList(List<PlayEntity> data);

    void showEmpty();
}
