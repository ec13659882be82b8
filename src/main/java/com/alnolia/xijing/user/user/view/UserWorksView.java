/*
 * Paging callbacks for a user's material list: load error, empty state, content with next-page
 * flag, and replaced or appended materials.
 */
package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.user.user.model.entity.UserMaterialEntity;

import java.util.List;

public interface UserWorksView {
    void showLoadError(boolean init,String errMsg);
    void showEmpty();
    void showContent(boolean init,boolean hasNextPage);
    void setMaterials(List<UserMaterialEntity> entities);
    void appendMaterials(List<UserMaterialEntity> appends);
}
