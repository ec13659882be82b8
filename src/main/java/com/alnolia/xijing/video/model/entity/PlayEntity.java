/*
 * Models one playable video as parsed fields and turns it into a single-episode player playlist.
 * getEpisodeList picks a stream through getPlayUrlPos, falling back to pre_url when urls is empty.
 * It wraps that stream in one segment, one definition and one video, then caches the playlist, so
 * later changes to urls or title are not reflected. Material.isShow and isVisibility both test the
 * visibility value, and isShow also checks the signed-in user.
 */
package com.alnolia.xijing.video.model.entity;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.share.model.entity.ShareEntity;
import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.data.Video;

import java.util.ArrayList;

public class PlayEntity {

    public String title = "";
    public int video_id;
    public String poster = "";
    public Up up = new Up();
    public int visibility;
    public Material material = new Material();
    public String pre_url = "";
    public ArrayList<Url> urls = new ArrayList<>();
    public int view_num;
    public int favour_num;
    public int comment_num;
    public int is_focused;
    public int has_favour;
    public ShareEntity share = new ShareEntity();

    /**
     * Built on the first call to getEpisodeList and reused afterwards.
     */
    private Playlist mEpisodeList;
    /**
     * -1 means not yet computed; any chosen index, including 0, is cached.
     */
    private int mPlayUrlPos = -1;

    public Playlist getEpisodeList() {
        if (mEpisodeList == null) {
            Video.Definition definition = new Video.Definition(1);
            definition.segmentCount = video_id;
            definition.level = 0;
            definition.label = poster;

            int url_pos = getPlayUrlPos();
            Video.Definition.Segment segment = new Video.Definition.Segment();
            segment.index = 3;
            // With no urls the returned index 0 would not exist, so pre_url is used instead.
            if (urls != null && urls.size() > 0) {
                segment.url = urls.get(url_pos).url;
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
     * Returns the index of the best stream: any .mp4 URL beats any other URL, and between two of
     * the same kind the higher rate wins, with ties keeping the earlier entry. For example, for
     * [m3u8 rate 2, mp4 rate 1, mp4 rate 3] the pick starts at 0, moves to 1 because an mp4 beats
     * a non-mp4, then moves to 2 because rate 3 beats 1. An empty list returns 0.
     */
    private int getPlayUrlPos() {
        if (mPlayUrlPos != -1) {
            return mPlayUrlPos;
        }
        int pos = 0;
        for (int i = 0; i < urls.size(); i++) {
            Url item = urls.get(i);
            if (item.url.endsWith(".mp4")) {
                if (urls.get(pos).url.endsWith(".mp4")) {
                    if (item.rate > urls.get(pos).rate) {
                        pos = i;
                    }
                } else {
                    pos = i;
                }
            } else {
                if (urls.get(pos).url.endsWith(".mp4")) {
                    // A non-mp4 entry never displaces an mp4 choice.
                    continue;
                } else {
                    if (item.rate > urls.get(pos).rate) {
                        pos = i;
                    }
                }
            }
        }
        mPlayUrlPos = pos;
        return pos;
    }

    public class Up {
        public int user_id;
        public String nickname = "";
        public String avatar = "";
    }

    public class Material {
        public int material_id;
        public String title = "";
        public int up_id;// 主播用户 id
        public int visibility;// 可见范围
        public int poster_width;// 封面宽
        public int poster_height;// 封面高

        /**
         * Hidden when material_id is 0; otherwise shown if visibility is 1, or if a user is signed
         * in whose id equals up_id.
         */
        public boolean isShow() {
            boolean isShow = true;
            if (material_id == 0) {
                isShow = false;
            } else if ((!UserSessionManager.getInstance().isUserLoggedIn()
                    || up_id != UserSessionManager.getInstance().getCurrentUser().getUserId()) && visibility != 1) {
                isShow = false;
            }
            return isShow;
        }
    }

    public class Url {
        public int type;
        public int rate;
        public int duration;
        public long size;
        public String url;
    }

    public boolean isVisibility() {
        return visibility == 1;
    }
}
