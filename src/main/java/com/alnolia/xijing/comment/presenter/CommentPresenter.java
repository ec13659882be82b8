/*
 * Connects a comment screen to the comment API. Requests go out through CommentApiImpl, whose
 * listener callbacks return raw JSON strings here. Those strings are parsed into ResponseEntity
 * and then into typed data, and the result becomes calls on CommentView. Between a request and its
 * answer, the presenter keeps the current page number, the text of the comment being posted, and a
 * cached user profile. detach must be the last call, since it nulls the model and view that every
 * other method uses.
 */
package com.alnolia.xijing.comment.presenter;

import android.text.TextUtils;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.base.user.model.entity.UserEntity;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.comment.model.api.CommentApi;
import com.alnolia.xijing.comment.model.api.CommentApiImpl;
import com.alnolia.xijing.comment.model.entity.CommentEntity;
import com.alnolia.xijing.comment.model.entity.CommentWrapper;
import com.alnolia.xijing.comment.view.CommentView;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPresenter implements CommentApiImpl.CommentListener{

    private CommentView view;
    private CommentApi model;
    /**
     * Page last requested: reset to 1 on refresh, incremented for each load-more, and stepped back
     * by onOtherCommentList when that page fails.
     */
    private int pageNumber = 1;
    /**
     * Loaded from preferences on the first successful post and reused for later posts.
     */
    private XjUserEntity user;
    /**
     * Holds the submitted text until onCommentAdded, because the success response only supplies
     * the new comment's id.
     */
    private String pendingContent;

    /**
     * Registers itself as listener on the API object it creates, so every callback below is driven
     * by that object.
     */
    public CommentPresenter(CommentView view){
        this.view = view;
        this.model = new CommentApiImpl();
        ((CommentApiImpl)model).setListener(this);
    }

    /**
     * Unregisters first so a response arriving later cannot reach the nulled view. loadComments,
     * postComment and the like methods would fail after this.
     */
    public void detach() {
        ((CommentApiImpl)model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * Example: after a refresh pageNumber is 1, and two load-mores then request pages 2 and 3.
     */
    public void loadComments(int type, int id,boolean isRefresh) {
        if (isRefresh) {
            pageNumber = 1;
        } else {
            pageNumber++;
        }
        model.getCommentList( type,id,pageNumber);
    }

    @Override
    public void onCommentList(String content) {
        // An empty body is reported through showLoadMoreResult with flag true, and pageNumber is
        // left unchanged here.
        if (TextUtils.isEmpty(content)) {
            view.showLoadMoreResult(true, "哎呀，网络出现异常了~");
        } else{
            ResponseEntity responseEntity = JsonParser.fromJson(content, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showLoadMoreResult(true, responseEntity.getMessage());
            } else {
                CommentWrapper commentWrapper = JsonParser.fromJson(responseEntity.getStringData(),CommentWrapper.class);
                // The list is shown only when the wrapper reports data; otherwise the view
                // switches to its empty state.
                if (commentWrapper.hasData()) {
                    view.showRefreshResult(true,commentWrapper.hasMore());
                    view.showCommentList(commentWrapper.total, commentWrapper.content);
                } else {
                    view.showEmptyView();
                }
            }

        }
    }

    @Override
    public void onOtherCommentList(String content) {
        // An empty body or a failed response steps the counter back, so the next load-more asks
        // for the same page again. For example, a failure on page 2 resets pageNumber to 1, and
        // the retry requests 2.
        if (TextUtils.isEmpty(content)) {
            pageNumber--;
            view.showLoadMoreResult(false, "哎呀，网络出现异常了~");
        } else{
            ResponseEntity responseEntity = JsonParser.fromJson(content, ResponseEntity.class);
            if (responseEntity.isFail()) {
                pageNumber--;
                view.showLoadMoreResult(false, responseEntity.getMessage());
            } else {
                CommentWrapper commentWrapper = JsonParser.fromJson(responseEntity.getStringData(),CommentWrapper.class);
                view.showRefreshResult(false, commentWrapper.hasMore());
                // A missing content list becomes an empty one, so appendComments never receives
                // null.
                if (commentWrapper.content == null) {
                    commentWrapper.content = new ArrayList<>();
                }
                view.appendComments(commentWrapper.content);
            }

        }
    }

    public void postComment(int type, int id, String comment) {
        // Text is checked before any network call. Null or empty text and text over 200 characters
        // are rejected through onCommentPosted with a resource message, so exactly 200 characters
        // is still accepted.
        if (TextUtils.isEmpty(comment)) {
            view.onCommentPosted(false, AppContext.getContext().getResources().getString(R.string.comment_content_null), null);
        } else if (comment.length() > 200) {
            view.onCommentPosted(false, AppContext.getContext().getResources().getString(R.string.comment_content_too_long), null);
        } else {
            pendingContent = comment;
            model.addComment(type,id, comment);
        }
    }

    @Override
    public void onCommentAdded(String content) {
        if (TextUtils.isEmpty(content)) {
            view.onCommentPosted(false, "哎呀，网络出现异常了~", null);
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(content, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.onCommentPosted(false, responseEntity.getMessage(), null);
            } else {
                // Any exception while building the new entry is reported as a failed post carrying
                // the exception's message. This includes a missing id in the data or a null
                // session user.
                try {
                    if (user == null) {
                        user = JsonParser.fromJson(PreferenceHelper.getInstance().getString("xj_user_info", "{}"), XjUserEntity.class);
                    }
                    JSONObject jsonObject = new JSONObject(responseEntity.getStringData());
                    UserEntity current = UserSessionManager.getInstance().getCurrentUser();
                    // The cached profile takes priority; the session user is used only when
                    // parsing the stored profile produced null.
                    CommentEntity entity = user != null ? new CommentEntity(user.nickname,user.avatar,user.userid)
                            : new CommentEntity(current.getNickname(), current.getAvatar(), current.getUserId());
                    entity.commentId = jsonObject.getInt("id");
                    entity.content = pendingContent;
                    // The time shown is a fixed resource string, since the response carries only
                    // the id.
                    entity.commentTime = AppContext.getContext().getResources().getString(R.string.just_moment);

                    view.onCommentPosted(true, responseEntity.getMessage(), entity);
                } catch (Exception e) {
                    view.onCommentPosted(false, e.getMessage(), null);
                }
            }
        }

    }

    public void likeComment(int commentId) {
        model.postCommentFavour(commentId);
    }

    @Override
    public void onCommentFavourPosted(String content) {
        if (TextUtils.isEmpty(content)) {
            view.onFavourAdded(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(content, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.onFavourAdded(false, responseEntity.getMessage());
            } else {
                // Only parsing the data and reading result are guarded here; a missing or
                // non-numeric result lands in the catch below.
                try {
                    JSONObject jsonObject = new JSONObject(responseEntity.getStringData());
                    int result = jsonObject.getInt("result");
                    // 1 和 2 都认为是关注成功
                    view.onFavourAdded((result == 1) || (result == 2), AppContext.getContext().getResources().getString(R.string.focus_fail));
                } catch (JSONException e) {
                    view.onFavourAdded(false, "服务器异常，工程师正在抢修~");
                }
            }
        }
    }

    public void unlikeComment(int commentId) {
        model.deleteCommentFavour(commentId);
    }

    @Override
    public void onCommentFavourDeleted(String content) {
        // Follows the same empty, failed and parse-error branches as onCommentFavourPosted,
        // reporting through onFavourRemoved with the delete-failure string.
        if (TextUtils.isEmpty(content)) {
            view.onFavourRemoved(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(content, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.onFavourRemoved(false, responseEntity.getMessage());
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(responseEntity.getStringData());
                    int result = jsonObject.getInt("result");
                    // Only result 1 counts as removed, whereas liking also accepts 2.
                    view.onFavourRemoved(result == 1, AppContext.getContext().getResources().getString(R.string.focus_delete_fail));
                } catch (JSONException e) {
                    view.onFavourRemoved(false, "服务器异常，工程师正在抢修~");
                }
            }
        }
    }
}
