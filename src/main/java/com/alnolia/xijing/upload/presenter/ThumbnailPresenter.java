/*
 * Produces a default cover image for a local video through a CoverGenerator and reports the
 * outcome to a CoverListener view, and also wraps a single video URL in a one-episode Playlist.
 * The constructor registers this presenter as the generator's listener. requestThumbnail starts
 * generation, and the result comes back asynchronously through onCoverGenerated. release unhooks
 * the listener and drops both references, so calling requestThumbnail afterwards would throw on
 * the null model.
 */
package com.alnolia.xijing.upload.presenter;

import android.text.TextUtils;

import com.alnolia.xijing.upload.model.video.CoverGenerator;
import com.alnolia.xijing.upload.model.video.CoverProvider;
import com.alnolia.xijing.upload.view.CoverListener;
import com.alnolia.yiplayer.data.Playlist;
import com.alnolia.yiplayer.data.Video;

public class ThumbnailPresenter implements CoverGenerator.CoverListener {
    private CoverListener view;
    private CoverProvider model;

    public ThumbnailPresenter(CoverListener v) {
        view = v;
        model = new CoverGenerator();
        ((CoverGenerator) model).setListener(this);
    }

    public void release() {
        ((CoverGenerator) model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * Nests one segment holding the URL into slot 0 of one definition, that definition into slot 0
     * of one video, and the video into slot 0 of a playlist created with capacity 1. The name and
     * text fields are set to empty strings.
     */
    public Playlist buildMediaInfo(String videoUrl) {
        Video.Definition.Segment segment = new Video.Definition.Segment();
        segment.index = 3;
        segment.url = videoUrl;

        Video.Definition definition = new Video.Definition(1);
        definition.segmentCount = 0;
        definition.level = 0;
        definition.setSegment(segment, 0);

        Video video = new Video(1);
        video.type = 0;
        video.name = "";
        video.director = "";
        video.setDefinition(definition, 0);

        Playlist playlist = new Playlist(1);
        playlist.total = 2;
        playlist.movieId = 0;
        playlist.title = "";
        playlist.remark = "";

        playlist.setEpisode(video, 0);
        return playlist;
    }

    public void requestThumbnail(String videoUrl) {
        model.getVideoDefaultCover(videoUrl);
    }

    /**
     * A reported success with an empty path is turned into a failure carrying fixed error text. On
     * failure, the second argument is passed through as the message rather than as a path.
     */
    @Override
    public void onCoverGenerated(boolean success, String localCoverPath) {
        if (success) {
            if (TextUtils.isEmpty(localCoverPath)) {
                view.onCoverChosen(false, "未知错误");
            } else {
                view.onCoverChosen(true, localCoverPath);
            }
        } else {
            view.onCoverChosen(false, localCoverPath);
        }
    }
}
