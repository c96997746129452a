/*
 * Small activity helpers: an orientation check and the host app's package and version string.
 */
package com.naver.glink.android.sdk.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class ActivityUtils {

    public static boolean isLandscape(Activity activity) {
        // A null activity counts as not landscape, and so does any orientation other than
        // landscape.
        return activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The host app's identity ("package/versionName"), sent with a join.
     */
    public static Info getInfo(Activity activity) {
        Info info = new Info();
        String packageName = activity.getPackageName();
        String version = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            // If the package lookup fails or versionName is null, the version stays empty, giving
            // for example "com.example.game/".
            version = packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        info.value = packageName + "/" + version;
        return info;
    }

    public static class Info {
        public String value;
    }
}
