/*
 * Loads a paged list of PlayEntity items for a user into UserLikeView. When isMine is set, the
 * request carries no user id. Replies arrive through the ListListener callbacks, which parse the
 * data as a generic ResponseListWrapper. The page counter can also be read and set from outside,
 * so a caller can save and restore the paging position.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.user.user.model.api.ListApi;
import com.alnolia.xijing.user.user.model.api.ListApiImpl;
import com.alnolia.xijing.user.user.view.UserLikeView;
import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.ArrayList;

public class PlaylistPresenter implements ListApiImpl.ListListener {

    /**
     * The current page. It is advanced before each load-more request and rolled back when that
     * load fails.
     */
    private int page = 1;

    private UserLikeView view;
    private ListApi model;

    public PlaylistPresenter(UserLikeView view) {
        this.view = view;
        this.model = new ListApiImpl();
        ((ListApiImpl) model).setListener(this);
    }

    public void detach() {
        ((ListApiImpl) model).setListener(null);
        model = null;
        view = null;
    }

    /**
     * A user id of zero is rejected as a network error before the page counter changes. When
     * isMine is true, the id is only checked and is not sent.
     */
    public void loadPlaylist(boolean isRefresh, int userId, boolean isMine) {
        if (userId == 0) {
            view.showLoadError(true, "哎呀，网络出现异常了~");
            return;
        }

        if (isRefresh) {
            page = 1;
        } else {
            page++;
        }
        // Both branches send the same page value; only the user-id argument differs.
        if(isMine) {
            model.getList(page);
        } else {
            model.getList(page, userId);
        }
    }

    /**
     * This overwrites the counter directly. The next load-more requests this value plus one, so
     * setPage(2) followed by a load-more asks for page 3.
     */
    public void setPage(int page){
        this.page = page;
    }

    public int getPage(){
        return page;
    }

    @Override
    public void onRefreshed(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showLoadError(true, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            // The TypeToken carries the full generic type, so the items are parsed as PlayEntity
            // rather than as plain maps.
            ResponseListWrapper<PlayEntity> wrapper = (ResponseListWrapper<PlayEntity>) JsonParser.fromJson(entity.getStringData(),
                    new TypeToken<ResponseListWrapper<PlayEntity>>(){}.getType());

            // The first argument to showContent is true for a refresh and false for an appended
            // page.
            if (wrapper.hasData()) {
                view.showContent(true, wrapper.hasMore());
                view.setVideos(wrapper.items);
            } else {
                view.showEmpty();
            }
        } else {
            view.showLoadError(true, entity.getMessage());
        }
    }

    @Override
    public void onLoadedMore(String result) {
        if (TextUtils.isEmpty(result)) {
            // The page is stepped back so that retrying a failed load-more requests the same page
            // number again.
            page--;
            view.showLoadError(false, "哎呀，网络出现异常了~");
            return;
        }

        ResponseEntity entity = JsonParser.fromJson(result, ResponseEntity.class);
        if (!entity.isFail()) {
            ResponseListWrapper<PlayEntity> wrapper = (ResponseListWrapper<PlayEntity>) JsonParser.fromJson(entity.getStringData(),
                    new TypeToken<ResponseListWrapper<PlayEntity>>(){}.getType());

            view.showContent(false, wrapper.hasMore());
            // A missing item list becomes an empty one, so appendVideos never receives null.
            if (wrapper.items == null) {
                wrapper.items = new ArrayList<>();
            }
            view.appendVideos(wrapper.items);
        } else {
            page--;
            view.showLoadError(false, entity.getMessage());
        }
    }
}
