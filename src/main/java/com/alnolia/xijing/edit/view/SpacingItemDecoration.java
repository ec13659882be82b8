/*
 * Adds a fixed vertical gap around RecyclerView items: every item gets it below, and items at
 * layout positions 0 through 6 also get it above.
 */
package com.alnolia.xijing.edit.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = spacing;
        if (parent.getChildLayoutPosition(view) < 7) {
            outRect.top = spacing;
        }
    }
}
