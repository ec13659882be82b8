/*
 * Runs detail and delete requests for a material through XijingApi and reports each raw response
 * string to one shared DetailCallback. Both operations use the same callback field, so whoever
 * registers it receives both kinds of result. A failed request is logged and delivered as an empty
 * string through the same method a success would use. Once the callback is set to null, later
 * results go nowhere.
 */
package com.alnolia.xijing.material.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

/**
 * Repository
 */

public class MaterialDetailRepositoryImpl implements MaterialDetailRepository{

    /**
     * Receiver for raw response strings, where an empty string means the request failed.
     */
    public interface DetailCallback {
        void onDetailLoaded(String str);
        void onDeleted(String str);
    }

    private DetailCallback callback;
    private final String TAG = MaterialDetailRepositoryImpl.class.getSimpleName();

    public void setCallback(DetailCallback callback){
        this.callback = callback;
    }

    @Override
    public void loadDetail(int id) {
        XijingApi.getInstance().getMaterialVideo(id)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        if(callback != null){
                            callback.onDetailLoaded(value);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG,"getMaterialDetail,error:"+e.getMessage());
                        if(callback != null){
                            callback.onDetailLoaded("");
                        }
                    }
                });
    }

    @Override
    public void deleteMaterial(int id) {
        // The API call takes the id as a string, so the int is converted here; for example, 42
        // becomes "42".
        XijingApi.getInstance().deleteMaterials(String.valueOf(id))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) {
                        if (callback != null) {
                            callback.onDeleted(value);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Logger.error(TAG, "deleteMaterial,Error:" + e.getMessage());
                        if(callback != null){
                            callback.onDeleted("");
                        }
                    }
                });
    }

}
