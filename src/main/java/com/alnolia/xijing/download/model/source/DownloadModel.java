/*
 * Starts a download for a URL and resource id, or cancels it.
 */
package com.alnolia.xijing.download.model.source;

public interface DownloadModel {

    void download(String url, int resId);

    void cancel();
}
