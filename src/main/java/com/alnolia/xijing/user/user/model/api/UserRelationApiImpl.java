/*
 * Groups four XijingApi calls keyed by a user id and reports each to its own UserRelationListener
 * method. The calls are a profile lookup, follow, unfollow, and a count fetched through
 * getFocusCount. Each method subscribes a success consumer that casts the emission to String and
 * forwards it, and an error consumer that logs the Throwable and forwards an empty string to the
 * same method. Nothing in this class orders the four callbacks relative to each other. Responses
 * stay unparsed, and the listener parses them and treats an empty string as failure.
 */
package com.alnolia.xijing.user.user.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

public class UserRelationApiImpl implements UserRelationApi {
    private final String tag = UserRelationApiImpl.class.getSimpleName();
    /**
     * The sole receiver for all four callbacks. Clearing it with setListener(null) drops late
     * results.
     */
    private UserRelationListener listener;

    public void setListener(UserRelationListener listener) {
        this.listener = listener;
    }

    /**
     * Makes the same getUserProfile request as UserInfoApiImpl.getUserInfo, but delivers the
     * result to this listener's onUserInfo.
     */
    @Override
    public void getUserInfo(final int id) {
        XijingApi.getInstance().getUserProfile(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onUserInfo(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"getUserInfo,Error:" + error.getMessage()});
                        if (listener != null) {
                            listener.onUserInfo("");
                        }
                    }
                });
    }

    /**
     * Follows id through followUser. The result text, or an empty string on error, goes to
     * onPostFocus.
     */
    @Override
    public void postFocus(int id) {
        XijingApi.getInstance().followUser(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onPostFocus(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"postFocus,Error:" + error.getMessage()});
                        if (listener != null) {
                            listener.onPostFocus("");
                        }
                    }
                });
    }

    /**
     * Unfollows id through unfollowUser and reports to onDeleteFocus in the same way.
     */
    @Override
    public void deleteFocus(int id) {
        XijingApi.getInstance().unfollowUser(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onDeleteFocus(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        // Errors carry no details to the listener. Only the log keeps the message.
                        Logger.error(tag, new Object[]{"deleteFocus,Error:" + error.getMessage()});
                        if (listener != null) {
                            listener.onDeleteFocus("");
                        }
                    }
                });
    }


    /**
     * The count comes from getFocusCount for id and is delivered to onFansNum as a raw string.
     */
    @Override
    public void getFansNum(int id) {
        XijingApi.getInstance().getFocusCount(id)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onFansNum(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"getFansNum,Error:" + error.getMessage()});
                        if (listener != null) {
                            // An empty string here means no count was obtained, so a listener
                            // should not parse it as a number.
                            listener.onFansNum("");
                        }
                    }
                });
    }


    /**
     * Four callbacks, one per request method. Each receives the raw response or an empty string.
     */
    public interface UserRelationListener {
        void onUserInfo(String result);
        void onPostFocus(String result);
        void onDeleteFocus(String result);
        void onFansNum(String result);
    }
}
