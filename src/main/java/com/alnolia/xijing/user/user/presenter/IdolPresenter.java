/*
 * Fetches a paged list of users for a user id through FansApi, shows it in MyIdolView, and relays
 * follow and unfollow actions. The constructor makes this presenter the model's FansListener, so
 * each request is answered later by one of the callbacks below. Paging works like the fan list,
 * but showPaging gets no total count. All callbacks share one path: an empty reply becomes a
 * network error, a failed ResponseEntity shows its message, and otherwise the data string is
 * parsed.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.R;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.user.user.model.api.FansApi;
import com.alnolia.xijing.user.user.model.api.FansApiImpl;
import com.alnolia.xijing.user.user.model.entity.MyIdolWrapper;
import com.alnolia.xijing.user.user.view.MyIdolView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IdolPresenter implements FansApiImpl.FansListener {

    /**
     * The page most recently requested. Load-more failures step it back, so it only moves forward
     * for pages that arrived.
     */
    private int page = 1;

    private MyIdolView view;
    private FansApi model;

    public IdolPresenter(MyIdolView view) {
        this.view = view;
        this.model = new FansApiImpl();
        ((FansApiImpl) model).setListener(this);
    }

    /**
     * Both fields become null here, so this must be the last call on the presenter.
     */
    public void detach() {
        ((FansApiImpl) model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * With isRefresh set, the counter restarts at 1. Otherwise it is incremented before getList,
     * so page 1 leads to a request for page 2.
     */
    public void loadIdols(boolean isRefresh, int userId) {
        if (isRefresh) {
            page = 1;
        } else {
            page++;
        }
        model.getList(page, userId);
    }

    @Override
    public void onRefreshed(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showError(true, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            MyIdolWrapper wrapper = JsonParser.fromJson(entity.getStringData(), MyIdolWrapper.class);

            // An empty first page switches the view to its empty state rather than to an empty
            // list.
            if (wrapper.hasData()) {
                view.showPaging(true, wrapper.hasMore());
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
            // This rolls back the increment from loadIdols; for example, a failed request for page
            // 4 leaves the counter at 3.
            page--;
            view.showError(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            MyIdolWrapper wrapper = JsonParser.fromJson(entity.getStringData(), MyIdolWrapper.class);

            view.showPaging(false, wrapper.hasMore());
            // The list is replaced by an empty one when absent, so appendUsers never receives
            // null.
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
                // The view gets true only when the data object's result field is exactly 1.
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
                // The unfollow reply is read the same way, and an unparsable data string falls
                // through to the server-error message.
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
