/*
 * Wraps three XijingApi profile calls and reports each one to its own UserInfoListener method. The
 * calls fetch a profile by id, upload an avatar file, and update nickname, gender, year, month and
 * day. Every call subscribes a success consumer that casts the emission to String and an error
 * consumer that logs the Throwable and sends an empty string to the same method. The listener gets
 * the raw response text and must parse it itself, and an empty string is the only failure
 * indicator.
 */
package com.alnolia.xijing.user.user.model.api;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import java.io.File;

public class UserInfoApiImpl implements UserInfoApi {

    private final String tag = UserInfoApiImpl.class.getSimpleName();
    /**
     * Receives all three kinds of result. When it is null, successes are dropped and errors are
     * only logged.
     */
    private UserInfoListener listener;

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches the profile for id through getUserProfile, and both outcomes end in onUserInfo.
     */
    @Override
    public void getUserInfo(int id) {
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
     * Passes the file straight to uploadAvatar with no check here, and the outcome reaches
     * onAvatarUpdated.
     */
    @Override
    public void updateAvatar(File file) {
        XijingApi.getInstance().uploadAvatar(file)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onAvatarUpdated(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        // Only the message text is given to Logger. The Throwable itself and its
                        // stack trace are not.
                        Logger.error(tag, new Object[]{"updateAvatarError:" + error.getMessage()});
                        if (listener != null) {
                            listener.onAvatarUpdated("");
                        }
                    }
                });
    }

    /**
     * Sends all five fields in one updateProfile call without checking them here, so a month of
     * 13, for example, goes out as it is.
     */
    @Override
    public void updateInfo(String nickName, int gender, int year, int month, int day) {
        XijingApi.getInstance().updateProfile(nickName,gender,year,month,day)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSuccess((String) o);
                    }

                    public void onSuccess(String result) throws Exception {
                        if (listener != null) {
                            listener.onInfoUpdated(result);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable error) throws Exception{
                        Logger.error(tag, new Object[]{"updateInfoError:" + error.getMessage()});
                        if (listener != null) {
                            // A failed update still fires onInfoUpdated with an empty string, so a
                            // caller waiting for this callback also hears back on failure.
                            listener.onInfoUpdated("");
                        }
                    }
                });
    }


    /**
     * One method per operation. Each receives the raw response, or an empty string after an error.
     */
    public interface UserInfoListener {
        void onUserInfo(String result);
        void onAvatarUpdated(String result);
        void onInfoUpdated(String result);
    }
}
