/*
 * Fills a rectangle with a mask color, spanning either the view's full width or a used span from
 * usedX over usedWidth, optionally inside a colored frame. The view draws on a hardware layer and
 * maskPaint uses SRC_IN. With a frame, the inner fill is therefore composited only over pixels the
 * frame rectangle already painted on that layer. Every setter that changes drawing calls
 * invalidate(). resetUsedWidth() is the one exception and needs a later redraw to show.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MaskView extends View {

    private int usedWidth;
    private int originalWidth;
    private int borderWidth;
    private boolean showBorder;
    private int usedX;
    private int height;
    private int borderColor = 0;
    private int maskColor = 0xb20092fe; // 70%
    private RectF rect = new RectF(0, 0, 0, 0);

    public final static int SHOW_FULL = 1;
    public final static int SHOW_USED = 2;
    private int showType = SHOW_FULL;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskView(Context context) {
        super(context);
        init();
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The offscreen layer makes SRC_IN compose against this view's own pixels rather than what
        // lies beneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        originalWidth = getWidth();
        height = getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps originalWidth and height equal to the laid-out size, which overwrites a value
        // given to setOriginalWidth() on the next size change.
        super.onSizeChanged(w, h, oldw, oldh);
        originalWidth = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Any showType other than the two constants draws nothing.
        switch (showType){
            case SHOW_FULL:
                drawFull(canvas);
                break;

            case SHOW_USED:
                drawUsed(canvas);
                break;
        }
    }

    public void setUsedX(int usedX) {
        this.usedX = usedX;
        invalidate();
    }

    private void drawFull(Canvas canvas){
        drawMask(canvas, 0, originalWidth);
    }

    private void drawUsed(Canvas canvas) {
        drawMask(canvas, usedX, usedWidth);
    }

    /**
     * The parameters shadow the fields. For example, usedX 40, usedWidth 100, height 60 and
     * borderWidth 4 give a frame from 40 to 140 by 0 to 60, then a fill from 44 to 136 by 4 to 56.
     */
    private void drawMask(Canvas canvas, int usedX, int usedWidth) {
        if (showBorder) {
            rect.set(usedX, 0, usedX + usedWidth, height);
            borderPaint.setColor(borderColor);
            canvas.drawRect(rect, borderPaint);
            rect.set(usedX+borderWidth, borderWidth, usedX - borderWidth + usedWidth, height - borderWidth);
            maskPaint.setColor(maskColor);
            canvas.drawRect(rect, maskPaint);
        } else {
            rect.set(usedX, 0, usedX + usedWidth, height);
            // borderPaint draws in the normal mode. maskPaint would draw nothing here, because
            // SRC_IN needs existing pixels and none are drawn yet.
            borderPaint.setColor(maskColor);
            canvas.drawRect(rect, borderPaint);
        }
    }

    public void setShowBorder(boolean showBorder){
        this.showBorder = showBorder;
        invalidate();
    }

    public void setBorderColor(int borderColor){
        this.borderColor = borderColor;
        invalidate();
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

    public void setBorderWidth(int borderWidth){
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setOriginalWidth(int originalWidth){
        this.originalWidth = originalWidth;
        // getLayoutParams() must be non-null, so the view needs a parent or params already set.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = originalWidth;
        setLayoutParams(params);
        invalidate();
    }

    public void setUsedWidth(int usedWidth) {
        this.usedWidth = usedWidth;
        invalidate();
    }

    public void setShowType(int showType) {
        this.showType = showType;
        invalidate();
    }

    public void resetUsedWidth(){
        this.usedWidth = originalWidth;
    }

    public int getOriginalWidth(){
        return originalWidth;
    }

    public int getUsedWidth(){
        return usedWidth;
    }
}
