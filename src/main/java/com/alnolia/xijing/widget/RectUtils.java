package com.alnolia.xijing.widget;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {

    /**
     * Expand or contract a rectangle by an amount relative to its center.
     * @param rect The rectangle to scale
     * @param scale the amount to scale the rectangle (> 1f will expand it, < 1f will shrink it)
     */
    public static void scaleAboutCenter(RectF rect, float scale) {
        float cX = rect.width();
        float cY = rect.height();
        // Each side moves by half the size change. A width of 100 at scale 1.2 gives dx = 10, so
        // left moves -10, right moves +10, and the width becomes 120.
        float dx = ((scale * cX) - cX) / 2f;
        float dy = ((scale * cY) - cY) / 2f;
        rect.left-=dx;
        rect.top-=dy;
        rect.right+=dx;
        rect.bottom+=dy;
    }

    public static void scaleAboutCenter(Rect rect, float scale) {
        float cX = rect.width();
        float cY = rect.height();
        float dx = ((scale * cX) - cX) / 2f;
        float dy = ((scale * cY) - cY) / 2f;
        // Rect fields are int, so each compound assignment truncates the float result. A left of
        // 10 with dx 2.5 becomes 7.
        rect.left-=dx;
        rect.top-=dy;
        rect.right+=dx;
        rect.bottom+=dy;
    }

    /**
     * 绕点(centerX，centerY)旋转矩形，只平移矩形使其中心点到旋转后的位置
     * @param rect
     * @param centerX 旋转中心点x坐标
     * @param centerY 旋转中心点y坐标
     * @param degress 旋转角度
     */
    public static void rotateAbout(RectF rect, float centerX, float centerY, float degress) {
        // Only the center is rotated, and the rect is translated by the difference, so it stays
        // axis-aligned and keeps its size. A rect centered at (10,0), turned 90° about (0,0), ends
        // up centered at (0,10).
        float pointX = rect.centerX();
        float pointY = rect.centerY();
        //三角函数值计算
        float rotateSin = (float) Math.sin(Math.toRadians(degress));
        float rotateCos = (float) Math.cos(Math.toRadians(degress));

        //应用旋转矩阵
        float rX = rotateCos * (pointX - centerX) - rotateSin * (pointY - centerY) + centerX;
        float rY = rotateSin * (pointX - centerX) + rotateCos * (pointY - centerY) + centerY;
        float deltaX = rX- pointX;
        float deltaY = rY - pointY;
        rect.offset(deltaX, deltaY);
    }

    /**
     * Widens src to at least the width of des and extends its bottom by
     * the height of des plus the padding.
     * @param src
     * @param des
     * @param padding
     */
    public static void adjustToMatch(RectF src, RectF des, int padding) {
        if (src == null || des == null) {
            return;
        }
        float l = src.left, t = src.top, r = src.right, b = src.bottom;
        if (src.width() <= des.width()) {
            r = l + des.width();
        }
        b = b + (padding + des.height());
        src.set(l, t, r, b);
    }

    public static void adjustToMatch(Rect src, Rect des, int padding, int minimumHeight) {
        if (src == null || des == null) {
            return;
        }
        int l = src.left, t = src.top, r = src.right, b = src.bottom;
        if (src.width() <= des.width()) {
            r = l + des.width();
        }
        // The height added is at least minimumHeight. A des height of 20, a minimum of 40 and
        // padding 5 extend the bottom by 45.
        b = b + padding + Math.max(des.height(), minimumHeight);
        src.set(l, t, r, b);
    }
}
