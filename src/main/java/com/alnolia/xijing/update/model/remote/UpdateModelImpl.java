/*
 * Runs the update check and the APK download as RxJava subscriptions and forwards each result to
 * one registered callback, which UpdatePresenter sets to itself. Failures are never passed on as
 * exceptions: a failed check reports an empty string and a failed download reports null. The
 * receiver therefore detects errors by those values alone.
 */
package com.alnolia.xijing.update.model.remote;

import com.alnolia.common.util.Logger;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.common.network.entity.DownloadInfoEntity;
import com.alnolia.xijing.data.XijingApi;

import io.reactivex.functions.Consumer;

public class UpdateModelImpl implements UpdateModel  {

    private final String TAG = UpdateModelImpl.class.getSimpleName();

    /**
     * Set to null on detach, and every delivery checks it first, so results that arrive afterwards
     * are dropped.
     */
    private UpdateModelCallback callback;

    public void setCallback(UpdateModelCallback callback) {
        this.callback = callback;
    }

    @Override
    public void requestUpdateInfo(String version) {
        XijingApi.getInstance().checkUpgrade(version)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (callback != null) {
                            callback.onCheckResponse(s);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "check,onError:" + throwable.getMessage());
                        if (callback != null) {
                            // An empty string is the failure signal that the presenter tests with
                            // TextUtils.isEmpty.
                            callback.onCheckResponse("");
                        }
                    }
                });
    }


    @Override
    public void downloadApk(String url, String savePath) {
        DownloadManager.getInstance().download(url, savePath)
                .subscribe(new Consumer<DownloadInfoEntity>() {
                    @Override
                    public void accept(DownloadInfoEntity result) throws Exception {
                        if (callback != null) {
                            callback.onDownloadResult(result);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Logger.error(TAG, "download,onError:" + e.getMessage());
                        if (callback != null) {
                            // null marks failure; the presenter turns it into a false result.
                            callback.onDownloadResult(null);
                        }
                    }
                });
    }

    public interface UpdateModelCallback {

        void onCheckResponse(String result);
        void onDownloadResult(DownloadInfoEntity entity);
    }
}
