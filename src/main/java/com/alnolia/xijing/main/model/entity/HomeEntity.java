/*
 * Holds one home-feed video's fields as public members and turns them into a player Playlist.
 * getEpisodeList builds a one-episode Playlist from the title, poster, id and a play URL. It asks
 * getPlayUrlPos which entry of urls to play, and falls back to pre_url when urls is empty. Both
 * results are cached on the first call, so fields changed afterwards are not reflected.
 */
package com.alnolia.xijing.main.model.entity;

import com.alnolia.base.share.model.entity.ShareEntity;
import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.data.Video;

import java.util.ArrayList;

public class HomeEntity {

    public int video_id;
    public String title = "";//标题
    public String poster = "";//封面地址
    public int view_num;//播放数
    public int comment_num;//评论数
    public int favour_num;//收藏数
    public Up up = new Up();
    public String pre_url = "";//视频地址
    public int has_favour;
    public int is_focused;
    public ArrayList<Url> urls = new ArrayList<Url>();
    public ShareEntity share = new ShareEntity();

    /**
     * Built once by getEpisodeList and then returned as is on every later call.
     */
    private Playlist mEpisodeList;

    /**
     * -1 means no index has been chosen yet; getPlayUrlPos replaces it with a real index and keeps
     * it.
     */
    private int mPlayUrlPos = -1;

    public Playlist getEpisodeList() {
        if (mEpisodeList == null) {
            Video.Definition definition = new Video.Definition(1);
            definition.segmentCount = video_id;
            definition.level = 0;
            definition.label = poster;

            // With an empty list getPlayUrlPos yields 0, but the size check below then takes
            // pre_url instead of indexing into urls.
            int pos = urls != null ? getPlayUrlPos() : 0;
            Video.Definition.Segment segment = new Video.Definition.Segment();
            segment.index = 3;
            if (urls != null && urls.size() > 0) {
                segment.url = urls.get(pos).url;
            } else {
                segment.url = pre_url;
            }
            definition.setSegment(segment, 0);

            Video video = new Video(1);
            video.type = 0;
            video.name = title;
            video.director = poster;
            video.setDefinition(definition, 0);

            mEpisodeList = new Playlist(1);
            mEpisodeList.total = 1;
            mEpisodeList.movieId = video_id;
            mEpisodeList.title = title;
            mEpisodeList.remark = poster;
            mEpisodeList.setEpisode(video, 0);

        }

        return mEpisodeList;
    }

    /**
     * Scans urls once, preferring any .mp4 entry over the others and, within the same kind, the
     * higher rate; ties keep the earlier index. Example: for [non-mp4 rate 2, mp4 rate 1, mp4 rate
     * 3], pos moves to 1 (the first mp4), then to 2 (a higher rate).
     */
    private int getPlayUrlPos() {
        if (mPlayUrlPos == -1) {
            int pos = 0;
            for (int i = 0; i < urls.size(); ++i) {
                HomeEntity.Url url = urls.get(i);
                if (url.url.endsWith(".mp4")) {
                    if (urls.get(pos).url.endsWith(".mp4")) {
                        if (url.rate > urls.get(pos).rate) {
                            pos = i;
                        }
                    } else {
                        pos = i;
                    }
                } else if (!urls.get(pos).url.endsWith(".mp4")) {
                    if (url.rate > urls.get(pos).rate) {
                        pos = i;
                    }
                }
            }
            mPlayUrlPos = pos;
        }

        return mPlayUrlPos;
    }

    public class Up {
        public int user_id;
        public String nickname = "";
        public String avatar = "";
    }

    public class Url {
        public int type;
        public long size;
        public int duration;
        public int rate;
        public String url;
    }

}
