package com.alnolia.xijing.video.model.videos;

/**
 * Every method only starts a request and returns nothing; implementations deliver results through
 * their own listener.
 */
public interface VideoOperations {

    /**
     * 获取收藏的视频
     */
    void getFavourVideoList(int uid);

    /**
     * 获取他人收藏的视频
     *
     * @param uid  用户id
     * @param page 页码数
     */
    void getFavourVideoByAnotherList(int uid, int page);

    /**
     * 获取我的作品的视频
     *
     * @param uid 用户id
     */
    void getMineWorks(int uid);

    /**
     * 获取他人的视频作品
     */
    void getUserWorks(int uid, int page);

    /**
     * 获取素材详情相关视频列表
     */
    void getMaterialDetailVideo(int page, int sid);

    /**
     * 获取视频详情
     *
     * @param vid 视频ID
     */
    void getDataByVideo(int vid);

    /**
     * 删除视频
     *
     * @param vid 视频ID
     */
    void deleteVideo(int vid);

    /**
     * 视频收藏操作
     */
    void postVideoFavour(int vid);

    /**
     * 视频取消收藏操作
     */
    void deleteVideoFavour(int vid);

    /**
     * 关注用户
     */
    void postFocus(int uid);
}
