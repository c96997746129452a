package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;

import java.util.List;

/**
 * Opens the image viewer (shell).
 */
public class ImageViewer {

    public static void open(Activity activity, int index, List<String> urls) {
        // TODO(article)
    }
}
