/*
 * Reports progress, a combined success or failure result, and a removal outcome to the presenter's
 * client.
 */
package com.alnolia.xijing.download.callback;

public interface DownloadCallback {

    void onProgress(int progress);

    void onResult(boolean isSuccess,String errorMsg, String filePath);

    void onRemove(boolean isSuccess);
}
