package com.alnolia.xijing.comment.model.api;

/**
 * Methods return nothing; CommentApiImpl reports each outcome through its CommentListener.
 */
public interface CommentApi {

    void getCommentList(int videoId, int page, int type);

    void addComment(int videoId, int type, String content);

    void postCommentFavour(int commentId);

    void deleteCommentFavour(int commentId);
}
