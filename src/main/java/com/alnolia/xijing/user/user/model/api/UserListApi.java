/*
 * Declares a single paged list request that takes only a page number.
 */
package com.alnolia.xijing.user.user.model.api;

public interface UserListApi {

    //获取列表
    void getList( final int page);

}
