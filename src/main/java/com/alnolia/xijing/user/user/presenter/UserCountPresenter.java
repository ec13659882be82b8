/*
 * Drives a user profile screen through UserRelationApi: it loads the profile, loads follow and fan
 * counts, and sends follow and unfollow requests. Each request returns through a
 * UserRelationListener callback that the constructor registers. Follow and unfollow outcomes both
 * go to the single onFocusResult method, whose second flag depends on which action was taken.
 * Successful counts are also written into the user JSON stored in preferences under
 * "xj_user_info", the same key that UserInfoPresenter.saveUserInfo writes.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.main.model.entity.XjUserEntity;
import com.alnolia.xijing.user.user.model.api.UserRelationApi;
import com.alnolia.xijing.user.user.model.api.UserRelationApiImpl;
import com.alnolia.xijing.user.user.view.UserProfileView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCountPresenter implements UserRelationApiImpl.UserRelationListener {

    private UserProfileView view;
    private UserRelationApi model;

    public UserCountPresenter(UserProfileView view) {
        this.view = view;
        this.model = new UserRelationApiImpl();
        ((UserRelationApiImpl) model).setListener(this);
    }

    public void detach() {
        ((UserRelationApiImpl) model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * The reply arrives in onUserInfo, which calls showContent before showUserInfo.
     */
    public void loadUserInfo(int userId) {
        model.getUserInfo(userId);
    }

    @Override
    public void onUserInfo(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showLoadError("哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            XjUserEntity userInfo = JsonParser.fromJson(entity.getStringData(), XjUserEntity.class);

            view.showContent();
            view.showUserInfo(userInfo);
        } else {
            view.showLoadError(entity.getMessage());
        }
    }

    public void follow(int targetId) {
        model.postFocus(targetId);
    }

    @Override
    public void onPostFocus(String result) {
        if (TextUtils.isEmpty(result)) {
            view.onFocusResult(false, true, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            try {
                JSONObject obj = new JSONObject(entity.getStringData());
                boolean success = (obj.getInt("result") == 1);
                // When result is 1, the call is (true, true); when it is anything else, the call
                // is (false, false). Every error path of a follow instead passes (false, true).
                view.onFocusResult(success, success, AppContext.getContext().getResources().getString(R.string.focus_fail));
            } catch (JSONException e) {
                // A missing or non-integer result field lands here.
                view.onFocusResult(false, true, "服务器异常，工程师正在抢修~");
            }
        } else {
            view.onFocusResult(false, true, entity.getMessage());
        }
    }

    public void unfollow(int targetId) {
        model.deleteFocus(targetId);
    }

    @Override
    public void onDeleteFocus(String result) {
        if (TextUtils.isEmpty(result)) {
            view.onFocusResult(false, false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            try {
                JSONObject obj = new JSONObject(entity.getStringData());
                boolean isSuccess = (obj.getInt("result") == 1);
                // Here the second flag is the opposite of success: result 1 gives (true, false),
                // and any other value gives (false, true). Every error path of an unfollow passes
                // (false, false).
                view.onFocusResult(isSuccess, !isSuccess, AppContext.getContext().getResources().getString(R.string.focus_delete_fail));
            } catch (JSONException e) {
                view.onFocusResult(false, false, "服务器异常，工程师正在抢修~");
            }
        } else {
            view.onFocusResult(false, false, entity.getMessage());
        }
    }

    public void loadCounts(int userId) {
        model.getFansNum(userId);
    }

    @Override
    public void onFansNum(String result) {
        // Every failure path answers with onCountsResult(false, 0, 0), so the view always gets a
        // reply.
        if (TextUtils.isEmpty(result)) {
            view.onCountsResult(false, 0, 0);
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            try {
                JSONObject obj = new JSONObject(entity.getStringData());
                // The idolNum and fansNum fields must both be integers; if either is missing,
                // JSONException sends (false, 0, 0).
                int followCount = obj.getInt("idolNum");
                int fansCount = obj.getInt("fansNum");

                // keep the locally stored user info in sync with the new counts
                XjUserEntity cachedUser = JsonParser.fromJson(PreferenceHelper.getInstance().getString("xj_user_info"), XjUserEntity.class);
                // If no user JSON has been stored yet, or it does not parse to a user, the cache
                // update is skipped and the view still gets the counts.
                if (cachedUser != null) {
                    cachedUser.idol = followCount;
                    cachedUser.fans = fansCount;
                    // The updated counts are written back as JSON under the same preference key,
                    // before the view is told.
                    PreferenceHelper.getInstance().put("xj_user_info", JsonParser.toJson(cachedUser));
                }

                view.onCountsResult(true, followCount, fansCount);
            } catch (JSONException e) {
                view.onCountsResult(false, 0, 0);
            }
        } else {
            view.onCountsResult(false, 0, 0);
        }
    }
}
