/*
 * Callbacks from the material presenter: list replace or append, load completion, refresh or
 * load-more errors, and the empty state.
 */
package com.alnolia.xijing.main.view;

import com.alnolia.xijing.main.model.entity.MaterialEntity;

import java.util.List;

public interface MaterialView {

    void showList(List<MaterialEntity> data);

    void showRefreshError(boolean isRefresh, String error);

    void finishLoading(boolean isRefresh, boolean hasNextPage);

    void appendList(List<MaterialEntity> data);

    void showEmpty();
}
