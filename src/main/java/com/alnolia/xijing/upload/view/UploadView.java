package com.alnolia.xijing.upload.view;

import com.alnolia.xijing.upload.model.entity.TagChoiceEntity;

import java.util.List;

/**
 * 上传页面
 */
public interface UploadView {

    /**
     * 隐藏加载中提示
     */
    void hideLoading();

    /**
     * 提示信息
     *
     * @param msg 消息
     */
    void showToast(String msg);

    /**
     * 展示标签列表
     *
     * @param list 标签列表
     */
    void showTagList(List<TagChoiceEntity> list);
}
