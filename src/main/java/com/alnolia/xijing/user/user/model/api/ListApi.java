/*
 * Declares two paged list loads, one with a user id and one without.
 */
package com.alnolia.xijing.user.user.model.api;

public interface ListApi {

    //获取别人的列表
    void getList( final int page,final int id);

    //获取我的列表
    void getList( final int page);


}
