/*
 * Runs each comment request through the shared XijingApi instance and hands the raw String
 * response, unparsed, to a single CommentListener. Each method subscribes to the returned stream
 * with two consumers. The success one casts the item to String and forwards it. The failure one
 * logs the message under tag and forwards an empty string to the same callback, so success and
 * failure arrive in one place. The listener is read when a result arrives, not when the call is
 * made, so set it before requesting; clearing it drops results still pending.
 */
package com.alnolia.xijing.comment.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class CommentApiImpl implements CommentApi {

    /**
     * Log tag, the simple class name, used by every error consumer below.
     */
    private final String tag = CommentApiImpl.class.getSimpleName();
    /**
     * Sole receiver of results; while it is null, results are dropped and only errors are logged.
     */
    private CommentListener listener;

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Routes by the captured page: page 1 goes to onCommentList and any other page to
     * onOtherCommentList, on failure too, e.g. page 3 failing calls onOtherCommentList with an
     * empty string.
     */
    @Override
    public void getCommentList(final int commentType, final int targetId, final int page) {
        XijingApi.getInstance()
                .getComments(commentType, targetId, page)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The raw Consumer receives Object; the cast assumes getComments emits
                        // Strings.
                        onSuccess((String) o);
                    }

                    public void onSuccess(String comments) throws Exception {
                        if (listener != null) {
                            // page 1 goes to the main list, any other page to the other list
                            if (page == 1) {
                                listener.onCommentList(comments);
                            }else {
                                listener.onOtherCommentList(comments);
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    // Mirrors the success routing by page, so a failed request still produces a
                    // callback for its own page.
                    public void onError(Throwable e) throws Exception {
                        Logger.error(tag, "getCommentList,error:" + e.getMessage());

                        if (listener != null) {
                            if (page == 1) {
                                listener.onCommentList("");
                            }else {
                                listener.onOtherCommentList("");
                            }
                        }
                    }
                });
    }

    /**
     * The underlying postComment takes the text before the target id, the reverse of this method's
     * order; the result or, on failure, an empty string goes to onCommentAdded.
     */
    @Override
    public void addComment(int commentType, int targetId, String comment) {
        XijingApi.getInstance()
                .postComment(commentType, comment, targetId)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onCommentAdded(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        Logger.error(tag, "addComment,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onCommentAdded("");
                        }
                    }
                });
    }

    /**
     * Favours a comment by its id; the response, or an empty string on failure, goes to
     * onCommentFavourPosted.
     */
    @Override
    public void postCommentFavour(int commentId) {
        // 4 is the favour target type used for comments
        XijingApi.getInstance()
                .addFavour(4, commentId)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onCommentFavourPosted(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        Logger.error(tag, "postCommentFavour,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onCommentFavourPosted("");
                        }
                    }
                });
    }

    /**
     * Undoes postCommentFavour with the same target type 4, reporting through
     * onCommentFavourDeleted under the same empty-string failure rule.
     */
    @Override
    public void deleteCommentFavour(int commentId) {
        XijingApi.getInstance()
                .removeFavour(4, commentId)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onCommentFavourDeleted(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        Logger.error(tag, "deleteCommentFavour,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onCommentFavourDeleted("");
                        }
                    }
                });
    }


    /**
     * Callbacks receive raw response text; each also serves as the failure case with an empty
     * string, and onCommentList versus onOtherCommentList is chosen only by whether the page was
     * 1.
     */
    public interface CommentListener {

        void onCommentList(String comments);

        void onOtherCommentList(String comments);

        void onCommentAdded(String comment);

        void onCommentFavourPosted(String result);

        void onCommentFavourDeleted(String result);

    }
}
