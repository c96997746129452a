package com.naver.glink.android.sdk.ui.widget.viewer;

import android.app.DialogFragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image pager (shell).
 */
public class FullImageDialog extends DialogFragment {

    private static final String ARG_INDEX = "com.naver.glink.ARG_INDEX";
    private static final String ARG_URLS = "com.naver.glink.ARG_URLS";

    public static FullImageDialog newInstance(int index, List<String> urls) {
        FullImageDialog dialog = new FullImageDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putStringArrayList(ARG_URLS, new ArrayList<>(urls));
        dialog.setArguments(args);
        return dialog;
    }

    // TODO(article)
}
