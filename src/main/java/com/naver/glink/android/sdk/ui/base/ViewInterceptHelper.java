/*
 * Controls how the SDK overlay handles touches and dimming, and feeds touch events to the host
 * activity. In activity mode the helpers act on the glink_root view inside the activity's content
 * view, expected to be a TouchInterceptLayout. Otherwise they act on the passed view or on the
 * RootFragment found under ROOT_FRAGMENT_TAG.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.ViewUtils;
import com.naver.glink.android.sdk.ui.RootFragment;
import com.naver.glink.android.sdk.ui.widget.TouchInterceptLayout;

@SuppressWarnings("WeakerAccess")
public class ViewInterceptHelper {

    /**
     * Only the holder's own flags and the container's enabled flag change; setEnabled does not
     * reach child views.
     */
    public static void disableViews(final ViewGroup interceptHolder, ViewGroup container) {
        
        interceptHolder.setEnabled(false);
        // Just to make sure.
        interceptHolder.setClickable(false);
        interceptHolder.setLongClickable(false);
        container.setEnabled(false);
    }

    /**
     * Both views are looked up in container and handed to the holder, which must be a
     * TouchInterceptLayout for anything to happen.
     */
    public static void registerInterceptViews(final ViewGroup interceptHolder, ViewGroup container) {

        View seekBarView = container.findViewById(R.id.transparent_seekbar);
        View closeView = container.findViewById(R.id.close);
        if (interceptHolder instanceof TouchInterceptLayout) {
            ((TouchInterceptLayout) interceptHolder).addInterceptView(seekBarView);
            ((TouchInterceptLayout) interceptHolder).addInterceptView(closeView);
        }
    }

    /**
     * In activity mode only the layout's intercept flag changes and touchView is unused. Otherwise
     * touchView's enabled and clickable states follow interceptable.
     */
    public static void setInterceptable(Activity activity, View touchView, boolean interceptable) {

        if (GlinkSdk.isActivityMode()) {

            ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

            if (content != null) {
                View root = content.findViewById(R.id.glink_root);
                if (root instanceof TouchInterceptLayout) {
                    ((TouchInterceptLayout) root).setInterceptable(interceptable);
                }
            }
        } else {
            touchView.setEnabled(interceptable);
            touchView.setClickable(interceptable);
        }
    }

    /**
     * dismissed true clears the dim and false applies it; RootFragment takes the opposite sense,
     * hence the negation below. 0x99000000 is black with alpha 0x99, about 60% opaque. In activity
     * mode glink_root must exist once content is found.
     */
    public static void setDimmed(Activity activity, boolean dismissed) {

        if (GlinkSdk.isActivityMode()) {

            ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

            if (content != null) {
                View dimmedRoot = content.findViewById(R.id.glink_root);

                if (dismissed) {
                    dimmedRoot.setBackgroundResource(android.R.color.transparent);
                } else {
                    ViewUtils.setBackground(dimmedRoot, new ColorDrawable(0x99000000));
                }
            }
        } else {
            RootFragment fragment = (RootFragment) activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG);
            if (fragment != null) {
                fragment.setDimmed(!dismissed);
            }
        }
    }

    /**
     * The activity is told its window has focus before the generic motion event is dispatched to
     * it.
     */
    public static void dispatchMotionEvent(Activity activity, MotionEvent ev) {
        
        activity.onWindowFocusChanged(true);
        activity.dispatchGenericMotionEvent(ev);
    }

    public static void injectTouch(Activity activity, MotionEvent motionEvent) {

        // 포커스 상태가 된 뒤에 전달 되어야 한다
        activity.onWindowFocusChanged(true);

        // From API 19 the event goes through the window. Below that it is dispatched to the
        // activity only outside activity mode, and otherwise it is not delivered at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // MotionEvent.obtain makes a copy, so the window receives its own event and the caller
            // keeps ownership of motionEvent.
            MotionEvent ev = MotionEvent.obtain(motionEvent);
            activity.getWindow().injectInputEvent(ev);
        } else if (!GlinkSdk.isActivityMode()) {
            // API 19 미만에서는 액티비티로 터치 이벤트를 직접 전달
            activity.dispatchTouchEvent(motionEvent);
        }
    }
}
