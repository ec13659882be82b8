/*
 * Draws a horizontal range selector: a rounded bar in the border colour, a translucent centre
 * window inset by the four border widths, and a small grip in each side border. Dragging a side
 * border moves that edge of the view itself by calling layout, clamped to the optional setRange
 * bounds and to a minimum width of the two side borders, then reports the new bounds to an
 * OnScaleListener. updateRects keeps contentWidth, contentHeight and the two hit rectangles in
 * step with the size, and onDraw draws nothing until both content sizes are positive.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.xijing.R;

public class TimeSpanView extends View {
    private static final String TAG = "TimeSpanView";

    private int borderColor = 0xff20a0ff;
    private int centerColor = 0xb20092fe;
    private int handleColor = Color.WHITE;
    private int borderWidthTop = DensityUtil.dp2px(2.0f); //中间区域上方边框的宽度
    private int borderWidthLeft = DensityUtil.dp2px(12.0f); //中间区域左侧边框（左手柄）的宽度
    private int borderWidthRight = DensityUtil.dp2px(12.0f);
    private int borderWidthBottom = DensityUtil.dp2px(2.0f); //中间区域下方边框的宽度
    private int handleWidth = DensityUtil.dp2px(2.0f);
    private int handleHeight = DensityUtil.dp2px(16.0f);
    private int outsideCorner = DensityUtil.dp2px(3.0f); //外边框的圆角
    private int handleCorner = DensityUtil.dp2px(2.0f);
    private int contentWidth;
    private int contentHeight;

    private int minBound = -1; //左边可以拖动到的最小left值，小于0表示不限制
    private int maxBound = -1; //右边可以拖动到的最大right值，小于0表示不限制

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every drawing step in onDraw, so drawing allocates no rectangles.
     */
    private RectF tempRect;
    /**
     * Left border widened by a margin from updateRects, so the touch area can be larger than the
     * drawn border.
     */
    private RectF leftHandleRect; //左侧手柄区域的rect
    private RectF rightHandleRect; //右侧手柄区域的rect
    /**
     * Raw screen X of the previous event while dragging, 0 otherwise. Screen coordinates are used
     * because the view moves under the finger during a drag, which would shift getX.
     */
    private float touchStartX;
    private float touchStartY;
    private boolean draggingLeft;
    private boolean draggingRight;

    private OnScaleListener scaleListener;

    public TimeSpanView(Context context) {
        super(context);
        init();
    }

    public TimeSpanView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        init();
    }

    public TimeSpanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        init();
    }

    /**
     * Ignored when min > max, leaving the old bounds. A negative value turns off that side's
     * clamp, so setRange(-1, 500) clamps only the right edge; both are compared with layout
     * coordinates in the parent.
     */
    public void setRange(int min, int max) {
        if (min > max) {
            return;
        }
        minBound = min;
        maxBound = max;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Indices are positions in R.styleable.TimeSpanView and must follow that array's attribute
        // order; an absent attribute keeps the field's dp default. Runs before init in both
        // attribute constructors, so centerPaint picks up a loaded centerColor.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeSpanView);
        borderColor = typedArray.getColor(0, borderColor);
        centerColor = typedArray.getColor(5, centerColor);
        handleColor = typedArray.getColor(6, handleColor);

        borderWidthTop = typedArray.getDimensionPixelSize(4, borderWidthTop);
        borderWidthLeft = typedArray.getDimensionPixelSize(2, borderWidthLeft);
        borderWidthRight = typedArray.getDimensionPixelSize(3, borderWidthRight);
        borderWidthBottom = typedArray.getDimensionPixelSize(1, borderWidthBottom);

        handleWidth = typedArray.getDimensionPixelSize(9, handleWidth);
        handleHeight = typedArray.getDimensionPixelSize(8, handleHeight);

        outsideCorner = typedArray.getDimensionPixelSize(10, outsideCorner);
        handleCorner = typedArray.getDimensionPixelSize(7, handleCorner);
        typedArray.recycle();
    }

    private void init() {
        // The hardware layer gives the view its own offscreen buffer, so centerPaint's SRC_IN
        // composes only against what onDraw has already drawn in this view.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        tempRect = new RectF(0, 0, 0, 0);
        leftHandleRect = new RectF(0, 0, 0, 0);
        rightHandleRect = new RectF(0, 0, 0, 0);

        // SRC_IN scales the source by the destination alpha; over the fully opaque default bar,
        // the centre takes centerColor with its own alpha instead of blending on top of the border
        // colour.
        centerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        centerPaint.setColor(centerColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "onMeasure");

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Skips zero sizes from measure passes; updateRects applies its own stricter size check.
        if (width > 0 && height > 0) {
            updateRects(width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRects(w, h);
    }

    private void updateRects(int width, int height) {
        // Nothing changes unless the size leaves room for both side borders and for top plus
        // bottom. Example with both side borders 36 px: width 300 leaves 228 > 72, so margin 36,
        // left rect 0..72, right 228..300; width 100 leaves 28, margin 14, left 0..50, right
        // 50..100, so equal borders meet in the middle.
        if (width > borderWidthLeft + borderWidthRight && height > borderWidthTop + borderWidthBottom) {
            contentWidth = width;
            contentHeight = height;
            int margin = 0;
            int remainingWidth = contentWidth - borderWidthLeft - borderWidthRight;
            if (remainingWidth > borderWidthLeft + borderWidthRight) {
                margin = (borderWidthLeft + borderWidthRight) / 2;
            } else if (remainingWidth > 0) {
                margin = remainingWidth / 2;
            }
            leftHandleRect.set(0, 0, borderWidthLeft + margin, height);
            rightHandleRect.set(width - borderWidthRight - margin, 0, width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        //绘制外边框颜色的圆角矩形底色
        borderPaint.setColor(borderColor);
        // The whole view is filled with the border colour first; the centre rect then overwrites
        // its inner part, so the visible border is what the inset leaves.
        tempRect.set(0, 0, contentWidth, contentHeight);
        canvas.drawRoundRect(tempRect, outsideCorner, outsideCorner, borderPaint);
        //绘制中间选中区域
        tempRect.set(borderWidthLeft, borderWidthTop, contentWidth - borderWidthRight, contentHeight - borderWidthBottom);
        canvas.drawRect(tempRect, centerPaint);
        //绘制左边的手柄部分
        borderPaint.setColor(handleColor);
        // Grip centred in the left border and vertically in the view: border 36, grip 6 gives
        // offset 15, spanning 15..21. The right grip reuses this offset measured from the right
        // edge.
        float offset = (borderWidthLeft - handleWidth) / 2.0f;
        float topOffsetForHandle = (contentHeight - handleHeight) / 2.0f;
        tempRect.set(offset, topOffsetForHandle, offset + handleWidth, handleHeight + topOffsetForHandle);
        canvas.drawRoundRect(tempRect, handleCorner, handleCorner, borderPaint);
        //绘制右边的手柄部分
        tempRect.set(contentWidth - offset - handleWidth, topOffsetForHandle, contentWidth - offset, handleHeight + topOffsetForHandle);
        canvas.drawRoundRect(tempRect, handleCorner, handleCorner, borderPaint);
    }

    //判断触摸点（屏幕坐标）是否位于左侧或右侧手柄区域内
    public boolean isTouchingHandle(MotionEvent event) {
        // Works from screen coordinates, so the event may come from another view's touch handling;
        // comparisons are strict, so points exactly on an edge count as outside.
        float x = event.getRawX(); //在屏幕中的位置X
        float y = event.getRawY(); //在屏幕中的位置Y
        //view在屏幕中的位置
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        return (x > left && x < (left + leftHandleRect.width()) && y > top && y < (top + leftHandleRect.height()))
                || (x > (left + rightHandleRect.left) && x < (left + rightHandleRect.left + rightHandleRect.width()) && y >top && y < (top + rightHandleRect.height()));
    }

    //拖动左右手柄时改变view的位置和宽度
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts true, so ACTION_DOWN is always consumed, even outside the handles, and later MOVE
        // events keep arriving.
        boolean ret = true;
        float x = event.getX();
        float y = event.getY();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The flags are cleared on UP and CANCEL, so a down outside both rects leaves both
                // false and MOVE then defers to super.
                if (leftHandleRect.contains(x, y)) {
                    draggingLeft = true;
                    draggingRight = false;
                } else if (rightHandleRect.contains(x, y)) {
                    draggingRight = true;
                    draggingLeft = false;
                }
                if (draggingLeft || draggingRight) {
                    touchStartX = rawX;
                    touchStartY = rawY;
                } else {
                    touchStartX = 0;
                    touchStartY = 0;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (draggingLeft) {
                    int l = this.getLeft();
                    int t = this.getTop();
                    int r = this.getRight();
                    int b = this.getBottom();
                    float dx = rawX - touchStartX;
                    int tl = l + (int) dx;
                    // Example: left 100, right 400, dx -30 gives tl 70; with minBound 80, tl
                    // becomes 80 and the width 320.
                    tl = minBound >= 0 && tl < minBound ? minBound : tl;
                    int newWidth = r - tl;
                    contentHeight = b - t;
                    // When the width would not exceed the two side borders the edge stays put, yet
                    // touchStartX still advances below, so that part of the finger's movement is
                    // dropped.
                    if (newWidth > borderWidthLeft + borderWidthRight) {
                        contentWidth = newWidth;
                        // Moves the view directly within its parent; contentWidth was updated just
                        // before so onDraw uses the new width.
                        this.layout(tl, t, r, b);
                        this.invalidate();
                        if (scaleListener != null) {
                            // Called after the view has moved, with its new bounds.
                            scaleListener.onScale(OnScaleListener.MODE_LEFT, tl, t, r, b);
                        }
                    }
                } else if (draggingRight) {
                    int l = this.getLeft();
                    int r = this.getRight();
                    int t = this.getTop();
                    int b = this.getBottom();
                    float dx = rawX - touchStartX;
                    int tr = r + (int) dx;
                    // Example: right 400, dx 50 gives 450; with maxBound 420, tr becomes 420.
                    tr = maxBound >= 0 && tr > maxBound ? maxBound : tr;
                    int newWidth = tr - l;
                    contentHeight = b - t;
                    if (newWidth > borderWidthLeft + borderWidthRight) {
                        contentWidth = newWidth;
                        this.layout(l, t, tr, b);
                        this.invalidate();
                        if (scaleListener != null) {
                            scaleListener.onScale(OnScaleListener.MODE_RIGHT, l, t, tr, b);
                        }
                    }
                }
                // The start point advances on every move, so dx is the step since the last event,
                // not since the down.
                touchStartX = rawX;
                touchStartY = rawY;
                ret = draggingLeft || draggingRight || super.onTouchEvent(event);
                break;
            }
            // Falls through into default so super also handles up and cancel, and its result is
            // returned.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingLeft = false;
                draggingRight = false;
                touchStartX = 0;
                touchStartY = 0;
            default:
                ret = super.onTouchEvent(event);
                break;
        }
        return ret;
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * onDraw reads borderColor on every frame, so invalidating is enough.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public int getCenterColor() {
        return centerColor;
    }

    /**
     * centerPaint's colour is otherwise set only in init, so the paint must be updated here too.
     */
    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
        centerPaint.setColor(centerColor);
        invalidate();
    }

    public int getHandleColor() {
        return handleColor;
    }

    public void setHandleColor(int handleColor) {
        this.handleColor = handleColor;
        invalidate();
    }

    public int getBorderWidthTop() {
        return borderWidthTop;
    }

    public void setBorderWidthTop(int borderWidthTop) {
        this.borderWidthTop = borderWidthTop;
        invalidate();
    }

    public int getBorderWidthLeft() {
        return borderWidthLeft;
    }

    /**
     * onDraw reads the new width directly, but the hit rects from updateRects change only on the
     * next measure or size change.
     */
    public void setBorderWidthLeft(int borderWidthLeft) {
        this.borderWidthLeft = borderWidthLeft;
        invalidate();
    }

    public int getBorderWidthRight() {
        return borderWidthRight;
    }

    public void setBorderWidthRight(int borderWidthRight) {
        this.borderWidthRight = borderWidthRight;
        invalidate();
    }

    public int getBorderWidthBottom() {
        return borderWidthBottom;
    }

    public void setBorderWidthBottom(int borderWidthBottom) {
        this.borderWidthBottom = borderWidthBottom;
        invalidate();
    }

    public int getHandleWidth() {
        return handleWidth;
    }

    public void setHandleWidth(int handleWidth) {
        this.handleWidth = handleWidth;
        invalidate();
    }

    public int getHandleHeight() {
        return handleHeight;
    }

    public void setHandleHeight(int handleHeight) {
        this.handleHeight = handleHeight;
        invalidate();
    }

    public int getOutsideCorner() {
        return outsideCorner;
    }

    public void setOutsideCorner(int outsideCorner) {
        this.outsideCorner = outsideCorner;
        invalidate();
    }

    public int getHandleCorner() {
        return handleCorner;
    }

    public void setHandleCorner(int handleCorner) {
        this.handleCorner = handleCorner;
        invalidate();
    }

    public void setOnScaleListener(OnScaleListener scaleListener) {
        // Null removes the listener; onTouchEvent checks for null before each call.
        this.scaleListener = scaleListener;
    }

    public interface OnScaleListener {
        /**
         * Tells which edge moved; onScale's l, t, r, b are the view's new layout bounds in parent
         * coordinates.
         */
        int MODE_LEFT = 1; //左边scale
        int MODE_RIGHT = 2; //右边scale

        void onScale(int mode, int l, int t, int r, int b);
    }
}
