/*
 * Callbacks through which the home presenter reports to its view. isRefresh separates first-page
 * results from next-page results, and showRelatedVideos carries the card position that the
 * related-video request was made for.
 */
package com.alnolia.xijing.main.view;

import com.alnolia.xijing.main.model.entity.HomeEntity;
import com.alnolia.xijing.main.model.entity.HomeEntityWrapper;

import java.util.List;

public interface HomeView {

    void showList(List<HomeEntityWrapper> homes);

    void showRefreshError(boolean isRefresh, String error);

    void finishLoading(boolean isRefresh, boolean hasNextPage);

    void showRelatedVideos(boolean success, boolean hasNextPage, int position, List<HomeEntity> entities);

    void appendList(List<HomeEntityWrapper> homes);

    void showDeleteResult(boolean success, String message);

    void showFavourError(boolean success, String error);

    void showFocusError(boolean success, String error);

    void showEmpty();

    void showCommentError(boolean success, String error);
}
