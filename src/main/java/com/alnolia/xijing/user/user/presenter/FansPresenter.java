/*
 * Loads a user's paged fan list through FocusApi into MyFansView and forwards follow and unfollow
 * requests. Requests go out through the model, and the replies come back later through the
 * FocusListener callbacks that the constructor registers. The page field links a request to its
 * reply: loadFans moves it before asking, and a failed load-more moves it back. Each callback
 * first reports an empty reply as a network error, then unwraps a ResponseEntity and parses its
 * data string.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.user.user.model.api.FocusApi;
import com.alnolia.xijing.user.user.model.api.FocusApiImpl;
import com.alnolia.xijing.user.user.model.entity.MyFansWrapper;
import com.alnolia.xijing.user.user.view.MyFansView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FansPresenter implements FocusApiImpl.FocusListener {
    /**
     * The next page to request, starting at 1. It changes before the request is sent, so while a
     * load is pending it already holds the page being fetched.
     */
    private int page = 1;

    private MyFansView view;
    private FocusApi model;

    public FansPresenter(MyFansView view) {
        this.view = view;
        this.model = new FocusApiImpl();
        ((FocusApiImpl) model).setListener(this);
    }

    /**
     * After this call, model and view are null, so no other method of this presenter may be
     * called.
     */
    public void detach() {
        ((FocusApiImpl) model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * Refreshing resets to page 1, while loading more advances first; for example, from page 2 the
     * request asks for page 3.
     */
    public void loadFans(boolean isRefresh, int userId) {
        if (isRefresh) {
            page = 1;
        } else {
            page++;
        }
        model.getList(page, userId);
    }

    /**
     * This handles the first page. It passes true to showError and showPaging, while onLoadedMore
     * passes false for appended pages.
     */
    @Override
    public void onRefreshed(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showError(true, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            MyFansWrapper wrapper = JsonParser.fromJson(entity.getStringData(), MyFansWrapper.class);

            // When data is present, the first page is shown with its paging state and total. A
            // successful reply with no data shows the empty state instead.
            if (wrapper.hasData()) {
                view.showPaging(true, wrapper.hasMore(), wrapper.total);
                view.showUsers(wrapper.userinfo);
            } else {
                view.showEmpty();
            }
        } else {
            view.showError(true, entity.getMessage());
        }
    }

    @Override
    public void onLoadedMore(String result) {
        if (TextUtils.isEmpty(result)) {
            // This undoes the advance made by loadFans so that a retry asks for the same page; for
            // example, 3 falls back to 2 and the next load-more requests 3 again.
            page--;
            view.showError(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            MyFansWrapper wrapper = JsonParser.fromJson(entity.getStringData(), MyFansWrapper.class);

            view.showPaging(false, wrapper.hasMore(), wrapper.total);
            // A missing user list is replaced by an empty one, so appendUsers always receives a
            // list while showPaging still updates the has-more flag.
            if (wrapper.userinfo == null) {
                wrapper.userinfo = new ArrayList<>();
            }
            view.appendUsers(wrapper.userinfo);
        } else {
            page--;
            view.showError(false, entity.getMessage());
        }
    }

    public void follow(int targetId) {
        model.postFocus(targetId);
    }

    @Override
    public void onPostFocus(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showFollowResult(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            try {
                JSONObject obj = new JSONObject(entity.getStringData());
                // The follow counts as done only when result equals 1. A missing or non-integer
                // result throws JSONException and is reported as a server error.
                boolean success = (obj.getInt("result") == 1);
                view.showFollowResult(success, AppContext.getContext().getResources().getString(R.string.focus_fail));
            } catch (JSONException e) {
                view.showFollowResult(false, "服务器异常，工程师正在抢修~");
            }
        } else {
            view.showFollowResult(false, entity.getMessage());
        }
    }

    public void unfollow(int targetId) {
        model.deleteFocus(targetId);
    }

    @Override
    public void onDeleteFocus(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showUnfollowResult(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            try {
                JSONObject obj = new JSONObject(entity.getStringData());
                // As in onPostFocus, a result of 1 is success and any other value is failure, here
                // with the focus_delete_fail text.
                boolean success = (obj.getInt("result") == 1);
                view.showUnfollowResult(success, AppContext.getContext().getResources().getString(R.string.focus_delete_fail));
            } catch (JSONException e) {
                view.showUnfollowResult(false, "服务器异常，工程师正在抢修~");
            }
        } else {
            view.showUnfollowResult(false, entity.getMessage());
        }
    }
}
