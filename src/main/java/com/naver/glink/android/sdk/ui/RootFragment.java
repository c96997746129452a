/*
 * Hosts the SDK panel as a full-screen translucent dialog. onCreateDialog builds the window,
 * routes back presses to BackStackHelper and may pass touches through to the game. onCreateView
 * inflates glink_root, and onViewCreated applies the dim state and starts the root disabled.
 * setDimmed can run before or after the view exists, because the flag is kept and applied once a
 * view is there.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.base.ViewInterceptHelper;
import com.naver.glink.android.sdk.ui.widget.TouchInterceptLayout;

/**
 * Dialog mode: a full-screen dialog holding the glink_root layout. Back goes through
 * BackStackHelper.handleBack.
 */
public class RootFragment extends DialogFragment {

    /**
     * Kept so that a call made before the view exists still takes effect in onViewCreated.
     */
    private boolean dimmed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                BackStackHelper.handleBack(getActivity());
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // While see-through (the tabs enable the root view), a touch outside the seek bar
                // and the close button goes to the game before the panel's views can take it.
                TouchInterceptLayout root = (TouchInterceptLayout) getView();
                // The cast needs glink_root's root view to be a TouchInterceptLayout. Returning
                // true marks the event handled, so the dialog's own views never see it.
                if (root != null && root.isEnabled() && !root.isOnInterceptView(event)) {
                    ViewInterceptHelper.injectTouch(getActivity(), event);
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.glink_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyDim();
        // Starts disabled, so touches reach the panel normally until something enables the root.
        view.setEnabled(false);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        applyDim();
    }

    private void applyDim() {
        if (getView() != null) {
            // The background is replaced on each call, so setting dimmed back to false clears the
            // dim.
            getView().setBackground(new ColorDrawable(dimmed ? 0x99000000 : Color.TRANSPARENT));
        }
    }
}
