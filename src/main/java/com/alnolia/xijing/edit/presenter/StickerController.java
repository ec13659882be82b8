/*
 * Entry point for requesting a page of stickers.
 */
package com.alnolia.xijing.edit.presenter;

public interface StickerController {
    void loadStickers(int page);
}
