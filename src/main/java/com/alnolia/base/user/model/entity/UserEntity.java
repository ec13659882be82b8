package com.alnolia.base.user.model.entity;

/**
 * The logged-in user as the sign-in service gives it: {"userId", "nickname", "avatar",
 * "mobile"}.
 */
public class UserEntity {
    private int userId;
    private String nickname = "";
    private String avatar = "";
    private String mobile = "";

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
