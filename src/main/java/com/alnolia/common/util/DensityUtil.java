/*
 * Converts dp to pixels by screen density, rounding to nearest: 10dp at density 2.75 gives 28.
 */
package com.alnolia.common.util;

public class DensityUtil {

    /**
     * dp to px, rounded.
     */
    public static int dp2px(float dp) {
        float density = AppContext.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int dp(float dp) {
        return dp2px(dp);
    }
}
