/*
 * One page of comments with paging fields; hasMore is true only when has_next_page equals 1, and
 * hasData is false for a null or empty list.
 */
package com.alnolia.xijing.comment.model.entity;

import java.util.ArrayList;
import java.util.List;

public class CommentWrapper {

    public List<CommentEntity> content = new ArrayList<>();
    public int current_page;
    public int has_next_page;
    public int per_page;
    public int total;

    public boolean hasMore() {
        boolean hasMore = has_next_page == 1;
        return hasMore;
    }

    public boolean hasData() {
        boolean hasData = null != content && content.size() > 0;
        return hasData;
    }

}
