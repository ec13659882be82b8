/*
 * Serves two paged material queries, recommended materials and materials under one tag, through
 * XijingApi and reports both to the same RecommendListCallback. Each result is routed by the page
 * it asked for: page 1 goes to onFirstPageLoaded and any other page to onMorePageLoaded. Errors
 * are logged and sent as an empty string down the same route. The callback's arguments therefore
 * do not say which of the two queries a result came from, so the receiver must track that itself.
 */
package com.alnolia.xijing.material.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

/**
 * Repository
 */

public class MaterialRepositoryImpl implements MaterialRepository {

    /**
     * Receives raw response strings for either query; an empty string stands for a failed request.
     */
    public interface RecommendListCallback {
        void onFirstPageLoaded(String result);
        void onMorePageLoaded(String result);
    }

    private RecommendListCallback callback;
    private final String TAG = MaterialRepositoryImpl.class.getSimpleName();

    public void setCallback(RecommendListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void loadRecommendList(final int page) {
        // page is final because the consumers below read it to choose the callback method when the
        // response arrives.
        XijingApi.getInstance().getRecommendedMaterials(page)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        if(callback != null){
                            if(page == 1){
                                callback.onFirstPageLoaded(value);
                            }else{
                                callback.onMorePageLoaded(value);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG,"getRecommendMaterialList,Error:"+e.getMessage());
                        if(callback != null){
                            if(page == 1){
                                callback.onFirstPageLoaded("");
                            }else{
                                callback.onMorePageLoaded("");
                            }
                        }
                    }
                });
    }

    @Override
    public void loadList(final int page,int id) {
        XijingApi.getInstance().getTagVideos(page,id)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        if(callback != null){
                            if(page == 1){
                                callback.onFirstPageLoaded(value);
                            }else{
                                callback.onMorePageLoaded(value);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG,"getMaterialList,Error:"+e.getMessage());
                        if(callback != null){
                            if(page == 1){
                                callback.onFirstPageLoaded("");
                            }else{
                                callback.onMorePageLoaded("");
                            }
                        }
                    }
                });
    }
}
