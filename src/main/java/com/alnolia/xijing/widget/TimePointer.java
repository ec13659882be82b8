/*
 * Paints a filled rounded rectangle over the whole view, white by default. setCorner and setColor
 * store the new radius or fill and invalidate, so the next onDraw repaints with them.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 时间指针：进度条上的播放位置，一个填满自身的圆角矩形
 */
public class TimePointer extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private int corner;

    public TimePointer(Context context) {
        this(context, null);
    }

    public TimePointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    public void setCorner(int corner) {
        this.corner = corner;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is rebuilt from the current size on every draw, so it follows any resize.
        // A corner of 0 gives square corners.
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, corner, corner, paint);
    }
}
