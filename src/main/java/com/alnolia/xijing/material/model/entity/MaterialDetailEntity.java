/*
 * Holds a material's detail data and turns it into a one-episode Playlist for the player.
 * getEpisodeList builds that Playlist, with one Video and one Definition, on its first call. It
 * takes the stream address from the entry chosen by getPlayUrlPos or, when urls is empty, from
 * pre_url. Both the Playlist and the chosen index are cached in fields, so changes to urls or
 * pre_url after the first call do not reach it.
 */
package com.alnolia.xijing.material.model.entity;

import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.data.Video;

import java.util.ArrayList;

/**
 * @Package： com.alnolia.xijing.material.model.entity
 * @ClassName： MaterialDetailEntity.java
 * @Description： 素材详情数据模型
 */
public class MaterialDetailEntity {

    public int material_id;
    public String title = "";
    public String poster = "";
    public String pre_url = "";
    public int poster_width;
    public int poster_height;
    public int related_count;
    public Up up = new Up();
    public ArrayList<Url> urls = new ArrayList<Url>();
    private Playlist mEpisodeList;
    /**
     * -1 means not yet computed; getPlayUrlPos replaces it with a list index on its first call and
     * keeps that index afterwards.
     */
    private int mPlayUrlPos = -1;

    public class Up {
        public String name = "";
        public String avatar = "";
        public int user_id;
        public int is_focused;
    }

    public class Url {
        public String url = "";
        public int type;
        public long size;
        public int duration;
        public int rate;
    }


    public Playlist getEpisodeList() {
        if (mEpisodeList == null) {
            Video.Definition definition = new Video.Definition(1);
            definition.segmentCount = material_id;
            definition.level = 0;
            definition.label = poster;
            int index = getPlayUrlPos();
            Video.Definition.Segment segment = new Video.Definition.Segment();
            segment.index = 3;
            // With no urls, the index from getPlayUrlPos goes unused and the preview address
            // pre_url becomes the segment URL.
            if (urls != null && urls.size() > 0) {
                segment.url = urls.get(index).url;
            } else {
                segment.url = pre_url;
            }
            definition.setSegment(segment, 0);

            Video episode = new Video(1);
            episode.type = 0;
            episode.name = title;
            episode.director = poster;
            episode.setDefinition(definition, 0);

            mEpisodeList = new Playlist(1);
            mEpisodeList.total = 2;
            mEpisodeList.movieId = material_id;
            mEpisodeList.title = title;
            mEpisodeList.remark = poster;
            mEpisodeList.setEpisode(episode, 0);
        }

        return mEpisodeList;
    }


    /**
     * 获取视频播放地址指针位置
     */
    private int getPlayUrlPos() {
        // An .mp4 URL beats any other kind, and between entries of the same kind the higher rate
        // wins, with ties keeping the earlier entry. Example: [a.m3u8 rate 2, b.mp4 rate 1, c.mp4
        // rate 3] stays 0 at a, moves to 1 because b is the first .mp4, then to 2 because 3 > 1.
        // An empty list leaves 0.
        if (mPlayUrlPos == -1) {
            int index = 0;
            Url url;
            for (int i = 0; i < urls.size(); i++) {
                url = urls.get(i);
                if (url.url.endsWith(".mp4")) {
                    if (urls.get(index).url.endsWith(".mp4")) {
                        if (url.rate > urls.get(index).rate) {
                            index = i;
                        }
                    } else {
                        index = i;
                    }
                } else {
                    if (!urls.get(index).url.endsWith(".mp4")) {
                        if (url.rate > urls.get(index).rate) {
                            index = i;
                        }
                    }
                }
            }
            mPlayUrlPos = index;
        }

        return mPlayUrlPos;
    }
}
