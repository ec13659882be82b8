/*
 * Draws grid lines around the items of a RecyclerView laid out by a GridLayoutManager and outlines
 * one selected item with a second drawable. getItemOffsets reserves a divider-sized gap on each
 * item's left and top. It adds a right gap in the last column and a bottom gap in the last row,
 * and onDraw paints into those gaps. For each attached child, getItemPosition compares its adapter
 * position with selectedPosition and picks a draw method: the selected item paints its own top and
 * left edges, while the items to its right, below and diagonally below-right paint the edges or
 * corner they share with it using the selected drawable. The span count is read from the layout
 * manager once and cached.
 */
package com.alnolia.yiplayer.episode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnolia.common.util.Logger;

public class EpisodeSwitchItemDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = "EpisodeSwitchItemDecoration";
    /**
     * Adapter position of the highlighted item; it starts at 0, so the first item is outlined
     * until setSelectedPosition is called.
     */
    private int selectedPosition;
    private Drawable dividerDrawable;
    private Drawable selectedDrawable;
    /**
     * Both drawables are drawn at the divider drawable's intrinsic size: vertical strips are
     * dividerWidth wide and horizontal strips dividerHeight tall.
     */
    private int dividerWidth;
    private int dividerHeight;
    /**
     * -1 means not read yet; getSpanCount2 fills it in from the GridLayoutManager.
     */
    private int spanCount = -1;

    public EpisodeSwitchItemDecoration(Context context, int dividerRes, int selectedDividerRes) {
        dividerDrawable = context.getResources().getDrawable(dividerRes);
        selectedDrawable = context.getResources().getDrawable(selectedDividerRes);
        // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable without an intrinsic
        // size, and that value would then be used as both the reserved gap and the strip
        // thickness.
        dividerWidth = dividerDrawable.getIntrinsicWidth();
        dividerHeight = dividerDrawable.getIntrinsicHeight();
    }

    /**
     * Only stores the position; the outline moves when the RecyclerView next draws, since this
     * method does not trigger a redraw itself.
     */
    public void setSelectedPosition(int i) {
        selectedPosition = i;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        // Loops up to the adapter's item count but indexes attached children; getChildAt returns
        // null past the last attached child, and those indices are skipped. Each child's role
        // comes from its adapter position, not from i.
        int count = parent.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child == null) {
                continue;
            }
            drawItem(canvas, parent, child);
        }
    }

    private void drawItem(Canvas canvas, RecyclerView parent, View child) {
        // Any item that does not touch the selected one is NONE and is drawn plain.
        ItemPosition position = getItemPosition(parent, child);
        switch (position) {
            case NONE:
                drawPlainItem(canvas, parent, child);
                break;

            case CURRENT:
                drawCurrentItem(canvas, parent, child);
                break;
            case RIGHT:
                drawRightItem(canvas, parent, child);
                break;
            case BOTTOM:
                drawBottomItem(canvas, parent, child);
                break;
            case RIGHT_BOTTOM:
                drawRightBottomItem(canvas, parent, child);
                break;
        }
    }

    /**
     * Draws the top divider across the top-left corner, then the left divider beneath it; right,
     * bottom and corner pieces are added only where no neighbour will draw them as its own top or
     * left. Example with 10 items in 4 columns: position 3 adds a right divider, position 6 a
     * bottom one, and position 9 right, bottom and the corner.
     */
    private void drawPlainItem(Canvas canvas, RecyclerView parent, View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = child.getLeft() - params.leftMargin - dividerWidth;
        int top = child.getTop() - params.topMargin - dividerHeight;
        int right = child.getRight() + params.rightMargin;
        int bottom = top + dividerHeight;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        // The left strip starts where the top strip ends, so the corner square is painted once.
        right = left + dividerWidth;
        top = bottom;
        bottom = child.getBottom() + params.bottomMargin;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        boolean isLastItem = isLastItem(parent, child);
        // The last item has no right neighbour even in a partial row, so it closes its own right
        // edge.
        if (isLastColumn(parent, child) || isLastItem) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isNoBottomItem(parent, child) || isLastItem) {
            left = child.getLeft() - params.leftMargin - dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            right = child.getRight() + params.rightMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        // No later item draws the square below and to the right of the last item, so it fills that
        // corner itself.
        if (isLastItem) {
            left = child.getRight() + params.rightMargin;
            right = left + dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }
    }

    /**
     * Same pieces as drawPlainItem, all with selectedDrawable; its right and bottom edges are
     * drawn here only when no item sits to the right or below, otherwise the RIGHT and BOTTOM
     * neighbours paint them.
     */
    private void drawCurrentItem(Canvas canvas, RecyclerView parent, View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = child.getLeft() - params.leftMargin - dividerWidth;
        int top = child.getTop() - params.topMargin - dividerHeight;
        int right = child.getRight() + params.rightMargin;
        int bottom = top + dividerHeight;
        selectedDrawable.setBounds(left, top, right, bottom);
        selectedDrawable.draw(canvas);

        right = left + dividerWidth;
        top = bottom;
        bottom = child.getBottom() + params.bottomMargin;
        selectedDrawable.setBounds(left, top, right, bottom);
        selectedDrawable.draw(canvas);

        if (isLastColumn(parent, child) || isLastItem(parent, child)) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;

            selectedDrawable.setBounds(left, top, right, bottom);
            selectedDrawable.draw(canvas);
        }

        if (isNoBottomItem(parent, child) || isLastItem(parent, child)) {
            left = child.getLeft() - params.leftMargin - dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            // Widened by dividerWidth to cover the bottom-right corner, so no separate corner
            // square is drawn for the last item here.
            right = child.getRight() + params.rightMargin + dividerWidth;
            bottom = top + dividerHeight;
            selectedDrawable.setBounds(left, top, right, bottom);
            selectedDrawable.draw(canvas);
        }


    }

    /**
     * Item just right of the selected one in the same row: its left divider is the selected item's
     * right border, so that strip uses selectedDrawable and the rest stays plain.
     */
    private void drawRightItem(Canvas canvas, RecyclerView parent, View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = child.getLeft() - params.leftMargin - dividerWidth;
        int top = child.getTop() - params.topMargin - dividerHeight;
        int right = child.getRight() + params.rightMargin;
        int bottom = top + dividerHeight;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        // top is reset to the top divider's top, so the selected strip runs through the top-left
        // corner and, drawn second, covers the plain divider there; that square is the selected
        // item's top-right corner.
        top = bottom - dividerHeight;
        right = left + dividerWidth;
        bottom = child.getBottom() + params.bottomMargin;
        selectedDrawable.setBounds(left, top, right, bottom);
        selectedDrawable.draw(canvas);

        boolean isLastItem = isLastItem(parent, child);
        if (isLastColumn(parent, child) || isLastItem) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;

            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isNoBottomItem(parent, child) || isLastItem) {
            // Starts at the item's own left edge, leaving the bottom-left corner square to the
            // selected item's widened bottom divider.
            left = child.getLeft() - params.leftMargin;
            top = child.getBottom() + params.bottomMargin;
            right = child.getRight() + params.rightMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isLastItem) {
            left = child.getRight() + params.rightMargin;
            right = left + dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }
    }


    /**
     * Item directly below the selected one: its top divider, including the top-left corner, is the
     * selected item's bottom border and uses selectedDrawable; the other pieces are plain.
     */
    private void drawBottomItem(Canvas canvas, RecyclerView parent, View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = child.getLeft() - params.leftMargin - dividerWidth;
        int top = child.getTop() - params.topMargin - dividerHeight;
        int right = child.getRight() + params.rightMargin;
        int bottom = top + dividerHeight;
        selectedDrawable.setBounds(left, top, right, bottom);
        selectedDrawable.draw(canvas);

        right = left + dividerWidth;
        top = bottom;
        bottom = child.getBottom() + params.bottomMargin;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        boolean isLastItem = isLastItem(parent, child);
        if (isLastColumn(parent, child) || isLastItem) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;

            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isNoBottomItem(parent, child) || isLastItem) {
            left = child.getLeft() - params.leftMargin - dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            right = child.getRight() + params.rightMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isLastItem) {
            left = child.getRight() + params.rightMargin;
            right = left + dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }
    }

    /**
     * Item diagonally below-right of the selected one: only the corner square at its top-left
     * touches the selected item, as that item's bottom-right corner, so just that square uses
     * selectedDrawable and the plain top and left dividers start beside it.
     */
    private void drawRightBottomItem(Canvas canvas, RecyclerView parent, View child) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        // corner square above and to the left of the item
        int right = child.getLeft() - params.leftMargin;
        int bottom = child.getTop() - params.topMargin;
        int left = right - dividerWidth;
        int top = bottom - dividerHeight;
        selectedDrawable.setBounds(left, top, right, bottom);
        selectedDrawable.draw(canvas);

        left = child.getLeft() - params.leftMargin;
        top = child.getTop() - params.topMargin - dividerHeight;
        right = child.getRight() + params.rightMargin;
        bottom = top + dividerHeight;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        // The left strip uses the item's left edge as its right side and sits below the top
        // divider, leaving the corner square untouched.
        right = left;
        left = right - dividerWidth;
        top = bottom;
        bottom = child.getBottom() + params.bottomMargin;
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);

        boolean isLastItem = isLastItem(parent, child);
        if (isLastColumn(parent, child) || isLastItem) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;

            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isNoBottomItem(parent, child) || isLastItem) {
            left = child.getLeft() - params.leftMargin - dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            right = child.getRight() + params.rightMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }

        if (isLastItem) {
            left = child.getRight() + params.rightMargin;
            right = left + dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            bottom = top + dividerHeight;
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(canvas);
        }
    }

    /**
     * Paints the same four pieces as the item methods with a drawable chosen per side; as in
     * drawRightItem the left strip starts at the top of the top divider, and as in drawCurrentItem
     * the bottom strip is widened over the bottom-right corner.
     */
    private void drawDividers(Canvas canvas, RecyclerView parent, View child,
                              Drawable leftDrawable, Drawable topDrawable,
                              Drawable rightDrawable, Drawable bottomDrawable) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = child.getLeft() - params.leftMargin - dividerWidth;
        int top = child.getTop() - params.topMargin - dividerHeight;
        int right = child.getRight() + params.rightMargin;
        int bottom = top + dividerHeight;
        //上面
        topDrawable.setBounds(left, top, right, bottom);
        topDrawable.draw(canvas);

        //左边
        top = bottom - dividerHeight;
        right = left + dividerWidth;
        bottom = child.getBottom() + params.bottomMargin;
        leftDrawable.setBounds(left, top, right, bottom);
        leftDrawable.draw(canvas);

        //右边
        if (isLastColumn(parent, child) || isLastItem(parent, child)) {
            left = child.getRight() + params.rightMargin;
            top = child.getTop() - params.topMargin - dividerHeight;
            right = left + dividerWidth;
            bottom = child.getBottom() + params.bottomMargin;

            rightDrawable.setBounds(left, top, right, bottom);
            rightDrawable.draw(canvas);
        }

        //下面
        if (isNoBottomItem(parent, child) || isLastItem(parent, child)) {
            left = child.getLeft() - params.leftMargin - dividerWidth;
            top = child.getBottom() + params.bottomMargin;
            right = child.getRight() + params.rightMargin + dividerWidth;
            bottom = top + dividerHeight;
            bottomDrawable.setBounds(left, top, right, bottom);
            bottomDrawable.draw(canvas);
        }
    }

    /**
     * With 4 columns and selection 5: 5 is CURRENT, 6 RIGHT, 9 BOTTOM, 10 RIGHT_BOTTOM. With
     * selection 7, position 8 is NONE, 11 is BOTTOM and 12 is NONE.
     */
    private ItemPosition getItemPosition(RecyclerView parent, View child) {
        ItemPosition itemPosition = ItemPosition.NONE;
        int adapterPosition = parent.getChildAdapterPosition(child);
        if (adapterPosition == selectedPosition) {
            itemPosition = ItemPosition.CURRENT;
        } else if (adapterPosition == selectedPosition + 1 && (selectedPosition + 1) % getSpanCount2(parent) != 0) {
            itemPosition = ItemPosition.RIGHT;
        } else if (adapterPosition - selectedPosition == getSpanCount2(parent)) {
            itemPosition = ItemPosition.BOTTOM;
        } else if (adapterPosition - selectedPosition == getSpanCount2(parent) + 1 && adapterPosition % getSpanCount2(parent) != 0) {
            itemPosition = ItemPosition.RIGHT_BOTTOM;
        }
        return itemPosition;
    }

    //添加分割线
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int bottom = 0;
        int right = 0;
        int left = dividerWidth;
        int top = dividerHeight;
        // 找边界，需要绘制右边和下边
        Logger.debug(TAG, "getItemOffsets begin");
        if (isLastColumn(parent, view)) {
            right = dividerWidth;
        }
        if (isLastRow(parent, view)) {
            bottom = dividerHeight;
        }
        Logger.debug(TAG, "getItemOffsets end");
        outRect.set(left, top, right, bottom);
    }

    private boolean isLastColumn(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child); // item position
        int childCount = parent.getAdapter().getItemCount();
        // With 4 columns this is true for positions 3, 7, 11 and so on; childCount is only logged.
        boolean isLastColumn = (position + 1) % getSpanCount2(parent) == 0;// 判断是否是最后一列
        Logger.debug(TAG, "position = " + position + " , childCount = " + childCount + " , isLastColumn = " + isLastColumn);
        return isLastColumn;
    }

    private boolean isLastItem(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child); // item position
        int childCount = parent.getAdapter().getItemCount();
        // Compared with the adapter count, so only the final adapter item qualifies, whether or
        // not its row is full.
        boolean isLastItem = (position + 1) == childCount;// 判断是否是最后一项
        Logger.debug(TAG, "position = " + position + " , childCount = " + childCount + " , isLastItem = " + isLastItem);
        return isLastItem;
    }

    /**
     * 判断是否是最后一排
     *
     * @param parent RecyclerView
     * @param child  view
     * @return true or false
     */
    private boolean isLastRow(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child); // item position
        int childCount = parent.getAdapter().getItemCount();
        int spanCount = getSpanCount2(parent);
        // count1 is the number of items before the last row. With 10 items and span 4, count1 is
        // 8, so positions 8 and 9 are the last row.
        int count1 = (childCount - 1) / spanCount * spanCount;
        // count2 is only logged.
        int count2 = childCount - childCount % spanCount - spanCount;
        // Equivalent to position >= count1.
        boolean isLastRow = (position + 1) > count1;// 判断是否是最后一行
        Logger.debug(TAG, "position = " + position + " , childCount = " + childCount + " , spanCount = " + spanCount + " , count1 = " + count1 + " , count2 = " + count2 + " isLastRow = " + isLastRow);
        return isLastRow;
    }

    /**
     * True when position + spanCount is at least the item count, i.e. no item sits directly below.
     * Example with 10 items in 4 columns: remainder 2, count1 8, count2 4; position 5 gives next
     * 6, 6 % 4 = 2 <= 2, so it has item 9 below, while position 6 gives 3 > 2 and position 7 fails
     * next < 8, so both are true.
     */
    private boolean isNoBottomItem(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child); // item position
        int childCount = parent.getAdapter().getItemCount();
        int spanCount = getSpanCount2(parent);
        int remainder = childCount % spanCount;
        int count1 = childCount - remainder;
        int count2 = childCount - remainder - spanCount;
        int next = position + 1;
        boolean isNoBottomItem = !(next < count1 && (next <= count2 || next >= count1 || next % spanCount <= remainder));
        Logger.debug(TAG, "position = " + position + " , childCount = " + childCount + " , spanCount = " + spanCount + " , count1 = " + count1 + " , count2 = " + count2 + " isNoBottomItem = " + isNoBottomItem);
        return isNoBottomItem;
    }

    /**
     * If the layout manager is not a GridLayoutManager, the field stays -1 and the lookup is
     * retried on the next call. Once set, a span count changed later on the layout manager is not
     * picked up.
     */
    private int getSpanCount2(RecyclerView parent) {
        if (spanCount == -1) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            }
        }
        return spanCount;
    }

    /**
     * Where an item sits relative to the selected one; NONE covers every item that does not touch
     * it.
     */
    private enum ItemPosition {
        NONE, CURRENT, RIGHT, BOTTOM, RIGHT_BOTTOM
    }
}
