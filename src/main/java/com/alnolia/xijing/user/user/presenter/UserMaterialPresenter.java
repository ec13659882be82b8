/*
 * Drives a paged list of UserMaterialEntity items for a UserWorksView, with UserListApiImpl as the
 * model and this presenter as its listener. loadPage chooses the page number, and the model routes
 * page 1 back to onRefreshed and other pages to onLoadedMore. Those two methods parse the JSON
 * envelope and update the view. detach must be called when the view goes away, so that late
 * responses no longer reach it.
 */
package com.alnolia.xijing.user.user.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.user.user.model.api.UserListApi;
import com.alnolia.xijing.user.user.model.api.UserListApiImpl;
import com.alnolia.xijing.user.user.model.entity.UserMaterialEntity;
import com.alnolia.xijing.user.user.view.UserWorksView;

import java.util.ArrayList;

public class UserMaterialPresenter implements UserListApiImpl.UserListListener{

    private UserListApi model;
    private UserWorksView view;
    //页数
    private int page = 1;

    public UserMaterialPresenter(UserWorksView view) {
        this.view = view;
        model = new UserListApiImpl();
        ((UserListApiImpl)model).setListener(this);
    }

    /**
     * The model's listener is cleared first, so responses that arrive later are dropped instead of
     * reaching the view field after it has been set to null.
     */
    public void detach() {
        ((UserListApiImpl)model).setListener(null); // unregister listener from model
        model = null;
        view = null;
    }


    /**
     * A refresh resets to page 1. Otherwise the counter advances before the request, so from page
     * 2, loadPage(false) requests 3, while loadPage(true) requests 1 and reaches onRefreshed.
     */
    public void loadPage(boolean isRefresh) {
        if (isRefresh) {
            page = 1;
        } else {
            page += 1;
        }
        model.getList(page);
    }


    /**
     * An empty result is the model's error signal and is shown as a network error. A failed
     * envelope shows the server's message instead.
     */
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
        // The payload inside the envelope is itself a JSON string, and it is parsed a second time
        // into a list wrapper.
        ResponseListWrapper<UserMaterialEntity> response = JsonParser.fromJson(responseEntity.getStringData(), new TypeToken<ResponseListWrapper<UserMaterialEntity>>(){}.getType());
        // With no items, showContent is not called and the view only gets showEmpty.
        if (response.hasData()) {
            view.showContent(true, response.hasMore());
            view.setMaterials(response.items);
        } else {
            view.showEmpty();
        }
    }

    /**
     * On either kind of failure the page counter steps back, so the next loadPage(false) asks for
     * the same page again. For example, page 3 fails, page becomes 2, and the retry requests 3.
     */
    @Override
    public void onLoadedMore(String result) {
        if (TextUtils.isEmpty(result)) {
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
        ResponseListWrapper<UserMaterialEntity> response = JsonParser.fromJson(responseEntity.getStringData(), new TypeToken<ResponseListWrapper<UserMaterialEntity>>(){}.getType());
        // showContent is called even when this page brings no items, passing hasMore from the
        // response.
        view.showContent(false, response.hasMore());
        // A missing items list becomes an empty one, so appendMaterials receives a list rather
        // than null.
        if (response.items == null) {
            response.items = new ArrayList<>();
        }
        view.appendMaterials(response.items);
    }

}
