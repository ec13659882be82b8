/*
 * Drives the paged material list for MaterialListView and keeps a per-idol selection in
 * preferences. loadPage moves the page counter and chooses between the recommended query (label
 * -1) and a tag query. The repository then sends page 1 results to onFirstPageLoaded, which shows
 * the list, and later pages to onMorePageLoaded, which appends them. The idol cache methods are
 * separate from paging and store one JSON entity per idol id.
 */
package com.alnolia.xijing.material.presenter;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.alnolia.common.network.JsonParser;
import com.alnolia.common.util.PreferenceHelper;
import com.alnolia.xijing.data.entity.common.ResponseEntity;
import com.alnolia.xijing.data.entity.common.ResponseListWrapper;
import com.alnolia.xijing.material.model.entity.MaterialListEntity;
import com.alnolia.xijing.material.model.entity.MaterialListIdolEntity;
import com.alnolia.xijing.material.model.repository.MaterialRepository;
import com.alnolia.xijing.material.model.repository.MaterialRepositoryImpl;
import com.alnolia.xijing.material.view.MaterialListView;

import java.util.ArrayList;
import java.util.List;

public class MaterialListPresenter implements MaterialRepositoryImpl.RecommendListCallback {
    /**
     * Page counter read by loadPage; it starts at 1 and is reset to 1 on refresh.
     */
    private int page = 1;
    private MaterialListView view;
    private MaterialRepository repository;

    public MaterialListPresenter(MaterialListView view){
        this.view = view;
        repository = new MaterialRepositoryImpl();
        ((MaterialRepositoryImpl)repository).setCallback(this);
    }

    public void detach(){
        ((MaterialRepositoryImpl)repository).setCallback(null);
        repository = null;
        view = null;
    }

    /**
     * Returns an empty list for an empty or null string without calling the parser.
     */
    public List<MaterialListIdolEntity> parseIdolList(String json){
        List<MaterialListIdolEntity> entities = new ArrayList<>();
        if(!TextUtils.isEmpty(json)){
           entities = JsonParser.fromJson(json,
                    new TypeToken<List<MaterialListIdolEntity>>() {
                    }.getType());
        }
        return entities;
    }

    public MaterialListIdolEntity readIdolCache(String idolId){
        // The key is "idol_choice" followed by the id, so idol "7" maps to "idol_choice7". A
        // missing or empty entry yields null.
        String json = PreferenceHelper.getInstance().getString("idol_choice"+idolId,"");
        MaterialListIdolEntity entity = null;
        if(!TextUtils.isEmpty(json)){
            entity = JsonParser.fromJson(json, MaterialListIdolEntity.class);
        }
        return entity;
    }

    public void clearIdolCache(String idolId){
        // Clearing writes an empty string instead of removing the key, and readIdolCache treats
        // that the same as no entry.
        PreferenceHelper.getInstance().putString("idol_choice"+idolId,"");
    }

    public void saveIdolCache(String idolId,MaterialListIdolEntity entity){
        // A null entity is ignored, which leaves any earlier cached value in place.
        if(entity != null){
            String json = JsonParser.toJson(entity);
            PreferenceHelper.getInstance().putString("idol_choice"+idolId,json);
        }
    }

    /**
     * For example, after a refresh sets page to 1, two non-refresh calls request pages 2 and 3.
     * The counter is advanced before the request, so it already holds the new page while the
     * response is pending.
     */
    public void loadPage(boolean refresh,int labelId){
        if(refresh){
            page = 1;
        }else{
            page++;
        }
        // -1 is the id of the synthetic recommended label that MaterialChoiceLabelPresenter adds.
        if(labelId == -1){
            repository.loadRecommendList(page);
        }else{
            repository.loadList(page,labelId);
        }
    }

    @Override
    public void onFirstPageLoaded(String str) {
        if (TextUtils.isEmpty(str)) {
            view.showError(true,"哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()){
                view.showError(true,response.getMessage());
            }else {
                ResponseListWrapper<MaterialListEntity> listWrapper = JsonParser.fromJson(response.getStringData(),
                        new TypeToken<ResponseListWrapper<MaterialListEntity>>() {
                        }.getType());
                // With no items on the first page, the view is put into its empty state instead
                // of showing materials.
                if (listWrapper.hasData()) {
                    view.showContent(true, listWrapper.hasMore());
                    view.showMaterials(listWrapper.items);
                } else {
                    view.showEmpty();
                }
            }
        }
    }

    @Override
    public void onMorePageLoaded(String str) {
        if (TextUtils.isEmpty(str)) {
            view.showError(false,"哎呀，网络出现异常了~");
        } else {
            ResponseEntity response = JsonParser.fromJson(str, ResponseEntity.class);
            if (response.isFail()){
                view.showError(false,response.getMessage());
            }else {

                ResponseListWrapper<MaterialListEntity> listWrapper = JsonParser.fromJson(response.getStringData(),
                        new TypeToken<ResponseListWrapper<MaterialListEntity>>() {
                        }.getType());

                // Unlike the first page, an empty later page still calls showContent and appends,
                // so the view learns only from hasMore that paging has ended.
                view.showContent(false,listWrapper.hasMore());

                // A null item list is swapped for an empty one, so appendMaterials never receives
                // null.
                if (listWrapper.items == null) {
                    listWrapper.items = new ArrayList<>();
                }
                view.appendMaterials(listWrapper.items);
            }
        }
    }
}
