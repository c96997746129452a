package com.naver.glink.android.sdk.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.naver.glink.android.sdk.R;

/**
 * A spinner without title or text that the user cannot dismiss.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.notitle_defaultdialog_msg);
        // Indeterminate: a spinner with no percentage.
        setIndeterminate(true);
        // Not cancelable: neither back nor an outside touch dismisses it.
        setCancelable(false);
        setMessage(context.getString(R.string.loading));
    }
}
