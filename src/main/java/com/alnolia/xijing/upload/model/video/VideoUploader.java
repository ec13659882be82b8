/*
 * Lists the operations of a video upload: cover extraction and posting, pre-upload info,
 * compression and upload; results come through callbacks.
 */
package com.alnolia.xijing.upload.model.video;

import java.io.File;
import java.util.Map;

public interface VideoUploader {

    void getVideoDefaultCover(String path);

    void postCover(File coverFile);

    void getUploadInfo(Map<String, String> uploadInfoParams);

    void compressVideo(String path);

    void upload(Map<String, String> params, File videoFile);
}
