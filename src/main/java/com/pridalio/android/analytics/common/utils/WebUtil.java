package com.pridalio.android.analytics.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebUtil {

    /**
     * Opens the URL in the browser (ACTION_VIEW).
     */
    public static void openUrl(Activity activity, String url) {
        // Throws ActivityNotFoundException when no installed app handles the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
