/*
 * Loads pages of videos related to a video id through a VideoListLoader and routes each reply to a
 * VideoRelatedView. loadRelated sets the page counter and asks the loader for that page, and the
 * loader answers on onPrimaryList or onSecondaryList. Both handlers parse the JSON envelope and
 * then the list wrapper. The first handler replaces the content or shows the empty state. The
 * second appends, and on failure it steps page back so that the next load-more retries the same
 * page.
 */
package com.alnolia.xijing.video.presenter;

import android.text.TextUtils;

import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.video.model.entity.VideoRelatedEntity;
import com.alnolia.xijing.video.model.videos.VideoListLoader;
import com.alnolia.xijing.video.model.videos.VideoListSource;
import com.alnolia.xijing.video.view.VideoRelatedView;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

public class RelatedVideoPresenter implements VideoListLoader.ListListener {

    /**
     * Starts at 0, so a first call without refresh asks for page 1; a refresh always resets it to
     * 1.
     */
    private int page = 0;
    private VideoRelatedView view;
    private VideoListSource model;

    public RelatedVideoPresenter(VideoRelatedView view) {
        this.view = view;
        model = new VideoListLoader();
        ((VideoListLoader) model).setListener(this);
    }

    public void detach() {
        ((VideoListLoader) model).setListener(null);
        model = null;
        view = null;
    }

    public void loadRelated(int vid, boolean refresh) {
        if (refresh) {
            page = 1;
        } else {
            // Incremented before the request is sent, so the failure paths in onSecondaryList have
            // to undo it.
            page++;
        }
        model.getVideoList(vid, page);
    }

    @Override
    public void onPrimaryList(String response) {
        // Failures in this handler leave page unchanged and report with the first flag true, the
        // same flag this handler passes to onLoadMoreResult.
        if (TextUtils.isEmpty(response)) {
            view.onLoadResult(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                view.onLoadResult(true, entity.getMessage());
            } else {
                ResponseListWrapper<VideoRelatedEntity> listWrapper =
                        JsonParser.fromJson(entity.getStringData(),
                                new TypeToken<ResponseListWrapper<VideoRelatedEntity>>() {
                                }.getType());

                // hasData chooses between the list and the empty state, and hasMore tells the view
                // whether further pages exist.
                if (listWrapper.hasData()) {
                    view.onLoadMoreResult(true, listWrapper.hasMore());
                    view.showVideos(listWrapper.items);
                } else {
                    view.showEmpty();
                }
            }

        }

    }

    @Override
    public void onSecondaryList(String response) {
        if (TextUtils.isEmpty(response)) {
            // Undoes the increment from loadRelated so the same page is asked for again: with page
            // at 3, a load-more requests 4, fails, and page returns to 3.
            page--;
            view.onLoadResult(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
            if (entity.isFail()) {
                page--;
                view.onLoadResult(false, entity.getMessage());
            } else {
                ResponseListWrapper<VideoRelatedEntity> listWrapper =
                        JsonParser.fromJson(entity.getStringData(),
                                new TypeToken<ResponseListWrapper<VideoRelatedEntity>>() {
                                }.getType());
                view.onLoadMoreResult(false, listWrapper.hasMore());
                // A missing items list becomes an empty list so appendVideos never receives null.
                if (listWrapper.items == null) {
                    listWrapper.items = new ArrayList<>();
                }
                view.appendVideos(listWrapper.items);
            }
        }
    }

}
