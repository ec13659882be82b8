/*
 * Adapts DownloadTaskEntity to the ModelCallback interface: each download() call builds a fresh
 * task, attaches a listener that logs every event at debug level and forwards it, and starts the
 * task. Success and failure both become onResult, with an empty string filling the unused error
 * message or file path.
 */
package com.alnolia.xijing.download.model.source;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.download.DownloadListener;
import com.alnolia.xijing.download.model.entity.DownloadTaskEntity;

public class DownloadModelImpl implements DownloadModel {

    private final String TAG = DownloadModelImpl.class.getSimpleName();

    /**
     * Events are dropped while no callback is set.
     */
    private ModelCallback callback;

    public void setCallback(ModelCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the most recent task is kept; a new download() replaces the reference without
     * cancelling the earlier task, so cancel() reaches only the latest one.
     */
    private DownloadTaskEntity task;

    @Override
    public void download(String url, int resId) {

        task = new DownloadTaskEntity(url, resId);

        task.setDownloadListener(new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                Logger.debug(TAG, "progress:" + progress);
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(String filePath) {
                Logger.debug(TAG, "success:" + filePath);
                if (callback != null) {
                    callback.onResult(true, "", filePath);
                }
            }

            @Override
            public void onFail(String errorMsg) {
                Logger.debug(TAG, "fail:" + errorMsg);
                if (callback != null) {
                    callback.onResult(false, errorMsg, "");
                }
            }

            @Override
            public void onRemove(boolean isSuccess) {
                Logger.debug(TAG, "removeDownload:" + isSuccess);
                if (callback != null) {
                    callback.onRemove(isSuccess);
                }
            }
        });

        task.download();
    }

    @Override
    public void cancel() {
        // Before any download() there is no task, so cancel() does nothing and sends no onRemove.
        if (task != null) {
            task.cancel();
        }
    }

    public interface ModelCallback {
        void onProgress(int progress);

        void onResult(boolean isSuccess, String errorMsg, String filePath);

        void onRemove(boolean isSuccess);
    }
}
