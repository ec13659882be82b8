/*
 * Declares a paged list load for a given id and one without.
 */
package com.alnolia.xijing.user.user.model.api;

public interface MyListApi {

    //获取别人的列表
    void getList( final int page,final int id);

    //获取我的列表
    void getMyList( final int page);


}
