package com.alnolia.xijing.video.model.videos;

/**
 * @Description: Video list data source
 */

public interface VideoListSource {

    /**
     * get video list
     *
     * @param type primary or secondary
     */
    void getVideoList(int videoId, int type);

}
