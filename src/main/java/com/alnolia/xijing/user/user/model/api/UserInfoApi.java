/*
 * Declares fetching a user profile, uploading an avatar file and editing nickname, gender, year,
 * month and day.
 */
package com.alnolia.xijing.user.user.model.api;

import java.io.File;

public interface UserInfoApi {
    //获取用户信息
    void getUserInfo(int id);
    //修改头像
    void updateAvatar(File file);
    //修改资料
    void updateInfo(String nickName, int gender, int year, int month, int day);
}
