package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.main.model.entity.XjUserEntity;

/**
 * description :用户信息的视图接口
 */
public interface UserDetailView {
    /**
     * View callbacks for a user detail screen, including the follow result.
     */
    void showLoadError(String errMsg);
    void showLoading();
    void showUserInfo(XjUserEntity entity);
    void onRequestResult(boolean withNullError,String action, String item);
    void onFollowResult(boolean isSucc, String errorMsg);
}
