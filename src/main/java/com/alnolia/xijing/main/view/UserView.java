package com.alnolia.xijing.main.view;

import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;

/**
 * Callbacks delivering user data and the user page to show.
 */
public interface UserView {

    void showUser(UserEntity user);

    void showXjUser(XjUserEntity xjUserEntity);

    void showUserPage(boolean isBackground, int pageItem, int page);
}
