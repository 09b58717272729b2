/*
 * Converts density-independent pixels to physical pixels for the screen density of the given
 * context.
 */
package kr.co.pridera.ringmaker.ringtone;

import android.content.Context;

public class DensityUtil {
    public static float dpToPx(float dip, Context context){
        float pixel;
        try{
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            // 160 dpi is the baseline density, so 2 dp at 480 dpi gives 2 × 3 = 6 px.
            pixel = dip * (densityDpi/160f);
        } catch (Exception e) {
            // Any failure, such as a null context, yields 0 instead of an exception.
            pixel = 0;
        }
        return pixel;
    }
}
