/*
 * Validates the avatar path and nickname from the profile screen, passes valid requests to a
 * ProfileRepository, and turns the repository's raw JSON replies into a success flag and message
 * for the view. The constructor registers this presenter as the repository's listener, so replies
 * come back through onAvatarUpdated and onInfoUpdated. Call detach before the view goes away;
 * after that the fields are null and no method here may be called.
 */
package com.alnolia.xijing.user.register.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.user.register.profile.ProfileDataSource;
import com.alnolia.xijing.user.register.profile.ProfileRepository;
import com.alnolia.xijing.user.register.view.PerfectInfoView;

import java.io.File;

/**
 *  注册Presenter
 */
public class RegisterPresenter implements ProfileRepository.ProfileListener{
    private PerfectInfoView view;
    private ProfileDataSource dataSource;

    public RegisterPresenter(PerfectInfoView view) {
        this.view = view;
        this.dataSource = new ProfileRepository();
        ((ProfileRepository) dataSource).setListener(this);
    }

    public void detach(){
        ((ProfileRepository)dataSource).setListener(null);
        dataSource = null;
        view = null;
    }

    public void uploadAvatar(String photoPath){
        // An empty path and a path to a missing file both report the same photo error, and no
        // upload starts.
        if(TextUtils.isEmpty(photoPath)) {
            view.onAvatarResult(false, AppContext.getContext().getResources().getString(R.string.photo_get_error));
            return;
        }

        File avatarFile = new File(photoPath);
        if(!avatarFile.exists()){
            view.onAvatarResult(false, AppContext.getContext().getResources().getString(R.string.photo_get_error));
            return;
        }
        dataSource.uploadAvatar(avatarFile);
    }

    @Override
    public void onAvatarUpdated(String response) {
        // The repository reports a failed request as an empty string, so an empty response is
        // shown as a network error and not parsed.
        if(TextUtils.isEmpty(response)){
            view.onAvatarResult(false,"哎呀，网络出现异常了~");
            return;
        }
        ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
        // The parsed success flag and server message are passed to the view unchanged.
        view.onAvatarResult(entity.isSuccess(),entity.getMessage());
    }

    public void updateNickname(String nickname){
        if(TextUtils.isEmpty(nickname)){
            view.onInfoResult(false,AppContext.getContext().getResources().getString(R.string.nickname_null));
            return;
        }
        dataSource.updateInfo(nickname);
    }

    @Override
    public void onInfoUpdated(String response) {
        if(TextUtils.isEmpty(response)){
            view.onInfoResult(false,"哎呀，网络出现异常了~");
            return;
        }
        ResponseEntity entity = JsonParser.fromJson(response, ResponseEntity.class);
        view.onInfoResult(entity.isSuccess(), entity.getMessage());
    }
}
