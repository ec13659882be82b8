package com.alnolia.xijing.user.user.view;

import com.alnolia.xijing.user.user.model.entity.MyIdolEntity;

import java.util.List;

public interface MyIdolView {
    /**
     * setIdols replaces the paged list. appendIdols adds the next page after it.
     */
    void showLoadError(boolean init,String errorMage);
    void showActionError(boolean focus, String errorMsg);
    void showLoadMoreError(boolean focus, String errorMsg);

    void showLoading();
    void setIdols(List<MyIdolEntity> idols);
    void appendIdols(List<MyIdolEntity> idols);
    void onFocusResult(boolean isSuccess, boolean focus);
}
