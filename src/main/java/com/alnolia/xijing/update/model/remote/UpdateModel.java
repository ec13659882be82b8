/*
 * Contract for checking updates for a version and downloading an APK to a file path.
 */
package com.alnolia.xijing.update.model.remote;

public interface UpdateModel {

    void requestUpdateInfo(String version);

    void downloadApk(String url, String savePath);
}
