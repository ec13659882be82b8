package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.user.user.model.entity.MyIdolEntity;

import java.util.List;

public interface MyIdolView {
    /**
     * showUsers replaces the paged list. appendUsers adds the next page after it.
     */
    void showError(boolean refresh,String errorMage);
    void showPaging(boolean refresh, boolean hasMore);
    void showEmpty();

    void showUsers(List<MyIdolEntity> idols);
    void appendUsers(List<MyIdolEntity> idols);
    void showFollowResult(boolean isSuccess, String message);
    void showUnfollowResult(boolean isSuccess, String message);
}
