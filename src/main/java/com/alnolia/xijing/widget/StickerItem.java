/*
 * Holds one sticker bitmap plus the geometry needed to draw, move, scale, rotate and mirror it
 * inside a host view. setBitmap must run first: it fits the bitmap into the view, builds the
 * drawing matrix, and derives the border and the three handle squares from the fitted image
 * rectangle. translate and scaleAndRotate then update the matrix and every rectangle together. The
 * accumulated rotation is kept separately: the handle rects stay unrotated and are turned only on
 * the canvas in draw, while the three Bounds copies hold their rotated positions.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;

import com.alnolia.xijing.R;

public class StickerItem {

    /**
     * Compared with imageRect width divided by initialWidth, so the limit is relative to the
     * fitted size from setBitmap, not to the bitmap's pixel size.
     */
    private static final float MIN_SCALE = 0.15f; //相对初始宽度的最小缩放比例
    private static final int BORDER_PADDING = 25; //边框相对图片扩展的距离
    /**
     * Each handle is a square of side 2 * HANDLE_OFFSET centred on a border corner.
     */
    private static final int HANDLE_OFFSET = 30; //操作按钮区域的半边长

    public Bitmap original; //原始图片
    public Bitmap mirrored; //mirror后的图片
    public Bitmap current; //当前绘制的图片
    public Rect srcRect;
    public RectF imageRect;  //图片在view中的绘制区域（不含旋转）
    public RectF deleteHandleRect;
    public RectF scaleHandleRect;
    public RectF reverseHandleRect;
    /**
     * imageRect grown by BORDER_PADDING on every side, so both share one centre, which draw relies
     * on when it rotates about borderRect's centre.
     */
    RectF borderRect;
    public Matrix matrix;

    public RectF scaleHandleBounds; //记录旋转后缩放按钮的位置，用于计算缩放和旋转
    public RectF reverseHandleBounds; //记录旋转后反转按钮的位置
    public RectF deleteHandleBounds; //记录旋转后删除按钮的位置
    private Rect iconSrcRect;

    private Paint deletePaint;
    private Paint scalePaint = new Paint();
    private Paint reversePaint;
    private Paint borderPaint;

    /**
     * Width of imageRect right after setBitmap; the reference for the MIN_SCALE check.
     */
    private float initialWidth;
    private float rotation = 0; //累计旋转角度

    /**
     * Static, so every instance shares one decoded copy; the constructor decodes each icon only
     * while it is still null.
     */
    private static Bitmap deleteIcon;
    private static Bitmap scaleIcon;
    private static Bitmap reverseIcon;


    boolean selected = false; //为true时绘制边框和操作按钮

    public StickerItem(Context context) {
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(4.0f);

        deletePaint = new Paint();
        deletePaint.setColor(Color.RED);
        deletePaint.setAlpha(120);

        reversePaint = new Paint();
        reversePaint.setColor(Color.GREEN);
        reversePaint.setAlpha(120);

        if (deleteIcon == null) {
            deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sticker_delete);
        }
        if (scaleIcon == null) {
            scaleIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sticker_scale_rotate);
        }
        if (reverseIcon == null ) {
            reverseIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.sticker_reverse);
        }
    }

    //根据view的当前宽高重新计算位置
    public void refresh(@NonNull View view) {
        // Passing the same bitmap skips recycling and re-mirroring but still resets position,
        // scale, rotation and selection to the fitted defaults; current, and so the mirror choice,
        // is kept.
        if (original != null) {
            setBitmap(original, view);
        }
    }

    //计算view中绘制图片的位置，以及边框和操作按钮的位置和初值
    public void setBitmap(Bitmap bitmap, View view) {
        // Reference comparison: a different bitmap recycles the previous original and mirrored
        // bitmaps, so callers must not use those afterwards.
        if (original != bitmap) {
            if (original != null) {
                original.recycle();
                original = null;
            }
            if (mirrored != null) {
                mirrored.recycle();
                mirrored = null;
            }
            original = bitmap;
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1);
            // postScale(-1, 1) flips horizontally; createBitmap shifts the flipped result back to
            // the origin, so mirrored has the same size as the source.
            mirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            current = original;
        }
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //将原始图片缩放到不超过view的1/2宽，并位于中心
        int targetWidth = Math.min(bitmap.getWidth(), view.getWidth() >> 1);
        // Integer math truncates. Example: an 800x600 bitmap in a 1080x1920 view gives
        // targetWidth=min(800,540)=540, targetHeight=540*600/800=405, left=540-270=270,
        // top=960-202=758.
        int targetHeight = targetWidth * bitmap.getHeight() / bitmap.getWidth();
        int left = (view.getWidth() >> 1) - (targetWidth >> 1);
        int top = (view.getHeight() >> 1) - (targetHeight >> 1);
        imageRect = new RectF(left, top, left + targetWidth, top + targetHeight);

        //设置缩放平移信息
        matrix = new Matrix();
        // Reset together with the fresh matrix, which carries no rotation.
        rotation = 0;
        matrix.postTranslate(imageRect.left, imageRect.top);
        // Scaling pivots on imageRect's top-left after the translation, so that point stays fixed
        // and bitmap pixel (width, height) lands on imageRect's bottom-right.
        matrix.postScale((float) targetWidth / bitmap.getWidth(), (float) targetHeight / bitmap.getHeight(), imageRect.left, imageRect.top);

        initialWidth = imageRect.width();

        selected = true; //设置图片后默认选中

        borderRect = new RectF(imageRect);
        expandBorder();

        // Sized from deleteIcon and used as the source rect for all three icons in draw.
        iconSrcRect = new Rect(0, 0, deleteIcon.getWidth(), deleteIcon.getHeight());
        //左上角删除
        deleteHandleRect = new RectF(borderRect.left - HANDLE_OFFSET, borderRect.top - HANDLE_OFFSET,
                borderRect.left + HANDLE_OFFSET, borderRect.top + HANDLE_OFFSET);
        //右下角缩放
        scaleHandleRect = new RectF(borderRect.right - HANDLE_OFFSET, borderRect.bottom - HANDLE_OFFSET,
                borderRect.right + HANDLE_OFFSET, borderRect.bottom + HANDLE_OFFSET);
        //右上角反转
        reverseHandleRect = new RectF(borderRect.right - HANDLE_OFFSET, borderRect.top - HANDLE_OFFSET,
                borderRect.right + HANDLE_OFFSET, borderRect.top + HANDLE_OFFSET);

        // Equal to the handle rects because rotation is zero at this point.
        scaleHandleBounds = new RectF(scaleHandleRect);
        reverseHandleBounds = new RectF(reverseHandleRect);
        deleteHandleBounds = new RectF(deleteHandleRect);
    }

    public void updateBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Expects setBitmap to have run, since original and mirrored are recycled directly.
        // Matrix, srcRect and all rects are left unchanged, so the new bitmap is drawn through the
        // existing transform, and current becomes the unmirrored bitmap.
        original.recycle();
        mirrored.recycle();
        original = bitmap;
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        mirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        current = bitmap;
    }

    private void expandBorder() {
        borderRect.left -= BORDER_PADDING;
        borderRect.right += BORDER_PADDING;
        borderRect.top -= BORDER_PADDING;
        borderRect.bottom += BORDER_PADDING;
    }

    //拖动stickerView
    public void translate(float dx, float dy) {
        //平移绘制图片用的matrix
        matrix.postTranslate(dx, dy);
        //平移图片区域、边框和操作按钮
        imageRect.offset(dx, dy);
        // Translation commutes with rotation about the image centre, so offsetting the rotated
        // Bounds by the same amount keeps them correct without rotating them again.
        borderRect.offset(dx, dy);
        deleteHandleRect.offset(dx, dy);
        scaleHandleRect.offset(dx, dy);
        reverseHandleRect.offset(dx, dy);

        scaleHandleBounds.offset(dx, dy);
        reverseHandleBounds.offset(dx, dy);
        deleteHandleBounds.offset(dx, dy);
    }

    //拖动缩放按钮(dx, dy)时缩放并旋转，前两个参数未使用
    public void scaleAndRotate(float touchX, float touchY, float dx, float dy) {
        float cx = this.imageRect.centerX();
        float cy = this.imageRect.centerY();
        // Reads the rotated handle position, so the vector from the image centre reflects the
        // sticker's current angle.
        float x = this.scaleHandleBounds.centerX();
        float y = this.scaleHandleBounds.centerY();
        //移动后的按钮位置到中心点的向量
        float oX = x + dx - cx;
        float oY = y + dy - cy;
        x -= cx; y -= cy; //原按钮位置到中心点的向量
        //原按钮位置到中心点的距离
        float length = (float) Math.sqrt(x * x + y * y);
        //移动后的按钮位置到中心点的距离
        float ra = (float) Math.sqrt(oX * oX + oY * oY);
        //缩放比例 = 新距离 / 原距离
        float delta = ra / length;
        //缩小太多则不进行缩放和旋转
        if (this.imageRect.width() * delta / initialWidth < MIN_SCALE) {
            // A rejected step changes nothing, rotation included. Example: initialWidth 200,
            // current width 40, delta 0.7 gives 28/200=0.14, below 0.15.
            return;
        }
        // Both the matrix and imageRect scale about the same centre, keeping them aligned;
        // imageRect itself is never rotated.
        matrix.postScale(delta, delta, imageRect.centerX(), imageRect.centerY());
        RectUtils.scaleAboutCenter(this.imageRect, delta);

        // Rebuilt from imageRect instead of scaled, so BORDER_PADDING and the handle size stay
        // constant on screen.
        borderRect.set(this.imageRect);
        expandBorder();

        float defaultScaleHandleCX = borderRect.right - HANDLE_OFFSET;
        float defaultScaleHandleCY = borderRect.bottom - HANDLE_OFFSET;
        float defaultReverseHandleCX = borderRect.right - HANDLE_OFFSET;
        float defaultReverseHandleCY = borderRect.top - HANDLE_OFFSET;
        float defaultDeleteHandleCX = borderRect.left - HANDLE_OFFSET;
        float defaultDeleteHandleCY = borderRect.top - HANDLE_OFFSET;
        // offsetTo sets left and top; with the 2 * HANDLE_OFFSET square this puts each handle
        // centre back on its border corner, the same placement setBitmap uses.
        scaleHandleRect.offsetTo(defaultScaleHandleCX, defaultScaleHandleCY);
        reverseHandleRect.offsetTo(defaultReverseHandleCX, defaultReverseHandleCY);
        deleteHandleRect.offsetTo(defaultDeleteHandleCX, defaultDeleteHandleCY);

        //未旋转的位置，下面再按累计角度旋转
        scaleHandleBounds.offsetTo(defaultScaleHandleCX, defaultScaleHandleCY);
        reverseHandleBounds.offsetTo(defaultReverseHandleCX, defaultReverseHandleCY);
        deleteHandleBounds.offsetTo(defaultDeleteHandleCX, defaultDeleteHandleCY);

        //反三角函数计算旋转的角度
        //θ为两个向量的夹角，cosθ = (OB•OB')/(|OB|*|OB'|)
        double cosA = (x * oX + y * oY) / (length * ra);
        // Float rounding can push cosA just outside [-1,1], where acos returns NaN. It is
        // clamped back into range in that case.
        if (cosA > 1 || cosA < -1) {
            cosA = cosA > 1 ? 1 : -1;
        }
        //由两个向量的叉积符号确定旋转方向
        //第一个向量(x,y)为初始位置。第二个向量（oX,oY）是移动后的位置
        int dir = oY * x - oX * y > 0 ? 1 : -1;
        //夹角的计算
        float angle = dir * (float) Math.toDegrees(Math.acos(cosA));
        //累计旋转角度
        rotation += angle;
        //绕图片中心点旋转
        matrix.postRotate(angle, imageRect.centerX(), imageRect.centerY());

        //按累计角度旋转各按钮的记录位置
        RectUtils.rotateAbout(scaleHandleBounds, imageRect.centerX(), imageRect.centerY(), rotation);
        // rotateAbout moves only each rect's centre, so the Bounds keep their axis-aligned size.
        RectUtils.rotateAbout(reverseHandleBounds, imageRect.centerX(), imageRect.centerY(), rotation);
        RectUtils.rotateAbout(deleteHandleBounds, imageRect.centerX(), imageRect.centerY(), rotation);
    }

    public void toggleMirror() {
        // Reference comparison; after updateBitmap or a setBitmap with a new bitmap, current is
        // the unmirrored one.
        if (current == original) { //原图→翻转图
            current = mirrored;
        } else { //翻转图→原图
            current = original;
        }
    }

    public void draw(Canvas canvas) {
        //绘制图片
        canvas.drawBitmap(current, matrix, null);
        //选中时绘制边框和操作按钮
        if (selected) {
            // Rotating about borderRect's centre, which equals the centre the matrix rotates
            // about, lines the unrotated border and handles up with the rotated image; save and
            // restore keep this rotation off later drawing.
            canvas.save();
            canvas.rotate(rotation, borderRect.centerX(), borderRect.centerY());
            //绘制边框
            canvas.drawRoundRect(borderRect, 10, 10, borderPaint);
            //删除
            canvas.drawBitmap(deleteIcon, iconSrcRect, deleteHandleRect, null);
            //缩放旋转
            canvas.drawBitmap(scaleIcon, iconSrcRect, scaleHandleRect, null);
            //水平镜像
            canvas.drawBitmap(reverseIcon, iconSrcRect, reverseHandleRect, null);
            canvas.restore();
        }
    }
}
