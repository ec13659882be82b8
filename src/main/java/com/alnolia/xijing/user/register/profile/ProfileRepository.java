/*
 * Sends avatar uploads and nickname updates through XijingApi and hands each reply to one
 * listener. On success the server's response string is passed on as it is. On error the message is
 * logged and the listener gets an empty string, which RegisterPresenter reads as a network
 * failure. Each callback checks the listener for null, so replies that arrive after
 * setListener(null) are dropped.
 */
package com.alnolia.xijing.user.register.profile;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import java.io.File;

/**
 *  个人资料数据仓库
 */
public class ProfileRepository implements ProfileDataSource{
    private final String TAG = ProfileRepository.class.getSimpleName();
    /**
     * Holds at most one listener; each setListener call replaces the previous one.
     */
    private ProfileListener listener;

    public interface ProfileListener{
        void onAvatarUpdated(String response);
        void onInfoUpdated(String response);
    }

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void uploadAvatar(File avatarFile) {
        // No scheduler is chosen here, so the thread the callbacks run on depends on the
        // observable XijingApi returns.
        XijingApi.getInstance().uploadAvatar(avatarFile).subscribe(new Consumer<String>() {
            @Override
            public void accept(String response) throws Exception {
                if(listener != null){
                    listener.onAvatarUpdated(response);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Only the throwable's message is logged; the listener receives "" and never sees
                // the throwable.
                Logger.error(TAG,"updateAvatarError:" + throwable.getMessage());
                if(listener != null){
                    listener.onAvatarUpdated("");
                }
            }
        });
    }

    @Override
    public void updateInfo(String nickName) {
        // Follows the same success and error pattern as uploadAvatar, reporting through
        // onInfoUpdated.
        XijingApi.getInstance().updateNickname(nickName).subscribe(new Consumer<String>() {
            @Override
            public void accept(String response) throws Exception {
                if(listener != null){
                    listener.onInfoUpdated(response);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.error(TAG, "updateInfoError:" + throwable.getMessage());
                if(listener != null){
                    listener.onInfoUpdated("");
                }
            }
        });
    }
}
