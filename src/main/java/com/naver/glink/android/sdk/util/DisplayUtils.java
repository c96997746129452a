/*
 * Converts dp to pixels with the system display density, rounded; 10 dp at density 1.5 gives 15
 * px.
 */
package com.naver.glink.android.sdk.util;

import android.content.res.Resources;

import com.naver.glink.android.sdk.GlinkSdk;

public class DisplayUtils {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPxByOrientation(float landscapeDp, float portraitDp) {
        return dpToPx(GlinkSdk.isLandscape() ? landscapeDp : portraitDp);
    }
}
