package com.alnolia.xijing.upload.view;

/**
 * 封面选择后的回调接口
 */
public interface CoverListener {

    /**
     * 封面选择回调
     *
     * @param success   是否获取到缩略图
     * @param coverPath 本地缩略图路径
     */
    void onCoverChosen(boolean success, String coverPath);
}
