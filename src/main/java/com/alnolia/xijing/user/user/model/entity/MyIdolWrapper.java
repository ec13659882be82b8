/*
 * One page of idol list data with its paging numbers; userinfo starts as an empty list, so hasData
 * is false until rows arrive.
 */
package com.alnolia.xijing.user.user.model.entity;

import java.util.ArrayList;
import java.util.List;

public class MyIdolWrapper {

    /**
     * 当前页
     */
    public int current_page;

    public int per_page;

    public int total;

    public int has_next_page;

    public List<MyIdolEntity> userinfo = new ArrayList<>();

    /**
     * 是否有更多数据
     */
    public boolean hasMore() {
        // Only the exact value 1 means another page; 0 or any other value ends paging.
        return has_next_page == 1;
    }

    /**
     * 是否有数据，true 有数据，false 无数据
     */
    public boolean hasData() {
        return userinfo != null && userinfo.size() > 0;
    }
}
