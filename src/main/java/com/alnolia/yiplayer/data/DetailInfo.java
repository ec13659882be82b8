package com.alnolia.yiplayer.data;

/**
 * Episode list of a detail reply, read by MovieConverter.toPlaylist.
 */
public class DetailInfo {

    public EpisodeItem[] episodes;

    public static class EpisodeItem {

        public int id;

        public String name;

        public int payType;

        public int limitFlag;

        /** Vertical resolution: 320, 480, 720 or 1080. */
        public int resolution;

        public String url;

        public String trialUrl;
    }
}
