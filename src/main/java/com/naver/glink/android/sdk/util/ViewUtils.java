/*
 * Sets a view's background drawable, doing nothing when the view is null.
 */
package com.naver.glink.android.sdk.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }
}
