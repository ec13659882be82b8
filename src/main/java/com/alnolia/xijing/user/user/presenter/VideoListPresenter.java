/*
 * Drives a paged PlayEntity video list for a UserVideoView through MyListApiImpl, and the isMyList
 * flag picks getMyList or getList on each load. loadPage sets the page, and the model sends page 1
 * results to onRefreshed and later pages to onLoadedMore. Those methods parse the JSON envelope
 * and fill the view. The page counter can also be read and written from outside through getPage
 * and setPage. detach must run before the view is discarded, so that late responses are ignored.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.user.user.model.api.MyListApi;
import com.alnolia.xijing.user.user.model.api.MyListApiImpl;
import com.alnolia.xijing.user.user.view.UserVideoView;
import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.ArrayList;

public class VideoListPresenter implements MyListApiImpl.MyListListener {
    private MyListApi model;
    private UserVideoView view;
    //页数
    private int page = 1;

    public VideoListPresenter(UserVideoView view) {
        this.view = view;
        model = new MyListApiImpl();
        ((MyListApiImpl) model).setListener(this);
    }

    /**
     * The listener is cleared before view is nulled, so a late response is dropped rather than
     * touching a null view.
     */
    public void detach() {
        ((MyListApiImpl) model).setListener(null); // unregister listener from model
        model = null;
        view = null;
    }

    /**
     * There is no range check. Setting 0 and then calling loadPage(false) requests page 1, which
     * the model reports through onRefreshed rather than onLoadedMore.
     */
    public void setPage(int page){
        this.page=page;
    }

    public int getPage() {
        return page;
    }

    /**
     * userId is checked even when isMyList is true, though in that case it is not sent to the
     * model.
     */
    public void loadPage(boolean isRefresh,int userId,boolean isMyList) {
        // A zero user id skips the request, leaves page unchanged and reports a refresh-style
        // error at once.
        if (userId==0){
            view.showLoadError(true, "哎呀，网络出现异常了~");
        }else{
            if (isRefresh) {
                page = 1;
            } else {
                page += 1;
            }

            // With isMyList set, getMyList(page) is called and sends no id. Otherwise
            // getList(page, userId) is called.
            if (isMyList){
                model.getMyList(page);
            }else{
                model.getList(page,userId);
            }

        }

    }

    @Override
    public void onRefreshed(String result) {
        if (TextUtils.isEmpty(result)) {
            view.showLoadError(true, "哎呀，网络出现异常了~");
            return;
        }
        ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
        if (responseEntity.isFail()) {
            view.showLoadError(true, responseEntity.getMessage());
            return;
        }
        // The envelope's data is a JSON string, which is parsed again into a ResponseListWrapper
        // of PlayEntity.
        ResponseListWrapper<PlayEntity> response = JsonParser.fromJson(responseEntity.getStringData(), new TypeToken<ResponseListWrapper<PlayEntity>>(){}.getType());
        // With no items, showContent is not called and the view only gets showEmpty.
        if (response.hasData()) {
            view.showContent(true, response.hasMore());
            view.setVideos(response.items);
        } else {
            view.showEmpty();
        }
    }

    @Override
    public void onLoadedMore(String result) {
        if (TextUtils.isEmpty(result)) {
            // Rolling back keeps the counter on the last loaded page. For example, a failed page 2
            // returns page to 1, so the next load-more asks for 2 again.
            page -= 1;
            view.showLoadError(false, "哎呀，网络出现异常了~");
            return;
        }
        ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
        if (responseEntity.isFail()) {
            page -= 1;
            view.showLoadError(false, responseEntity.getMessage());
            return;
        }
        ResponseListWrapper<PlayEntity> response = JsonParser.fromJson(responseEntity.getStringData(), new TypeToken<ResponseListWrapper<PlayEntity>>(){}.getType());
        // hasMore is passed to the view before appending, even when this page brought no items.
        view.showContent(false, response.hasMore());
        // Null items are replaced by an empty list, so appendVideos gets a list rather than null.
        if (response.items == null) {
            response.items = new ArrayList<>();
        }
        view.appendVideos(response.items);
    }


}
