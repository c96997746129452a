/*
 * A frame that, while interceptable, returns false for touch events landing outside its registered
 * views and dispatches all other events normally. Hit tests use screen coordinates, so registered
 * views may sit anywhere in the hierarchy.
 */
package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's root in activity mode. While interceptable, a touch outside the registered views is
 * not taken, so it reaches the game's views below.
 */
public class TouchInterceptLayout extends FrameLayout {

    /**
     * Registered views, kept free of nulls and duplicates; views that are not VISIBLE are skipped
     * in hit tests.
     */
    private final List<View> interceptViews = new ArrayList<>();
    private boolean interceptable;

    public TouchInterceptLayout(Context context) {
        super(context);
    }

    public TouchInterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addInterceptView(View view) {
        if (view != null && !interceptViews.contains(view)) {
            interceptViews.add(view);
        }
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (interceptable && !isOnInterceptView(ev)) {
            // Returning false declines the event here, so none of this layout's children receive
            // it.
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean isOnInterceptView(MotionEvent ev) {
        int[] location = new int[2];
        for (View view : interceptViews) {
            if (view.getVisibility() != VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(location);
            // Screen bounds of the view; getRawX and getRawY are screen coordinates too. Example:
            // a 100x50 view at (10, 20) covers x 10 to 109 and y 20 to 69.
            Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }
}
