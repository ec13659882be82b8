/*
 * Response envelope for a page of stickers, whose items can be marked downloaded against the
 * sticker storage directory.
 */
package com.alnolia.xijing.edit.model.entity;

import com.alnolia.xijing.app.AppConstants;

import java.util.List;

public class StickerData {
    public int code;
    public String message;
    public Stickers data;

    public class Stickers {
        public int total;
        public int current_page;
        public int per_page;
        public int has_next_page;
        public List<StickerEntity> items;

        public void updatePastersState() {
            // Each sticker's state is recomputed from disk; a page with no items list is skipped.
            if (items != null) {
                for (StickerEntity sticker : items) {
                    sticker.updateState(AppConstants.StoragePaths.stickerDir);
                }
            }
        }
    }
}
