/*
 * Contract for paging sticker lists, with results or failures reported through one registered
 * callback.
 */
package com.alnolia.xijing.edit.model.biz;

import com.alnolia.xijing.edit.model.entity.StickerData;

public interface StickerBiz {
    void setCallback(StickerCallback callback);

    void loadStickers(int page);

    interface StickerCallback {
        void onStickersLoaded(StickerData data);

        void onError();
    }
}
