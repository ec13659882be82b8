/*
 * Holds one page of a list response with its paging counters; more pages exist only when
 * has_next_page is exactly 1.
 */
package com.alnolia.xijing.data.entity.common;

import java.util.ArrayList;
import java.util.List;

public class ResponseListWrapper<T> {
    public List<T> items = new ArrayList<>();
    public int per_page;
    public int total;
    public int current_page;
    public int has_next_page;

    public boolean hasMore() {
        return has_next_page == 1;
    }

    public boolean hasData() {
        return items != null && items.size() > 0;
    }
}
