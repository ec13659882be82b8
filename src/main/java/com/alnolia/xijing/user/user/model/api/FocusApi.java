/*
 * Declares paged list loading, plus follow and unfollow calls, by user id.
 */
package com.alnolia.xijing.user.user.model.api;

public interface FocusApi {
    //获取列表
    void getList(int type,int id);
    //关注
    void postFocus(int id);
    //取消关注
    void deleteFocus(int id);
}
