/*
 * Loads one page of materials related to a label via XijingApi and routes the raw response to the
 * ListCallback. The requested page number picks the first-page or more-page method. Failures are
 * logged and delivered as an empty string along the same route.
 */
package com.alnolia.xijing.material.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

/**
 * Repository
 */

public class MaterialListRepositoryImpl implements MaterialListRepository {

    public interface ListCallback {
        void onFirstPageLoaded(String str);
        void onMorePageLoaded(String str);
    }

    public ListCallback callback;
    private static final String TAG = MaterialListRepositoryImpl.class.getSimpleName();

    public void setCallback(ListCallback callback){
        this.callback = callback;
    }

    /**
     * page is captured by the anonymous consumers, so it must be final. Page 1 goes to
     * onFirstPageLoaded; any other value, such as 2 or 0, goes to onMorePageLoaded.
     */
    @Override
    public void loadList(final int labelId,final int page) {
        XijingApi.getInstance().getRelatedMaterialVideos(labelId,page)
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
                        Logger.error(TAG,"getMaterialList,error:"+e.getMessage());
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
