/*
 * Shows a one-message AlertDialog inside a DialogFragment. showAlert and showConfirm differ only
 * in passing a listener. The fragment takes message and listener from fields set just before show,
 * and onCreateDialog builds the buttons from them.
 */
package com.naver.glink.android.sdk.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Alert (OK) and confirm (OK / cancel) dialogs.
 */
public class DialogUtils {

    /**
     * Every dialog shown here uses this same tag in the fragment manager.
     */
    public static final String TAG = "glink.dialog";

    public interface OnDialogConfirmListener {
        void onConfirm(DialogInterface dialog, int which);
    }

    public static void showAlert(FragmentManager manager, String message) {
        show(manager, message, null);
    }

    public static void showConfirm(FragmentManager manager, String message, OnDialogConfirmListener listener) {
        show(manager, message, listener);
    }

    private static void show(FragmentManager manager, String message, OnDialogConfirmListener listener) {
        // With no manager, as for a detached fragment, nothing is shown and the listener is never
        // called.
        if (manager == null) {
            return;
        }
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.message = message;
        fragment.listener = listener;
        fragment.show(manager, TAG);
    }

    /**
     * With a listener the dialog asks (OK calls it, cancel does nothing); without, it only tells.
     */
    public static class MessageDialogFragment extends DialogFragment {

        String message;
        OnDialogConfirmListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
            if (listener == null) {
                // A null click listener just lets OK close the dialog.
                builder.setPositiveButton(android.R.string.ok, null);
            } else {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(dialog, which);
                    }
                });
                // Only confirm dialogs get cancel, which closes the dialog without calling the
                // listener.
                builder.setNegativeButton(android.R.string.cancel, null);
            }
            return builder.create();
        }
    }
}
