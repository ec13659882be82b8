/*
 * Requests a comment page, posts a comment, and adds or removes a comment's favour.
 */
package com.alnolia.xijing.comment.model.api;

public interface CommentApi {

    void getCommentList(int commentType, int targetId, int page);

    void addComment(int commentType, int targetId, String content);

    void postCommentFavour(int commentId);

    void deleteCommentFavour(int commentId);
}
