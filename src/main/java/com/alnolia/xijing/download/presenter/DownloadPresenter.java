/*
 * Forwards download and cancel requests to a DownloadModelImpl that it creates and registers
 * itself on as ModelCallback. It relays progress, result and removal events to the current
 * DownloadCallback and drops them while none is set.
 */
package com.alnolia.xijing.download.presenter;

import com.alnolia.xijing.download.callback.DownloadCallback;
import com.alnolia.xijing.download.model.source.DownloadModel;
import com.alnolia.xijing.download.model.source.DownloadModelImpl;

public class DownloadPresenter implements DownloadModelImpl.ModelCallback {

    private DownloadModel model;

    private DownloadCallback callback;

    public DownloadPresenter() {
        model = new DownloadModelImpl();
        ((DownloadModelImpl) model).setCallback(this);
    }

    /**
     * Unregisters from the model and drops it; download() or cancel() after release() throws
     * NullPointerException, since model is then null.
     */
    public void release() {
        ((DownloadModelImpl) model).setCallback(null);
        model = null;
    }

    /**
     * Replacing the callback affects only events delivered afterwards.
     */
    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download(String url, int resId) {
        model.download(url, resId);
    }

    @Override
    public void onProgress(int progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    @Override
    public void onResult(boolean isSuccess,String errorMsg, String filePath) {
        if (callback != null) {
            callback.onResult(isSuccess,errorMsg, filePath);
        }
    }

    public void cancel() {
        model.cancel();
    }

    @Override
    public void onRemove(boolean isSuccess) {
        if (callback != null) {
            callback.onRemove(isSuccess);
        }
    }
}
