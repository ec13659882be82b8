/*
 * Requests a user's profile and a focus count through XijingApi and passes each raw response
 * string to the matching UserCallback method. Both requests share the single listener set by
 * setListener, so results are told apart only by which method is called. On failure each request
 * logs the error and sends an empty string, so callers must treat an empty string as no data.
 */
package com.alnolia.xijing.main.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

public class UserServiceImpl implements UserService {
    private final String TAG = UserServiceImpl.class.getSimpleName();
    /**
     * Checked at delivery time; with no listener set, results and errors are discarded after
     * logging.
     */
    private UserCallback listener;

    public void setListener(UserCallback listener) {
        this.listener = listener;
    }

    @Override
    public void getUserInfo(int uid) {
        XijingApi.getInstance().getUserProfile(uid)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onUserInfo(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getUserInfo,error:" + e.getMessage());
                        if (listener != null) {
                            listener.onUserInfo("");
                        }
                    }
                });
    }

    /**
     * Uses getFocusCount for the anchorId and reports the result through onFansNum.
     */
    @Override
    public void getFansNum(int anchorId) {
        XijingApi.getInstance().getFocusCount(anchorId)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (listener != null) {
                            listener.onFansNum(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getFansNum,Error:" + e.getMessage());
                        if (listener != null) {
                            listener.onFansNum("");
                        }
                    }
                });
    }

    /**
     * Each method gets the response text, or an empty string on error.
     */
    public interface UserCallback {

        void onUserInfo(String s);

        void onFansNum(String s);

    }
}
