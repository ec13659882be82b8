/*
 * Declares home-list, sub-list paging, video deletion, favour add/remove and follow requests.
 */
package com.alnolia.xijing.main.model.repository;

public interface VideoService {

    void getHomeList(int type);

    void getHomeSubList(int channelId, int page, int type);

    void deleteVideo(int id);

    void postVideoFavour(int id);

    void deleteVideoFavour(int id);

    void postFocus(int uid);

}
