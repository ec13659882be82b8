package com.alnolia.xijing.edit.view;

import com.alnolia.xijing.edit.model.entity.StickerData;

/**
 * Callbacks for sticker page loads: a loaded StickerData page, or a failed load.
 */
public interface StickerListener {
    void onStickersLoadFailed();
    void onStickersLoaded(StickerData stickerData);
}
