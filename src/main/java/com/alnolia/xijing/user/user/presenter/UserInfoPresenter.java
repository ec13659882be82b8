/*
 * Loads the logged-in user's profile into UserDetailView and sends avatar and profile edits
 * through UserInfoApi. Replies come back through the UserInfoListener callbacks registered in the
 * constructor. The loaded profile is kept in a field, so hasChanged can compare the form data
 * against it. saveUserInfo writes a profile to preferences under "xj_user_info", the key that
 * UserCountPresenter also updates.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.user.user.model.api.UserInfoApi;
import com.alnolia.xijing.user.user.model.api.UserInfoApiImpl;
import com.alnolia.xijing.user.user.view.UserDetailView;

import java.io.File;

public class UserInfoPresenter implements UserInfoApiImpl.UserInfoListener {

    private UserDetailView view;
    private UserInfoApi model;

    /**
     * The last profile loaded from the server. It stays null until onUserInfo succeeds, and while
     * it is null hasChanged is false.
     */
    private XjUserEntity userInfo;

    public UserInfoPresenter(UserDetailView view) {
        this.view = view;
        this.model = new UserInfoApiImpl();
        ((UserInfoApiImpl) model).setListener(this);
    }

    public void detach() {
        ((UserInfoApiImpl) model).setListener(null);
        model = null;
        view = null;
    }

    public void loadUserInfo() {
        // Without a logged-in user, no request is made and no callback follows.
        if (UserSessionManager.getInstance().isUserLoggedIn()) {
            model.getUserInfo(UserSessionManager.getInstance().getCurrentUser().getUserId());
        }
    }

    @Override
    public void onUserInfo(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showError("哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            // This parse fills the field used by hasChanged. The local variable on the next line
            // shadows it and is what the view receives.
            userInfo = JsonParser.fromJson(entity.getStringData(), XjUserEntity.class);

            XjUserEntity userInfo = JsonParser.fromJson(entity.getStringData(), XjUserEntity.class);

            view.hideLoading();
            view.showUserInfo(userInfo);
        } else {
            view.showError(entity.getMessage());
        }
    }

    public boolean hasChanged(XjUserEntity data) {
        // The result is true only when both objects exist and equals reports a difference; a null
        // on either side gives false.
        return userInfo != null && data != null &&
                !userInfo.equals(data);
    }

    public void uploadAvatar(String file) {
        if (TextUtils.isEmpty(file)) {
            view.showAvatarUploadResult(false, AppContext.getContext().getResources().getString(R.string.photo_get_error), "");
            return;
        }

        File photo = new File(file);

        // A non-empty path that points to no file gets the same photo error as an empty path.
        if (!photo.exists()) {
            view.showAvatarUploadResult(false, AppContext.getContext().getResources().getString(R.string.photo_get_error), "");
        } else {
            model.updateAvatar(photo);
        }
    }

    @Override
    public void onAvatarUpdated(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showAvatarUploadResult(false, "哎呀，网络出现异常了~", "");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        // Quote characters are removed from the data string, so a quoted URL still passes the
        // prefix check below.
        String avatar = entity.getStringData().replace("\"", "");
        // Any value that does not start with "http" is reported as a network error, whatever the
        // entity's own status.
        if (!avatar.startsWith("http")) {
            view.showAvatarUploadResult(false, "哎呀，网络出现异常了~", "");
            return;
        }

        // The stripped URL goes to the view together with the entity's success flag and message.
        view.showAvatarUploadResult(entity.isSuccess(), entity.getMessage(), avatar);
    }

    public void updateProfile(String nickname, int gender, int year, int month, int day) {
        // Only the nickname is checked here; gender and the date fields are sent unchanged.
        if (TextUtils.isEmpty(nickname)) {
            view.showUpdateResult(false, AppContext.getContext().getResources().getString(R.string.nickname_null));
        } else {
            model.updateInfo(nickname, gender, year, month, day);
        }
    }

    @Override
    public void onInfoUpdated(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showUpdateResult(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        view.showUpdateResult(entity.isSuccess(), entity.getMessage());
    }

    public void saveUserInfo(XjUserEntity data) {
        if (data != null) {
            // A null argument writes nothing, so any previously stored user stays in place.
            String userInfo = JsonParser.toJson(data);
            PreferenceHelper.getInstance().put("xj_user_info",userInfo);
        }
    }
}
