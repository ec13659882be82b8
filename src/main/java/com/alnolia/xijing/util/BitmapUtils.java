package com.alnolia.xijing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 *  bitmap 工具
 */

public class BitmapUtils {

    private BitmapUtils(){}

    /**
     * 按目标宽高采样读取图片文件
     *
     * @param resPath 图片文件路径
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 采样后的bitmap
     */
    public static Bitmap decodeSampledBitmap(String resPath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resPath, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            // Example: 3000x2000 with a 1000x1000 target gives max(3,2)=3, which the next step
            // raises to 4.
            inSampleSize = Math.max(options.outWidth / reqWidth, options.outHeight / reqHeight);
        }
        // 采样率取偶数
        if (inSampleSize > 1 && inSampleSize % 2 != 0) {
            inSampleSize += 1;
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(resPath, options);
    }
}
