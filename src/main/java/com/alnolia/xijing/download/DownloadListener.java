/*
 * Receives the progress, finished file path, removal result and failure message of one download
 * task.
 */
package com.alnolia.xijing.download;

public interface DownloadListener {

    void onProgress(int progress);

    void onSuccess(String filePath);

    void onRemove(boolean isSuccess);

    void onFail(String errorMsg);
}
