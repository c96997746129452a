package com.pridalio.android.analytics.common.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's settings, kept in SharedPreferences. The server hosts (promotionHost,
 * promotionExecHost, toastPromotionInfoHost, loggingHost) have defaults that the app may replace.
 */
public class Settings {
    static final String PREFERENCES_NAME = "com.pridalio.android.analytics.settings";
    static final String KEY_DEVICE_UUID = "deviceUUID";
    /**
     * getObjectForKey uses a default only when nothing is stored under that key.
     */
    static final Map<String, String> sDefaults = new HashMap<String, String>();
    static {
        // The defaults point at a promotion server on this machine.
        sDefaults.put("promotionHost", "http://127.0.0.1:8089/promotion");
        sDefaults.put("promotionExecHost", "http://127.0.0.1:8089/exec");
        sDefaults.put("toastPromotionInfoHost", "http://127.0.0.1:8089/icon");
        sDefaults.put("loggingHost", "http://127.0.0.1:8089/log");
    }

    static Settings sInstance = new Settings();

    SharedPreferences mPreferences;

    public static Settings getInstance() {
        return sInstance;
    }

    /**
     * Every method here except getDeviceOrientation uses mPreferences, which stays null until this
     * runs.
     */
    public void initialize(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, else the default; null when neither exists.
     */
    public String getObjectForKey(String key) {
        return mPreferences.getString(key, sDefaults.get(key));
    }

    public void setObjectForKey(String key, String value) {
        // commit() writes synchronously, so the caller blocks until the value is stored.
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Once a host key is removed, the next read gives its default again.
     */
    public void removeObjectForKey(String key) {
        mPreferences.edit().remove(key).commit();
    }

    /**
     * A random UUID made on first use and kept.
     */
    public synchronized String getDeviceUUID() {
        // Synchronized, so two first callers cannot both find no UUID and store different ones.
        String uuid = mPreferences.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            setObjectForKey(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    /**
     * 0 portrait, 1 landscape.
     */
    public int getDeviceOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
    }

    /**
     * Keeps the collected id and whether promotions may run, where GooglePlayServicesManager reads
     * them.
     */
    public void updateUserAdvertisingId(Context context, String id, boolean canExecutePromotion) {
        // These are written to the default preferences, not to PREFERENCES_NAME, so
        // getObjectForKey never sees them; InformationUtil reads KEY_ADVERTISING_ID from here.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("KEY_ADVERTISING_ID", id)
                .putBoolean("KEY_PROMOTION_LIMITED", canExecutePromotion)
                .commit();
    }
}
