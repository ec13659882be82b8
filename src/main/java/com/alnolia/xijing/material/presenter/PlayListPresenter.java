/*
 * Drives the paged play list for PlayListView using label-related material pages. loadPage adjusts
 * a page counter and requests that page. The repository sends page 1 to onFirstPageLoaded, which
 * replaces the list, and later pages to onMorePageLoaded, which appends. A failed later page rolls
 * the counter back, so the next non-refresh call asks for the same page again. setPage lets the
 * caller place the counter before the next loadPage.
 */
package com.alnolia.xijing.material.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.material.model.repository.MaterialListRepository;
import com.alnolia.xijing.material.model.repository.MaterialListRepositoryImpl;
import com.alnolia.xijing.material.view.PlayListView;
import com.alnolia.xijing.video.model.entity.PlayEntity;

import java.util.ArrayList;

/**
 * 播放器播放列表的Presenter
 */
public class PlayListPresenter implements MaterialListRepositoryImpl.ListCallback {
    private int page = 1;
    private PlayListView view;
    private MaterialListRepository repository;

    public PlayListPresenter(PlayListView view) {
        this.view = view;
        repository = new MaterialListRepositoryImpl();
        ((MaterialListRepositoryImpl) repository).setCallback(this);
    }

    public void detach() {
        ((MaterialListRepositoryImpl) repository).setCallback(null);
        repository = null;
        view = null;
    }

    /**
     * Setting 3 here makes the next non-refresh loadPage request page 4; a refresh still restarts
     * at 1.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void loadPage(boolean refresh, int labelId) {
        if (refresh) {
            page = 1;
        } else {
            page++;
        }
        // Label id comes first here, the order MaterialListRepository.loadList expects.
        repository.loadList(labelId, page);
    }

    @Override
    public void onFirstPageLoaded(String str) {
        if (TextUtils.isEmpty(str)) {
            view.showError(true, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()) {
                view.showError(true, response.getMessage());
            } else {
                ResponseListWrapper<PlayEntity> listWrapper = JsonParser.fromJson(response.getStringData(),
                        new TypeToken<ResponseListWrapper<PlayEntity>>() {
                        }.getType());
                // A first page with no items shows the empty state instead of a list.
                if (listWrapper.hasData()) {
                    view.showContent(true, listWrapper.hasMore());
                    view.showPlayList(listWrapper.items);
                } else {
                    view.showEmpty();
                }
            }
        }
    }

    @Override
    public void onMorePageLoaded(String str) {
        if (TextUtils.isEmpty(str)) {
            // This undoes the increment from loadPage: if page 3 failed, the counter returns to 2
            // and the next load-more asks for page 3 again.
            page--;
            view.showError(false, "哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()) {
                page--;
                view.showError(false, response.getMessage());
            } else {
                ResponseListWrapper<PlayEntity> listWrapper = JsonParser.fromJson(response.getStringData(),
                        new TypeToken<ResponseListWrapper<PlayEntity>>() {
                        }.getType());

                view.showContent(false, listWrapper.hasMore());

                // A null item list becomes an empty one, so appendPlayList never receives null.
                if (listWrapper.items == null) {
                    listWrapper.items = new ArrayList<>();
                }
                view.appendPlayList(listWrapper.items);
            }
        }
    }

}
