package com.alnolia.xijing.video.view;

import com.alnolia.xijing.video.model.entity.LocalVideoEntity;

import java.util.List;

/**
 * 本地视频UI调用接口
 */
public interface LocalVideoView {

    // 请求Permission回调
    void onPermissionResult(boolean success, String[] permissions);

    // 显示加载
    void showEmpty();

    // 隐藏加载
    void showContent();

    // 加载本地视频回调
    void showVideos(List<LocalVideoEntity> data);

    // 显示加载失败
    void showError(String message);

}
