package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.user.user.model.entity.MyFansEntity;

import java.util.List;

/**
 * description :我的粉丝视图
 */
public interface MyFansView {
    /**
     * setFans replaces the paged list. appendFans adds the next page after it.
     */
    void showLoadError(boolean init, String errmsg);
    void showActionError(boolean focus, String errmsg);
    void showLoadMoreError(boolean focus, String errmsg);
    void showLoading();
    void setFans(List<MyFansEntity> fans);
    void appendFans(List<MyFansEntity> fans);
    void onFocusResult(boolean focus, boolean isSucc, int pos);
}
