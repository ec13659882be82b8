package com.alnolia.xijing.upload.view;

/**
 * 上传视频回调
 */
public interface UploadCallback {

    /**
     * 上传进度回调
     * @param percent 进度百分比
     */
    void onProgress(int percent);

    /**
     * 上传完成回调
     * @param isSuccess 是否上传成功
     * @param errorMsg 上传失败时的错误信息
     */
    void onResult(boolean isSuccess, String errorMsg);
}
