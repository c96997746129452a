/*
 * Shows a list of image URLs full screen, starting at the given index, as a FullImageDialog added
 * under TAG to the activity's fragment manager.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;

import com.naver.glink.android.sdk.ui.widget.viewer.FullImageDialog;

import java.util.List;

/**
 * Opens the image viewer over the activity.
 */
public class ImageViewer {

    public static final String TAG = "glink.image_viewer";

    public static void open(Activity activity, int index, List<String> urls) {
        // A null activity or an empty URL list opens nothing; the index is passed on unchecked.
        if (activity == null || urls == null || urls.isEmpty()) {
            return;
        }
        FullImageDialog.newInstance(index, urls).show(activity.getFragmentManager(), TAG);
    }
}
