/*
 * Two profile-update requests, avatar upload and nickname change, which return nothing to the
 * caller.
 */
package com.alnolia.xijing.user.register.profile;

import java.io.File;

/**
 *  个人资料数据源接口
 */
public interface ProfileDataSource {
    void uploadAvatar(File avatarFile);
    void updateInfo(String nickName);
}
