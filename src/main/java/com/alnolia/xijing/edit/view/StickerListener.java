package com.alnolia.xijing.edit.view;

import com.alnolia.xijing.edit.model.entity.StickerData;

/**
 * Callbacks for the sticker picker: closing it and choosing a StickerData.
 */
public interface StickerListener {
    void onStickerClosed();
    void onStickerSelected(StickerData stickerData);
}
