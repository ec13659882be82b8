/*
 * Draws a round colour swatch: a filled disc of centerRadius at the view's centre, plus a thin
 * ring of selectedBorderWidth at outsideRadius when the view is selected. The ring is made by
 * drawing a full disc in selectedColor and punching out its inside with a CLEAR paint. That relies
 * on the hardware layer set in initPaints, which keeps the clearing to this view's own pixels.
 * Sizes and colours come from XML attributes or defaults and can be changed later through the
 * setters.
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
import android.view.View;

import com.alnolia.common.util.DensityUtil;
import com.alnolia.xijing.R;

/**
 * Description: 特定样式的色块视图
 */

public class ColorView extends View {

    private Paint fillPaint;
    private Paint selectedPaint;
    private Paint clearPaint;
    private RectF arcRect;

    private int outsideRadius;
    private int centerRadius;
    private int selectedBorderWidth;
    private int fillColor;
    private int selectedColor;

    public ColorView(Context context) {
        super(context);
        // The code-only constructor uses the same defaults as readAttributes but does not run its
        // centre radius check.
        outsideRadius = DensityUtil.dp2px(20.5f);
        centerRadius = DensityUtil.dp2px(17.5f);
        selectedBorderWidth = DensityUtil.dp2px(0.5f);
        fillColor = Color.WHITE;
        selectedColor = 0xFFF16384;
        initPaints();
    }

    public ColorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public ColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        outsideRadius = DensityUtil.dp2px(20.5f);
        centerRadius = DensityUtil.dp2px(17.5f);
        selectedBorderWidth = DensityUtil.dp2px(0.5f);
        fillColor = Color.WHITE;
        selectedColor = 0xFFF16384;

        // Each attribute falls back to the default set just above when it is absent from the XML.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorView);
        outsideRadius = attributes.getDimensionPixelSize(R.styleable.ColorView_outsideRadius, outsideRadius);
        centerRadius = attributes.getDimensionPixelSize(R.styleable.ColorView_centerRadius, centerRadius);
        selectedBorderWidth = attributes.getDimensionPixelSize(R.styleable.ColorView_selectedBorderWidth,
                selectedBorderWidth);
        fillColor = attributes.getColor(R.styleable.ColorView_fillColor, fillColor);
        selectedColor = attributes.getColor(R.styleable.ColorView_selectedColor, selectedColor);
        // Keeps the centre disc inside the ring with a 5.5 dp gap: an outside radius of 40 px, a 1
        // px border and a 40 px centre meet the test (40 >= 39), so the centre becomes 39 px minus
        // the gap in pixels.
        if (outsideRadius > 0 && centerRadius >= outsideRadius - selectedBorderWidth) {
            centerRadius = outsideRadius - selectedBorderWidth - DensityUtil.dp2px(5.5f);
        }
        attributes.recycle();
    }

    private void initPaints() {
        // The CLEAR mode below makes a transparent hole only within an offscreen layer, which this
        // hardware layer provides.
        setLayerType(LAYER_TYPE_HARDWARE, null);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        selectedPaint.setColor(selectedColor);
        clearPaint.setColor(Color.TRANSPARENT);
        fillPaint.setColor(fillColor);
        // Its bounds are replaced before each draw, so the starting size here has no effect.
        arcRect = new RectF(0, 0, outsideRadius, outsideRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // The fallback is taken when the size is below the diameter. With outsideRadius 40px, a
        // width of 30 or 60 becomes 80.
        measuredWidth = measuredWidth < outsideRadius * 2 ? outsideRadius * 2 : measuredWidth;
        measuredHeight = measuredHeight < outsideRadius * 2 ? outsideRadius * 2 : measuredHeight;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order matters: the ring disc first, then the cleared hole inside it, then the
        // centre disc on top. With an outside radius of 40 and a 1 px border, a 40 px disc cleared
        // down to radius 39 leaves a 1 px ring.
        super.onDraw(canvas);
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();
        int cx = measuredWidth / 2;
        int cy = measuredHeight / 2;

        if (isSelected()) {
            arcRect.set(cx - outsideRadius, cy - outsideRadius, cx + outsideRadius, cy + outsideRadius);
            canvas.drawArc(arcRect, 0, 360, true, selectedPaint);

            int innerRadius = outsideRadius - selectedBorderWidth;
            arcRect.set(cx - innerRadius, cy - innerRadius, cx + innerRadius, cy + innerRadius);
            canvas.drawArc(arcRect, 0, 360, true, clearPaint);
        }
        arcRect.set(cx - centerRadius, cy - centerRadius, cx + centerRadius, cy + centerRadius);
        canvas.drawArc(arcRect, 0, 360, true, fillPaint);
    }

    /**
     * Radius and border changes redraw the view but do not request a layout, so the size check in
     * onMeasure sees them only at the next layout pass.
     */
    public void setOutsideRadius(int outsideRadius) {
        this.outsideRadius = outsideRadius;
        invalidate();
    }

    public void setCenterRadius(int centerRadius) {
        this.centerRadius = centerRadius;
        invalidate();
    }

    public void setSelectedBorderWidth(int selectedBorderWidth) {
        this.selectedBorderWidth = selectedBorderWidth;
        invalidate();
    }

    /**
     * The colour setters also update the matching paint, since the paints hold the colours
     * actually used in drawing.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        selectedPaint.setColor(selectedColor);
        invalidate();
    }

    public int getOutsideRadius() {
        return outsideRadius;
    }

    public int getCenterRadius() {
        return centerRadius;
    }

    public int getSelectedBorderWidth() {
        return selectedBorderWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getSelectedColor() {
        return selectedColor;
    }
}
