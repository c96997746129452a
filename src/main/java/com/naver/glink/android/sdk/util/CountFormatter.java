package com.naver.glink.android.sdk.util;

import android.content.Context;

import java.util.Locale;

/**
 * Counts with grouping separators, e.g. 12345 as "12,345"; negative counts as 0.
 */
public class CountFormatter {

    public static String format(Context context, int count) {
        // Grouping follows the default locale; -5 shows as "0".
        return String.format(Locale.getDefault(), "%,d", Math.max(count, 0));
    }
}
