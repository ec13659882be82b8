/*
 * Lazily creates one shared instance that holds one DownloadPresenter, and passes download, cancel
 * and callback registration straight to it. The presenter reaches a model that keeps only its
 * latest task, so every caller shares one active download and one registered callback.
 */
package com.alnolia.xijing.download;

import com.alnolia.xijing.download.presenter.DownloadPresenter;
import com.alnolia.xijing.download.callback.DownloadCallback;

public class DownloadManager {

    private static DownloadManager instance;

    private DownloadPresenter presenter;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
        presenter = new DownloadPresenter();
    }

    public void setCallback(DownloadCallback callback) {
        presenter.setCallback(callback);
    }

    /**
     * After this, later progress, result and removal events are dropped by the presenter's null
     * checks.
     */
    public void clearCallback() {
        presenter.setCallback(null);
    }

    public void download(String url, int resId) {
        presenter.download(url, resId);
    }

    public void cancel() {
        presenter.cancel();
    }

}
