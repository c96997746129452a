/*
 * Declares only a log tag constant and no methods.
 */
package com.pridalio.android.analytics.common.utils;

public class RuntimePermissionUtil {
    private static final String TAG = "RuntimePermissionUtil";
}
