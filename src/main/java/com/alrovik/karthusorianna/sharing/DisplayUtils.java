/*
 * Scales dp by the screen density into whole pixels: 3 dp at density 1.5 is 4.5, adding 0.5 gives
 * 5.0, and the cast makes it 5.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

    /**
     * dp 转 px，按屏幕密度四舍五入
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
