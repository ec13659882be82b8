/*
 * Gives every item fixed left and right offsets and adds a top offset only to the items at layout
 * positions 0 to 4. Any offset not set here stays at zero because the super call clears outRect
 * first.
 */
package com.alnolia.xijing.edit.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BubbleItemDecoration extends RecyclerView.ItemDecoration {

    private int leftSpace;
    private int topSpace;
    private int rightSpace;

    public BubbleItemDecoration(int leftSpace, int topSpace, int rightSpace) {
        this.leftSpace = leftSpace;
        this.topSpace = topSpace;
        this.rightSpace = rightSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // A view with no layout position gets -1 here, which is below 5, so it also receives the
        // top offset.
        int position = parent.getChildLayoutPosition(view);
        outRect.left = leftSpace;
        outRect.right = rightSpace;
        if (position < 5) {
            outRect.top = topSpace;
        }
    }
}
