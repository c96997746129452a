package com.pridalio.android.analytics.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the host app's manifest: application meta-data and label.
 */
public class ManifestUtil {
    private static final String TAG = "ManifestUtil";

    /**
     * The boolean meta-data value of the application; false when it is absent.
     */
    public static Boolean getMetaBoolValue(Context context, String key) {
        try {
            // The app's own package name is looked up, with GET_META_DATA so that info.metaData is
            // filled.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares none. A missing key, or a value that is
            // not a boolean, gives false. The result is never null.
            return metaData != null && metaData.getBoolean(key, false);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and read as false.
            Tracer.error(TAG, e.getMessage());
            return false;
        }
    }

    public static String getDefaultAppName(Context context) {
        // String.valueOf turns the loaded label into a plain String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
