/*
 * Plain data holder for an episode array and a total, each Episode carrying its title, cover, url,
 * dimensions, duration, rating and description.
 */
package com.alnolia.yiplayer.data;

/**
 * 视频详细信息
 */
public class VideoInfo {
    public Episode[] episodes;
    public int total;

    public static class Episode {
        public int bitrate;
        public String cover;
        public String description;
        public int duration;
        public int height;
        public int id;
        public String title;
        public double rating;
        public String url;
        public int width;
    }
}
