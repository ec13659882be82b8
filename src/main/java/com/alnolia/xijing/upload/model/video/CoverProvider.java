/*
 * Asks for a default cover image of a local video; results come through callbacks.
 */
package com.alnolia.xijing.upload.model.video;

public interface CoverProvider {

    void getVideoDefaultCover(String path);
}
