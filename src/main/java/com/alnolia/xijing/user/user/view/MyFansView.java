package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.user.user.model.entity.MyFansEntity;

import java.util.List;

/**
 * description :我的粉丝视图
 */
public interface MyFansView {
    /**
     * showUsers replaces the paged list. appendUsers adds the next page after it.
     */
    void showError(boolean refresh, String errmsg);
    void showPaging(boolean refresh, boolean hasMore, int fansNum);
    void showEmpty();
    void showUsers(List<MyFansEntity> fans);
    void appendUsers(List<MyFansEntity> fans);
    void showFollowResult(boolean isSuccess, String message);
    void showUnfollowResult(boolean isSuccess, String message);
}
