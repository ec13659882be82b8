/*
 * Declares profile lookup, follow, unfollow and a count request, all keyed by user id.
 */
package com.alnolia.xijing.user.user.model.api;

public interface UserRelationApi {
    //获取用户信息
    void getUserInfo(int id);
    //关注
    void postFocus(int id);
    //取消关注
    void deleteFocus(int id);
    //获取粉丝数量
    void getFansNum(int id);
}
