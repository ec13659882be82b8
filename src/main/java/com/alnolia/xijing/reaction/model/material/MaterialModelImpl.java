/*
 * Fetches a material's detail through the shared XijingApi instance and forwards the outcome to
 * the registered callback. A reply with code 0 passes its data to onSuccess. Any other reply, or a
 * stream error, calls onError. The callback is read when the result arrives, not when the request
 * is made, so calling destroy first makes the result disappear silently. The subscription is not
 * stored, so a request already in flight cannot be stopped from here.
 */
package com.alnolia.xijing.reaction.model.material;

import io.reactivex.functions.Consumer;

import android.annotation.SuppressLint;

import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;

public class MaterialModelImpl implements MaterialModel {

    /**
     * Null before setCallback and after destroy. Every delivery checks it first.
     */
    private MaterialCallback callback;

    @Override
    @SuppressLint("CheckResult")
    public void requestMaterial(int materialId) {
        // Each call starts its own request, so overlapping calls each report to the callback in
        // whatever order they finish.
        XijingApi.getInstance()
                .getMaterialVideoDetail(materialId)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object materialDetailEntity) throws Exception {
                        handleDetail((MaterialDetailEntity) materialDetailEntity);
                    }

                    public void handleDetail(MaterialDetailEntity material) throws Exception {
                        if (callback != null) {
                            // Only a non-null reply with code 0 reaches onSuccess; any other reply
                            // calls onError.
                            if (material != null && material.code == 0) {
                                callback.onSuccess(material.data);
                            } else {
                                callback.onError();
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    // The throwable is dropped. Callers only learn that the request failed, not
                    // why.
                    public void handleError(Throwable e) throws Exception {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                });
    }

    @Override
    public void setCallback(MaterialCallback callback) {
        this.callback = callback;
    }

    @Override
    public void destroy() {
        callback = null;
    }
}
