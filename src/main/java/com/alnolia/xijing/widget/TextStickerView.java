/*
 * The subtitle's whole state is a centre point, a scale and a rotation, and onDraw places the
 * measured bubble and text around that centre using these three values. measureContent rebuilds
 * the text layout and content size whenever the text, typeface, bubble or view size changes. A
 * touch is first mapped by toLocal into the subtitle's unrotated frame, then hit-tested against
 * the rectangles from getBorder and handleAt. ACTION_DOWN picks a mode, ACTION_MOVE applies a drag
 * or a scale-and-rotate for that mode, and ACTION_UP turns the mode into a delete, edit or select
 * callback before clearing it.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnolia.xijing.R;

/**
 * 字幕贴纸View：气泡中的文字，支持平移、缩放、旋转、删除和点击编辑
 * Like StickerView, it fills its parent and draws the subtitle around a center point; touches
 * outside the subtitle are not taken, so stickers below still get them.
 */
public class TextStickerView extends View {

    public static final String DEFAULT_TEXT = "点击编辑";

    /**
     * Lower bound applied while dragging the scale handle; scale 1 draws the content at its
     * measured size.
     */
    private static final float MIN_SCALE = 0.3f;
    private static final int BORDER_PADDING = 25; //边框相对文字区域扩展的距离
    private static final int HANDLE_OFFSET = 30; //操作按钮区域的半边长

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_DELETE = 2;
    private static final int MODE_ROTATE = 3;
    private static final int MODE_SELECT = 5;
    /**
     * Chosen on ACTION_DOWN, read on ACTION_MOVE and ACTION_UP, and reset to MODE_NONE by UP,
     * CANCEL and reset.
     */
    private int mode = MODE_NONE;

    /**
     * Never null, because setText maps null to an empty string.
     */
    private String text = DEFAULT_TEXT;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built in the constructor through measureContent, so onDraw never sees it null.
     */
    private StaticLayout textLayout;
    private Drawable bubble;
    /** Size of the subtitle (bubble and text) before scaling. */
    private float contentWidth;
    private float contentHeight;

    /** Center of the subtitle in view pixels; negative until the view has a size. */
    private float centerX = -1;
    private float centerY = -1;
    private float scale = 1f;
    /**
     * Degrees, applied by canvas.rotate about the centre; positive values turn clockwise on
     * screen.
     */
    private float rotation = 0;

    /**
     * Gesture state captured on ACTION_DOWN. The scale-and-rotate drag is computed from these
     * start values rather than step by step, so small errors do not build up over many moves.
     */
    private float downX;
    private float downY;
    private float startScale;
    private float startRotation;
    private float startDistance;
    private float startAngle;
    private boolean moved;
    /**
     * A drag shorter than this many pixels still counts as a tap, so a slightly shaky tap opens
     * the editor.
     */
    private int touchSlop;

    private boolean canEdit = true;
    /**
     * With canSelect false, onTouchEvent returns only the base View result and the subtitle
     * ignores touches. With canEdit false, a tap on the selected subtitle is consumed but nothing
     * happens.
     */
    private boolean canSelect = true;

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap deleteIcon;
    private Bitmap scaleIcon;
    /**
     * Scratch rectangles refilled on every draw and every touch, so nothing is allocated per
     * frame.
     */
    private RectF borderRect = new RectF();
    private RectF handleRect = new RectF();

    private DeleteListener deleteListener;
    private SelectChangeListener selectChangeListener;
    private EditListener editListener;

    public interface DeleteListener {
        void onDelete(View view);
    }

    public interface SelectChangeListener {
        void onSelectionChanged(View view, boolean selected);
    }

    public interface EditListener {
        void onEdit(View view, String currentText);
    }

    public TextStickerView(Context context) {
        this(context, null);
    }

