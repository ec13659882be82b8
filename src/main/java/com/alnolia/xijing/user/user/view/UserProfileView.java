/*
 * Callbacks a profile screen receives for profile loading, follow or unfollow results, and
 * reloaded idol and fan counts.
 */
package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.main.model.entity.XjUserEntity;

public interface UserProfileView {

    void showLoadError(String errMsg);
    void showUserInfo(XjUserEntity entity);
    void showContent();

    void onFocusResult(boolean isSucc, boolean action, String errMsg);
    void onCountsResult(boolean isSucc, int idol, int fans);

}
