/*
 * Callbacks MaterialListFragment implements to receive material pages and load states, one page at
 * a time.
 */
package com.alnolia.xijing.material.view;

import com.alnolia.xijing.material.model.entity.MaterialListEntity;

import java.util.List;

public interface MaterialListView {

void showEmpty();

void showContent(boolean isRefresh, boolean isLoadFail);

void showMaterials(List<MaterialListEntity> items);

void appendMaterials(List<MaterialListEntity> page);

void showError(boolean isRefresh, String message);
}
