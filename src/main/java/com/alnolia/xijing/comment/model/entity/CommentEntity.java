/*
 * Holds one comment and its author, and keeps a cached display string for the favour count that
 * changeFavourNum invalidates.
 */
package com.alnolia.xijing.comment.model.entity;

import android.text.TextUtils;

import com.alnolia.xijing.util.CountFormatter;

public class CommentEntity {

    public Up userinfo;
    public int commentId;
    public String commentTime = "";
    public String content = "";
    public int favourNum;
    public int isFavour;

    private String favourNumStr = "";

    public class Up {

        public String nickname = "";
        public String avatar = "";
        public int userid;
    }

    public CommentEntity() {}

    /**
     * Builds userinfo for the author; the no-argument constructor leaves it null.
     */
    public CommentEntity(String nickname, String avatar, int userid) {
        userinfo = new Up();
        userinfo.nickname = nickname;
        userinfo.avatar = avatar;
        userinfo.userid = userid;
    }

    /**
     * Adds a delta rather than setting: 5 with -1 gives 4, and the cached text is cleared so it is
     * reformatted.
     */
    public void changeFavourNum(int favourNum) {
        this.favourNum += favourNum;
        this.favourNumStr = "";
    }

    public String getFavourNumStr() {
        if (!TextUtils.isEmpty(favourNumStr)) {
            return favourNumStr;
        }
        favourNumStr = CountFormatter.formatCount(favourNum);
        return favourNumStr;
    }
}
