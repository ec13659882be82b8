/*
 * Shows one movable sticker whose StickerItem draws the image and holds the hit rectangles for the
 * image, border and three handles. onTouchEvent works as a mode machine. ACTION_DOWN picks a mode
 * from the area hit, ACTION_MOVE drags or scales and rotates by the step since the last point, and
 * ACTION_UP commits a delete, a mirror or a selection. Selection is the View's selected state,
 * copied into drawer.selected and reported to SelectionListener. The view starts selected, and
 * setCanSelected(false) turns off all touch handling.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自定义的贴纸View
 * 支持平移，缩放，旋转
 */

public class StickerView extends View{
    public static final int DEFAULT_WIDTH = 300;
    public static final int DEFAULT_HEIGHT = 300;
    /**
     * drawer is null until setBitImage() and again after a delete. Touches are ignored while
     * it is null.
     */
    private StickerItem drawer;

    private float downX;
    private float downY;

    private Paint borderPaint = new Paint();
    private Paint selectPaint = new Paint();

    private static int MODE_NONE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_DELETE = 2;
    private static int MODE_ROTATE = 3;
    private static int MODE_EDIT = 4;
    private static int MODE_SELECT = 5;
    /**
     * Holds one MODE_ value for the current gesture and returns to MODE_NONE on every up or
     * cancel.
     */
    private int mode;
    private Context context;
    private DeleteListener deleteListener;
    private boolean canSelect = true;

    private SelectionListener selectedListener;

    public interface DeleteListener {
        void onDelete(View view);
    }

    public void setOnDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    public interface SelectionListener {
        public void onSelectionChanged(View view, boolean selected);
    }

    public void setOnSelectedListener(SelectionListener listener){
        selectedListener = listener;
    }

    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setCanSelected(boolean canSelected){
        this.canSelect = canSelected;
    }

    private void init(Context context) {
        this.context = context;
        mode = MODE_NONE;

        borderPaint.setColor(Color.RED);
        borderPaint.setAlpha(100);

        // A new sticker starts selected, so drags and handles work without a first selecting tap.
        setSelected(true);
    }

    public void setBitImage(Bitmap bitmap) {
        // The StickerItem is made once and reused for later bitmaps. After a delete, the next call
        // makes a new one.
        if(drawer == null) {
            drawer = new StickerItem(getContext());
        }
        drawer.setBitmap(bitmap, this);
        invalidate();
    }

    public void replaceBitmap(Bitmap bitmap) {
        // Ignored while the view is unselected or no sticker exists.
        if(!isSelected())
            return;
        if(drawer != null) {
            drawer.updateBitmap(bitmap);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(drawer != null) {
            drawer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(drawer != null) {
            // Lets the item recompute its layout for the new view size.
            drawer.refresh(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts from the View's own result, which each branch below may override. It is returned
        // as is when touches are off or no sticker exists.
        boolean result = super.onTouchEvent(event);

        if(!canSelect || drawer == null)
            return result;

        int action = event.getAction();

        float x = event.getX();
        float y = event.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!isSelected()) {
                    // An unselected sticker only arms MODE_SELECT on a press inside its border;
                    // the selection itself happens on ACTION_UP.
                    if (mode == MODE_NONE && drawer.borderRect.contains(x, y)) {
                        mode = MODE_SELECT;
                        result = true;
                    }

                    break;
                }
                // Handles are tested before imageRect, so a handle over the image wins. Delete and
                // mirror take effect on ACTION_UP wherever the finger lifts.
                if (drawer.deleteHandleBounds.contains(x, y)) {
                    mode = MODE_DELETE;
                    result = true;
                    break;
                } else if (drawer.scaleHandleBounds.contains(x, y)) {
                    drawer.selected = true;
                    mode = MODE_ROTATE;
                    downX = x;
                    downY = y;
                    result = true;
                    break;
                } else if (drawer.reverseHandleBounds.contains(x, y)) {
                    mode = MODE_EDIT;
                    result = true;
                    break;
                } else if (drawer.imageRect.contains(x, y)) {
                    drawer.selected = true;
                    mode = MODE_DRAG;
                    downX = x;
                    downY = y;
                    result = true;
                    break;
                } else if (!drawer.borderRect.contains(x, y)){
                    mode = MODE_NONE;
                    if (drawer != null) {
                        drawer.selected = false;
                        setSelected(false);
                        invalidate();
                        if(selectedListener != null) {
                            selectedListener.onSelectionChanged(this, false);
                        }
                    }
                    result = false;
                    break;
                } else {
                    break;
                }
            case MotionEvent.ACTION_UP:
                if(isSelected()) {
                    if (drawer != null && mode == MODE_DELETE) {
                        if (deleteListener != null) {
                            // The listener runs before drawer is cleared. Afterward the view draws
                            // nothing and ignores touches.
                            deleteListener.onDelete(this);
                        }
                        drawer = null;
                        mode = MODE_NONE;
                        invalidate();
                        result = true;
                    }
                    if (drawer != null && mode == MODE_EDIT) {
                        drawer.toggleMirror();
                        mode = MODE_NONE;
                        invalidate();
                        result = true;
                    }
                } else {
                    if (drawer != null && mode == MODE_SELECT) {
                        drawer.selected = true;
                        setSelected(true);
                        invalidate();
                        if(selectedListener != null) {
                            selectedListener.onSelectionChanged(this, true);
                        }
                        result = true;
                    }
                }
                // Resetting on every ACTION_UP keeps the next unselected press able to pass its
                // MODE_NONE check.
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if(isSelected()) {
                    result = true;
                    if (mode == MODE_DRAG) {
                        // downX and downY move with each event, so translate() gets the step since
                        // the last move. A down at (100,100) then moves to (110,105) and (115,105)
                        // give (10,5), then (5,0).
                        float dx = x - downX;
                        float dy = y - downY;
                        if (drawer != null) {
                            drawer.translate(dx, dy);
                            invalidate();
                        }
                        downX = x;
                        downY = y;
                    } else if (mode == MODE_ROTATE) {
                        float dx = x - downX;
                        float dy = y - downY;
                        if (drawer != null) {
                            // Gets the previous point and the step from it, updated the same way
                            // as dragging.
                            drawer.scaleAndRotate(downX, downY, dx, dy);
                            invalidate();
                        }
                        downX = x;
                        downY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops any pending delete, mirror or selection.
                mode = MODE_NONE;
                result = false;
                break;
        }
        return result;
    }

    public Bitmap captureBitmap() {
        // The Bitmap is built while the drawing cache exists, before the cache is turned off
        // again.
        setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return bitmap;
    }

    public void deselect() {
        if(drawer != null) {
            // Only the item's flag is cleared. The View stays selected, so touches still act as
            // selected until reset() runs.
            drawer.selected = false;
            invalidate();
        }
    }

    public void reset() {
        deselect();
        setSelected(false);
        mode = MODE_NONE;
    }
}
