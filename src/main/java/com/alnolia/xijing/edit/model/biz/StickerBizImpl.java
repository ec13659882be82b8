/*
 * Fetches a sticker page through the shared XijingApi instance and hands the outcome to the single
 * registered callback. No request is made while the callback is null, and both result paths check
 * it again before calling. A response counts as success only when it is non-null with code zero.
 * Anything else, or a thrown error, becomes onError.
 */
package com.alnolia.xijing.edit.model.biz;

import io.reactivex.functions.Consumer;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.data.XijingApi;
import com.alnolia.xijing.edit.model.entity.StickerData;

public class StickerBizImpl implements StickerBiz {
    private static final String TAG = "SubtitleBiz";
    private StickerCallback callback;

    @Override
    public void setCallback(StickerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void loadStickers(int page) {
        if (callback != null) {
            XijingApi.getInstance().getStickers(page).subscribe(new Consumer<StickerData>() {
                @Override
                public void accept(StickerData data) throws Exception {
                    handleStickers(data);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

            });
        }
    }

    private void handleStickers(StickerData data) throws Exception {
        if (callback != null) {
            if (data != null && data.code == 0) {
                callback.onStickersLoaded(data);
            } else {
                callback.onError();
            }
        }
    }

    private void handleError(Throwable throwable) throws Exception {
        if (callback != null) {
            callback.onError();
        }
        // The error is logged whether or not a callback was present.
        Logger.log(TAG, "loadSticker failed , error : " + throwable.getMessage());
    }
}
