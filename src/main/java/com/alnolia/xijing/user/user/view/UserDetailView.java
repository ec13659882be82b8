/*
 * Callbacks a user-detail screen receives: an error message, the end of loading, a loaded user, an
 * avatar upload outcome and an update outcome.
 */
package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.main.model.entity.XjUserEntity;

/**
 * description :用户信息的视图接口
 */
public interface UserDetailView {
    void showError(String errMsg);
    void hideLoading();
    void showUserInfo(XjUserEntity entity);
    void showAvatarUploadResult(boolean withNullError,String action, String item);
    void showUpdateResult(boolean isSucc, String errorMsg);
}
