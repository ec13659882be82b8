/*
 * Loads the material list page by page for a MaterialView and keeps a first-open flag in
 * preferences. loadList sends the page number to ListService, and the reply comes back as a JSON
 * string to onList or onAltList. These callbacks unwrap the ResponseEntity envelope and the list
 * wrapper before calling the view. An empty reply or a failed envelope is shown as an error, and a
 * failed next page rolls the page counter back.
 */
package com.alnolia.xijing.main.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.main.model.entity.MaterialEntity;
import com.alnolia.xijing.main.model.repository.ListService;
import com.alnolia.xijing.main.model.repository.ListServiceImpl;
import com.alnolia.xijing.main.view.MaterialView;

import java.util.ArrayList;

public class MaterialPresenter implements ListServiceImpl.ListCallback {

    private MaterialView view;
    private ListService service;

    public MaterialPresenter(MaterialView view) {
        this.view = view;
        service = new ListServiceImpl();
        ((ListServiceImpl) service).setListener(this);
    }

    /**
     * Unhooks the callback before dropping the references, so a late reply does not reach a nulled
     * view; the request methods can be used only before this call.
     */
    public void detach() {
        ((ListServiceImpl) service).setListener(null);
        service = null;
        view = null;
    }

    /**
     * Defaults to true until setFirstOpenMaterial stores another value, so a fresh install reports
     * a first open.
     */
    public boolean isFirstOpenMaterial() {
        return PreferenceHelper.getInstance().getBoolean("is_first_open_material", true);
    }

    public void setFirstOpenMaterial(boolean firstOpen) {
        PreferenceHelper.getInstance().putBoolean("is_first_open_material", firstOpen);
    }

    private int page = 1;

    /**
     * There is no in-flight guard, so each call moves the page counter. For example, two quick
     * next-page calls from page 1 send 2 and then 3.
     */
    public void loadList(boolean refresh) {
        if (refresh) {
            page = 1;
        } else {
            page++;
        }
        service.getList(page);
    }

    @Override
    public void onList(String result) {
        if (TextUtils.isEmpty(result)) {
            // true marks the error as belonging to a refresh rather than a next-page load.
            view.showRefreshError(true, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                view.showRefreshError(true, responseEntity.getMessage());
            } else {
                ResponseListWrapper<MaterialEntity> wrapper = JsonParser.fromJson(responseEntity.getStringData(),
                        new TypeToken<ResponseListWrapper<MaterialEntity>>() {
                        }.getType()
                );
                // An empty first page shows the empty state instead of a list. Unlike the home
                // feed, page is not taken from the server's reply.
                if (wrapper.hasData()) {
                    view.finishLoading(true, wrapper.hasMore());
                    view.showList(wrapper.items);
                } else {
                    view.showEmpty();
                }
            }
        }
    }

    @Override
    public void onAltList(String result) {
        if (TextUtils.isEmpty(result)) {
            // Undoes the increment made in loadList so the next call asks for the same page again.
            page--;
            view.showRefreshError(false, "\u54ce\u5440\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38\u4e86~");
        } else {
            ResponseEntity responseEntity = JsonParser.fromJson(result, ResponseEntity.class);
            if (responseEntity.isFail()) {
                page--;
                view.showRefreshError(false, responseEntity.getMessage());
            } else {
                ResponseListWrapper<MaterialEntity> wrapper = JsonParser.fromJson(
                        responseEntity.getStringData(),
                        new TypeToken<ResponseListWrapper<MaterialEntity>>() {
                        }.getType()
                );
                view.finishLoading(false, wrapper.hasMore());
                // A null items list is replaced with an empty one, so appendList always receives a
                // list.
                if (wrapper.items == null) {
                    wrapper.items = new ArrayList<>();
                }
                view.appendList(wrapper.items);
            }
        }
    }
}
