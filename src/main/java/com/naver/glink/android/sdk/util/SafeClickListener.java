/*
 * Subclasses put their click handling in onSafeClick, while the final onClick applies the interval
 * check first.
 */
package com.naver.glink.android.sdk.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Ignores a click that comes within MIN_INTERVAL_MS of the previous one.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 600;
    /**
     * Starts at -MIN_INTERVAL_MS so the first click always passes, even when uptime is near 0.
     */
    private long lastClickTime = -MIN_INTERVAL_MS;

    public abstract void onSafeClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(view);
    }
}
