/*
 * Shows the signed-in user's profile and follow counts on a UserView and caches the profile JSON
 * in preferences under "xj_user_info". loadUser either shows the cached profile or requests a
 * fresh one from UserService. onUserInfo stores and shows the reply, and onFansNum writes new
 * counts back into the cached profile. The loading flag keeps a second profile request from
 * starting while one is pending.
 */
package com.alnolia.xijing.main.presenter;

import android.text.TextUtils;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.main.model.repository.UserService;
import com.alnolia.xijing.main.model.repository.UserServiceImpl;
import com.alnolia.xijing.main.view.UserView;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePresenter implements UserServiceImpl.UserCallback {

    private UserView view;
    private UserService service;

    public MinePresenter(UserView view) {
        this.view = view;
        service = new UserServiceImpl();
        ((UserServiceImpl) service).setListener(this);
    }

    public void detach() {
        ((UserServiceImpl) service).setListener(null);
        service = null;
        view = null;
    }

    private boolean loading = false;

    /**
     * Does nothing while a profile request is pending or when no user is logged in. A refresh
     * always fetches the profile. Otherwise the cached profile is shown if there is one; if not,
     * the basic session user is shown at once while the full profile is fetched.
     */
    public void loadUser(boolean refresh) {
        if (!loading) {
            if (UserSessionManager.getInstance().isUserLoggedIn()) {
                String info = PreferenceHelper.getInstance().getString("xj_user_info", "");
                if (refresh) {
                    loading = true;
                    service.getUserInfo(UserSessionManager.getInstance().getCurrentUser().getUserId());
                } else {
                    if (TextUtils.isEmpty(info)) {
                        view.showUser(UserSessionManager.getInstance().getCurrentUser());
                        loading = true;
                        service.getUserInfo(UserSessionManager.getInstance().getCurrentUser().getUserId());
                    } else {
                        XjUserEntity userEntity = JsonParser.fromJson(info, XjUserEntity.class);
                        view.showXjUser(userEntity);
                    }
                }
            }
        }
    }

    @Override
    public void onUserInfo(String result) {
        // Cleared first so that any reply, even a failed one, lets loadUser run again. Empty or
        // failed replies leave both the view and the cache unchanged.
        loading = false;
        if (!TextUtils.isEmpty(result)) {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isSuccess()) { // 缓存用户信息
                // The raw data string is cached, so a later loadUser without refresh can show it
                // without a request.
                PreferenceHelper.getInstance().putString("xj_user_info", responseEntity.getStringData());
                XjUserEntity user = JsonParser.fromJson(responseEntity.getStringData(), XjUserEntity.class);
                view.showXjUser(user);
            }
        }
    }

    public void loadFansNum(int userId) {
        service.getFansNum(userId);
    }

    @Override
    public void onFansNum(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showFollowCounts(false, 0, 0);
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showFollowCounts(false, 0, 0);
            } else {
                try {
                    JSONObject data = new JSONObject(responseEntity.getStringData());
                    // Both idolNum and fansNum must be integers in the data; otherwise the catch
                    // reports failure with zero counts.
                    int follow = data.getInt("idolNum");
                    int fans = data.getInt("fansNum");
                    // 更新用户信息
                    XjUserEntity user = JsonParser.fromJson(PreferenceHelper.getInstance().getString("xj_user_info"), XjUserEntity.class);
                    // The counts are merged into the cached profile only when one exists, which
                    // keeps the cache in step with what the view shows.
                    if (user != null) {
                        user.idol = follow;
                        user.fans = fans;
                        PreferenceHelper.getInstance().putString("xj_user_info", JsonParser.toJson(user));
                    }
                    view.showFollowCounts(true, follow, fans);
                } catch (JSONException e) {
                    view.showFollowCounts(false, 0, 0);
                }
            }
        }
    }
}
