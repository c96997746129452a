/*
 * Base for SDK fragments. It keeps the fragment on the event bus only while resumed and holds
 * actions posted before resume until the next onResume. It wires an optional error view whose
 * retry button calls onRetry. Pausing also hides the keyboard and notifies TabsHelper.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.ui.VideoPlayActivity;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseFragment extends Fragment implements EventCallbacks {

    private ViewGroup errorView;

    /**
     * Copy-on-write, so the loop in onResume iterates over a snapshot and does not throw if the
     * list changes meanwhile.
     */
    private List<Runnable> pendingActions = new CopyOnWriteArrayList<>();

    @Override
    public void onResume() {

        // A registration failure is only printed, so queued actions and super.onResume still run.
        try {
            BusProvider.getInstance().register(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Queued actions run in the order they were added, before super.onResume, and the list is
        // then emptied.
        for (Runnable runnable : pendingActions) {
            if (runnable != null)
                runnable.run();
        }
        pendingActions.clear();

        super.onResume();
    }

    /**
     * Runs at once when resumed, otherwise waits for the next onResume. A null runnable throws if
     * the fragment is resumed.
     */
    protected void runWhenResumed(Runnable runnable) {

        if (isResumed()) {
            runnable.run();
        } else {
            pendingActions.add(runnable);
        }
    }

    @Override
    public void onPause() {

        // Mirrors the registration in onResume; failures are printed and ignored so keyboard
        // hiding and the tabs notification still happen.
        try {
            BusProvider.getInstance().unregister(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        hideKeyboard();

        TabsHelper.onFragmentPaused();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Layouts without fragment_error_view get no retry wiring, and showError and hideError
        // then do nothing. A present error view is expected to contain retry.
        errorView = (ViewGroup) view.findViewById(R.id.fragment_error_view);
        if (errorView != null) {
            View retry = errorView.findViewById(R.id.retry);
            GlinkSdk.getTheme().applyTo(retry);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        }
    }

    @Override
    public void onRetry() {
    }

    @SuppressWarnings("unused")
    @Override
    public void onLoadComplete() {
    }

    @Override
    @SuppressWarnings("SameParameterValue")
    public void onLoadFailed() {
    }

    /**
     * A null message is replaced by the network error text and shown through one recursive call.
     * With no error view nothing appears.
     */
    @SuppressWarnings("SameParameterValue")
    public void showError(String message) {
        if (message == null) {
            showError(getString(R.string.network_error));
        } else if (errorView != null) {
            TextView textView = (TextView) errorView.findViewById(R.id.message);
            textView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void showErrorRes(@StringRes int strId) {
        showError(getString(strId));
    }

    /**
     * If Response.getErrorMessage returns null, showError falls back to the network error text.
     */
    public void showResponseError(Response response) {
        showError(Response.getErrorMessage(getActivity(), response));
    }

    public void hideError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void post(Object event) {
        BusProvider.getInstance().post(event);
    }

    // Input Methods

    public EditText getInputField() {
        return InputHelper.findFocusedEditText(getActivity());
    }

    public void hideKeyboard() {
        InputHelper.hideKeyboard(getActivity());
    }

    public void hideKeyboardFor(EditText editText) {
        InputHelper.hideSoftInput(getActivity(), editText);
    }

    // Utils

    protected void openVideo(String videoUri) {
        Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
        intent.putExtra("com.naver.glink.ARG_VIDEO_URL", videoUri);
        getActivity().startActivity(intent);
    }
}
