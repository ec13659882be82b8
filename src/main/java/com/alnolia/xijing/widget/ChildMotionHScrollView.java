/*
 * A horizontal scroll view that declines to intercept touches starting inside any registered view,
 * so those views and their own parents get the gesture instead. Registrations live in a list that
 * is checked against the touch's screen position on each intercept call and emptied when the view
 * leaves the window.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * des: ScrollView 的子 View或 子View的子View 也能响应左右滑
 */
public class ChildMotionHScrollView extends HorizontalScrollView {

    private List<View> childViews = new ArrayList<View>();
    private OnScrollChangedListener scrollListener;

    public ChildMotionHScrollView(Context context) {
        super(context);
    }

    public ChildMotionHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildMotionHScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 注册子view, 注册后,触摸这些view时,它们及其父view的左右滑动将被接管
     */
    public void registerChild(View child) {
        // Duplicates are ignored, so a single unregisterChild call removes a view.
        if (!childViews.contains(child)) {
            childViews.add(child);
        }
    }

    public void unregisterChild(View child) {
        if (childViews.contains(child)) {
            childViews.remove(child);
        }
    }

    private void clearChildren() {
        childViews.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registrations do not survive detachment; views must be registered again after the scroll
        // view is reattached.
        clearChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float eventRawX = ev.getRawX();
        float eventRawY = ev.getRawY();

        // The raw touch point and getLocationOnScreen are both in screen coordinates, so they
        // compare directly; the bounds test is strict, so a touch exactly on an edge does not
        // count as inside.
        for (int i = childViews.size() - 1; i >= 0; i--) {
            View childView = childViews.get(i);
            if (childView != null) {
                int[] location = new int[2];
                childView.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = left + childView.getWidth();
                int bottom = top + childView.getHeight();
                if (eventRawX > left && eventRawX < right &&
                        eventRawY > top && eventRawY < bottom) {
                    return false;
                }
            }
        }

        // No registered view was hit, so the normal horizontal scroll interception applies.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Forwards each scroll change after the base class has handled it.
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    public void setOnScrollViewChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public interface OnScrollChangedListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
}
