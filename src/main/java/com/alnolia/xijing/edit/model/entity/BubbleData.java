/*
 * Response envelope for a page of bubbles, whose items can be marked downloaded against the bubble
 * storage directory.
 */
package com.alnolia.xijing.edit.model.entity;

import com.alnolia.xijing.app.AppConstants;

import java.util.List;

public class BubbleData {
    public int code;
    public String message;
    public Bubbles data;

    public class Bubbles {
        public int total;
        public int current_page;
        public int per_page;
        public int has_next_page;
        public List<BubbleEntity> items;

        public void updateBubblesState() {
            // Each bubble's state is recomputed from disk; a page with no items list is left as
            // is.
            if (items != null) {
                for (BubbleEntity bubble : items) {
                    bubble.updateState(AppConstants.StoragePaths.bubbleDir);
                }
            }
        }
    }
}
