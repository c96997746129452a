/*
 * Shows progress dialogs from static state: one unkeyed dialog that each show replaces, and a map
 * of keyed loading dialogs that live independently of it. In the show and dismiss methods,
 * exceptions are caught and logged only when debug logging is enabled for the tag, so callers
 * never see them.
 */
package com.naver.glink.android.sdk.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.widget.LoadingDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProgressDialogHelper {

    private static final String TAG = "ProgressDialogHelper";
    /**
     * The unkeyed dialog. There is at most one at a time, because showDialog dismisses the
     * previous one first.
     */
    private static ProgressDialog dialog;
    /**
     * One loading dialog per key. dismiss leaves these alone; only dismissKeyed and dismissAll
     * close them.
     */
    private static Map<String, ProgressDialog> keyedDialogs = new HashMap<>();

    public static void show(Context context, CharSequence message) {
        showDialog(context, message, false);
    }

    public static void showDialog(Context context, CharSequence message, boolean determinate) {
        dismiss();
        // Determinate dialogs use a horizontal bar driven by incrementProgress. The others show a
        // message or, for a null or empty message, a LoadingDialog.
        if (determinate) {
            try {
                dialog = new ProgressDialog(context, R.style.notitle_defaultdialog_msg);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "exception: " + e);
                }
            }
        } else {
            try {
                if (TextUtils.isEmpty(message)) {
                    dialog = new LoadingDialog(context);
                    dialog.show();
                } else {
                    dialog = new ProgressDialog(context, R.style.notitle_defaultdialog_msg);
                    dialog.setMessage(message);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "exception: " + e);
                }
            }
        }
    }

    public static void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "exception: " + e);
            }
        }
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A key whose dialog is already stored is ignored. The entry is stored only after show
     * succeeds, so a failed show leaves the key free.
     */
    public static void showKeyed(Context context, String key) {
        if (keyedDialogs.get(key) != null) {
            return;
        }
        try {
            ProgressDialog dialog = new LoadingDialog(context);
            dialog.show();
            keyedDialogs.put(key, dialog);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "exception: " + e);
            }
        }
    }

    /**
     * The entry is removed after dismiss returns; if dismiss throws, it stays in the map.
     */
    public static void dismissKeyed(String key) {
        try {
            ProgressDialog dialog = keyedDialogs.get(key);
            if (dialog != null) {
                dialog.dismiss();
                keyedDialogs.remove(key);
            }
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "exception: " + e);
            }
        }
    }

    public static void dismissAll() {
        dismiss();

        // dismissKeyed 가 맵에서 제거하므로 키 목록을 복사해서 순회
        Set<String> keys = new HashSet<>(keyedDialogs.keySet());
        for (String key : keys) {
            dismissKeyed(key);
        }
    }

    /**
     * No effect without an unkeyed dialog. The delta adds to the current value, so with
     * ProgressDialog's default maximum of 100, four calls with 25 fill the bar.
     */
    public static void incrementProgress(int delta) {
        if (dialog != null) {
            dialog.setProgress(dialog.getProgress() + delta);
        }
    }
}
