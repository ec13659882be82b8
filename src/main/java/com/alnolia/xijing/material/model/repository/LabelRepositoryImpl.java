/*
 * Fetches the recommended tag list through XijingApi and hands the raw response string to the one
 * registered LabelCallback. A failed request is logged and reported as an empty string, so the
 * receiver sees failure as an empty result instead of an exception. While no callback is set,
 * results are dropped.
 */
package com.alnolia.xijing.material.model.repository;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

/**
 * Repository for labels
 */

public class LabelRepositoryImpl implements LabelRepository {
    private LabelCallback callback;
    private final String TAG = LabelRepositoryImpl.class.getSimpleName();

    public void setCallback(LabelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void loadLabels() {
        XijingApi.getInstance().getRecommendedTags()
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        if (callback != null) {
                            callback.onLabelsLoaded(value);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "getLabelListError:" + e.toString());
                        if (callback != null) {
                            // The empty string is the failure signal that the callback's receiver
                            // checks for.
                            callback.onLabelsLoaded("");
                        }
                    }
                });
    }

    public interface LabelCallback {
        void onLabelsLoaded(String result);
    }
}
