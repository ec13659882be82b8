package com.alnolia.xijing.main.view;

import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;

/**
 * Callbacks delivering user data and the follow counts to show.
 */
public interface UserView {

    void showUser(UserEntity user);

    void showXjUser(XjUserEntity xjUserEntity);

    void showFollowCounts(boolean success, int idols, int fans);
}