    public TextStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        // 18 sp converted to pixels for the display, so the padding in measureContent scales with
        // the screen density too.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4.0f);
        deleteIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.sticker_delete);
        scaleIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.sticker_scale_rotate);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A new subtitle starts selected, as a new StickerView does.
        setSelected(true);
        // Runs before the view has a size; getWidth is then 0, so the text is laid out on one line
        // until onSizeChanged measures again.
        measureContent();
    }

    public void setOnDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnSelectChangeListener(SelectChangeListener listener) {
        selectChangeListener = listener;
    }

    public void setOnEditListener(EditListener listener) {
        editListener = listener;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanSelected(boolean canSelected) {
        this.canSelect = canSelected;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        measureContent();
    }

    public void setTextColor(int color) {
        // Colour does not change the size, so a redraw is enough and no re-measure is needed.
        textPaint.setColor(color);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        measureContent();
    }

    /**
     * A bubble from the app's drawables.
     */
    public void setBubble(int drawableId) {
        // Changing the bubble changes the padding, so the content is measured again.
        bubble = getResources().getDrawable(drawableId);
        measureContent();
    }

    /**
     * A bubble image file (downloaded bubbles); null or an unreadable file removes the bubble.
     */
    public void setBubble(String filePath) {
        // BitmapFactory.decodeFile returns null for an unreadable file, which leaves the subtitle
        // with no bubble.
        Bitmap bitmap = filePath == null ? null : BitmapFactory.decodeFile(filePath);
        bubble = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        measureContent();
    }

    private void measureContent() {
        // Once the view has a size, text is wrapped at three quarters of its width. For example,
        // an 800 px view gives a 600 px limit, so text wanting 900 px is laid out 600 px wide.
        // Math.max keeps the width at least 1 when the text is empty.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
        int maxWidth = getWidth() > 0 ? getWidth() * 3 / 4 : width;
        textLayout = new StaticLayout(text, textPaint, Math.max(1, Math.min(width, maxWidth)),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // Inside a bubble the text keeps clear of the bubble's edges and tail.
        float padding = textPaint.getTextSize() * (bubble != null ? 1.2f : 0.3f);
        // With a 48 px text size, the padding is 57.6 px with a bubble and 14.4 px without; a 600
        // px layout inside a bubble then gives a content width of 715.2.
        contentWidth = textLayout.getWidth() + 2 * padding;
        contentHeight = textLayout.getHeight() + 2 * padding;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre is set only on the first sizing, so later size changes keep the subtitle
        // where the user moved it.
        if (centerX < 0) {
            centerX = w / 2f;
            centerY = h / 2f;
        }
        // The wrap width depends on the view width, so the content is measured again here.
        measureContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(rotation);
        // Only the content sits inside this inner save with the scale. The border and handles are
        // drawn after the restore, so they rotate with the subtitle but keep a fixed size;
        // getBorder applies the scale to the border by hand instead.
        canvas.save();
        canvas.scale(scale, scale);
        if (bubble != null) {
            bubble.setBounds((int) (-contentWidth / 2), (int) (-contentHeight / 2),
                    (int) (contentWidth / 2), (int) (contentHeight / 2));
            bubble.draw(canvas);
        }
        // Shifts the layout's top-left so the text is centred on the origin, inside the bubble's
        // padding.
        canvas.translate(-textLayout.getWidth() / 2f, -textLayout.getHeight() / 2f);
        textLayout.draw(canvas);
        canvas.restore();
        if (isSelected()) {
            getBorder(borderRect);
            canvas.drawRoundRect(borderRect, 10, 10, borderPaint);
            handleAt(borderRect.left, borderRect.top);
            // A null source rectangle draws the whole icon stretched into the handle square.
            canvas.drawBitmap(deleteIcon, null, handleRect, null);
            handleAt(borderRect.right, borderRect.bottom);
            canvas.drawBitmap(scaleIcon, null, handleRect, null);
        }
        canvas.restore();
    }

    /** The border around the scaled subtitle, centered on 0,0 (the unrotated frame). */
    private void getBorder(RectF out) {
        // With a content width of 200 and a scale of 1.5, halfW is 150 + 25 = 175, giving a border
        // 350 px wide.
        float halfW = contentWidth * scale / 2 + BORDER_PADDING;
        float halfH = contentHeight * scale / 2 + BORDER_PADDING;
        out.set(-halfW, -halfH, halfW, halfH);
    }

    private void handleAt(float x, float y) {
        // A square 60 px on a side, centred on a border corner, so it reaches outside the border.
        handleRect.set(x - HANDLE_OFFSET, y - HANDLE_OFFSET, x + HANDLE_OFFSET, y + HANDLE_OFFSET);
    }

    /** Maps a view point into the unrotated frame centered on the subtitle. */
    private float[] toLocal(float x, float y) {
        // Rotates by minus the rotation to undo the drawing transform. At rotation 90, a point 10
        // px below the centre maps to local (10, 0), which is where onDraw's rotated frame puts
        // it.
        double rad = Math.toRadians(-rotation);
        float dx = x - centerX;
        float dy = y - centerY;
        return new float[]{(float) (dx * Math.cos(rad) - dy * Math.sin(rad)),
                (float) (dx * Math.sin(rad) + dy * Math.cos(rad))};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base View handling always runs first, and its result is returned whenever this code
        // does not handle the event itself.
        boolean result = super.onTouchEvent(event);
        if (!canSelect) {
            return result;
        }
        float x = event.getX();
        float y = event.getY();
        float[] local = toLocal(x, y);
        // Refreshed so hit tests use the current scale.
        getBorder(borderRect);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // Unselected: a touch inside the border only marks MODE_SELECT, and one outside
                // returns the base result so views underneath can still receive it.
                if (!isSelected()) {
                    // Selection happens on ACTION_UP, as in StickerView.
                    if (borderRect.contains(local[0], local[1])) {
                        mode = MODE_SELECT;
                        return true;
                    }
                    return result;
                }
                // The delete handle is checked first, then the scale handle, then the body, so a
                // handle wins where it overlaps the border corner.
                handleAt(borderRect.left, borderRect.top);
                if (handleRect.contains(local[0], local[1])) {
                    mode = MODE_DELETE;
                    return true;
                }
                handleAt(borderRect.right, borderRect.bottom);
                if (handleRect.contains(local[0], local[1])) {
                    mode = MODE_ROTATE;
                    startScale = scale;
                    startRotation = rotation;
                    // Both values are measured in view coordinates from the centre, so the current
                    // rotation does not affect them.
                    startDistance = (float) Math.hypot(x - centerX, y - centerY);
                    startAngle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                    return true;
                }
                if (borderRect.contains(local[0], local[1])) {
                    mode = MODE_DRAG;
                    downX = x;
                    downY = y;
                    return true;
                }
                // A touch outside deselects and is passed on.
                mode = MODE_NONE;
                setSelected(false);
                invalidate();
                if (selectChangeListener != null) {
                    selectChangeListener.onSelectionChanged(this, false);
                }
                // Returning false on ACTION_DOWN means this view gets no further events of this
                // gesture.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // No movement is applied until the finger first leaves the slop circle; after
                    // that, every move is applied.
                    if (!moved && Math.hypot(x - downX, y - downY) < touchSlop) {
                        return true;
                    }
                    moved = true;
                    centerX += x - downX;
                    centerY += y - downY;
                    downX = x;
                    downY = y;
                    invalidate();
                } else if (mode == MODE_ROTATE && startDistance > 0) {
                    float distance = (float) Math.hypot(x - centerX, y - centerY);
                    // If startDistance is 100 and startScale is 1, dragging to 150 gives a scale
                    // of 1.5, while dragging to 20 gives 0.2, which is clamped to 0.3.
                    scale = Math.max(MIN_SCALE, startScale * distance / startDistance);
                    float angle = (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
                    // atan2 in y-down coordinates grows clockwise, matching canvas.rotate, so
                    // dragging from directly right of the centre to directly below adds 90. When
                    // atan2 crosses ±180 the value jumps by 360, which looks the same on screen.
                    rotation = startRotation + angle - startAngle;
                    invalidate();
                }
                return mode != MODE_NONE;
            case MotionEvent.ACTION_UP:
                int upMode = mode;
                // Cleared before any listener is called, so even a callback that removes the view
                // leaves no mode behind.
                mode = MODE_NONE;
                // Delete depends only on where the press began; releasing anywhere still deletes.
                if (upMode == MODE_DELETE) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(this);
                    }
                    return true;
                }
                // A tap is a drag whose movement never passed the touch slop.
                if (upMode == MODE_DRAG && !moved && canEdit) {
                    // A tap on the selected subtitle edits its text.
                    if (editListener != null) {
                        editListener.onEdit(this, text);
                    }
                    return true;
                }
                if (upMode == MODE_SELECT) {
                    setSelected(true);
                    invalidate();
                    if (selectChangeListener != null) {
                        selectChangeListener.onSelectionChanged(this, true);
                    }
                    return true;
                }
                // A finished scale-and-rotate, or a drag that moved, is consumed without any
                // callback.
                return upMode != MODE_NONE;
            case MotionEvent.ACTION_CANCEL:
                // The gesture is dropped without calling any listener.
                mode = MODE_NONE;
                return false;
        }
        return result;
    }

    public Bitmap captureBitmap() {
        setDrawingCacheEnabled(true);
        // Captures the whole view area, including the empty space around the subtitle and, while
        // it is selected, the border and handles.
        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Clears the selection without telling the listener.
     */
    public void reset() {
        // Exits any gesture that was in progress and hides the border and handles.
        setSelected(false);
        mode = MODE_NONE;
        invalidate();
    }
}
