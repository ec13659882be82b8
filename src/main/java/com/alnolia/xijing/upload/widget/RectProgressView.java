/*
 * Draws a rounded-rectangle outline whose stroked part grows with a progress fraction. On the
 * first layout, buildPath traces the outline once: it starts at the middle of the left edge and
 * runs up and clockwise through four corner arcs back to the start. It then stores the outline's
 * total length from a PathMeasure. Each onDraw copies the first length × progress of that outline
 * into a reused path and strokes it. setProgress only stores the fraction and asks for a redraw,
 * and onDraw depends on buildPath having already run from onLayout.
 */
package com.alnolia.xijing.upload.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.common.util.DensityUtil;

/**
 * <p/>
 * 方形进度进度条
 * <p/>
 */

public class RectProgressView extends View {

    /**
     * 画笔
     */
    private Paint paint;

    /**
     * Both values are in pixels, converted from dp. The stroke width also sets the inset of half a
     * stroke applied to every path coordinate.
     */
    private float strokeWidth = DensityUtil.dp2px(1f);
    private float cornerRadius = DensityUtil.dp2px(2f);

    /**
     * A fraction of the outline, where 0 draws nothing and 1 draws the whole border.
     * UploadProgressView passes a percentage divided by 100.
     */
    private float progress;

    /**
     * Total outline length set by buildPath, used to turn the progress fraction into a distance
     * along the path.
     */
    private float length;

    /**
     * Reused on every draw to hold only the visible segment. buildPath draws into its own local
     * path instead.
     */
    private Path path;
    private PathMeasure pathMeasure;

    public RectProgressView(Context context) {
        this(context, null);
    }

    public RectProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#f16384"));

        path = new Path();
    }

    private void buildPath() {
        // Subtracting a full stroke and offsetting every point by half a stroke keeps the line
        // inside the view. For a 100 px wide view with a 3 px stroke, width is 97, so the left
        // edge sits at x = 1.5 and the right edge at 98.5.
        float width = getWidth() - strokeWidth;
        float height = getHeight() - strokeWidth;

        pathMeasure = new PathMeasure();
        Path path = new Path();
        // Starting at the middle of the left edge makes progress fill up the left side, across the
        // top, down the right and along the bottom, then back to this point.
        path.moveTo(strokeWidth / 2, height / 2 + strokeWidth / 2);

        // line segment a
        path.lineTo(strokeWidth / 2, strokeWidth / 2 + cornerRadius);
        // arc 1
        path.arcTo(new RectF(strokeWidth / 2, strokeWidth / 2, strokeWidth / 2 + cornerRadius * 2, strokeWidth / 2 + cornerRadius * 2), 180, 90);

        // line segment b
        path.lineTo(strokeWidth / 2 + width - cornerRadius, strokeWidth / 2);
        // arc 2
        path.arcTo(new RectF(strokeWidth / 2 + width - cornerRadius * 2, strokeWidth / 2, strokeWidth / 2 + width, strokeWidth / 2 + cornerRadius * 2), 270, 90);

        // line segment c
        path.lineTo(strokeWidth / 2 + width, strokeWidth / 2 + height - cornerRadius);
        // arc 3
        path.arcTo(new RectF(strokeWidth / 2 + width - cornerRadius * 2, strokeWidth / 2 + height - cornerRadius * 2, width + strokeWidth / 2, strokeWidth / 2 + height), 0, 90);

        // line segment d
        path.lineTo(strokeWidth / 2 + cornerRadius, strokeWidth / 2 + height);
        // arc 4
        path.arcTo(new RectF(strokeWidth / 2, strokeWidth / 2 + height - cornerRadius * 2, strokeWidth / 2 + cornerRadius * 2, strokeWidth / 2 + height), 90, 90);

        // line segment a
        path.lineTo(strokeWidth / 2, height / 2 + strokeWidth / 2);

        // forceClosed is false because the final lineTo already returns to the start, so the
        // measured length covers the full border.
        pathMeasure.setPath(path, false);
        length = pathMeasure.getLength();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The outline is built only on the first layout. A later size change keeps the first path
        // and length.
        if (pathMeasure == null) {
            buildPath();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Gives the path an operation before the segment is appended. Older Android releases may
        // not show a getSegment result on a hardware-accelerated canvas otherwise.
        path.lineTo(0, 0);
        // For example, with a length of 400 and progress 0.25, the first 100 px of outline are
        // drawn, measured from the left-edge midpoint.
        float stop = length * progress;
        // startWithMoveTo true begins the segment with a move, so it is not joined to the point
        // already in the path.
        pathMeasure.getSegment(0, stop, path, true);
        canvas.drawPath(path, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate lets progress be pushed from a non-UI thread.
        postInvalidate();
    }

}
