/*
 * Results the presenter reports back to the comment screen. There are two load callbacks, one for
 * the list contents and one for appended pages, a post result carrying the new comment, and two
 * favour results with no comment id, so the view has to track which comment is pending.
 */
package com.alnolia.xijing.comment.view;

import com.alnolia.xijing.comment.model.entity.CommentEntity;

import java.util.List;

public interface CommentView {

    //没有数据，显示空布局
    void showEmptyView();

    //加载评论成功回调
    void showRefreshResult(boolean success, boolean hasMore);

    //显示评论列表
    void showCommentList(int commentCount, List<CommentEntity> commentList);

    //加载更多显示
    void appendComments(List<CommentEntity> comments);

    //加载评论失败回调
    void showLoadMoreResult(boolean success, String errorMsg);

    //发表评论结果回调
    void onCommentPosted(boolean success, String errorMsg, CommentEntity comment);

    //点赞结果回调
    void onFavourAdded(boolean success, String errorMsg);

    //取消赞结果回调
    void onFavourRemoved(boolean success, String errorMsg);
}
