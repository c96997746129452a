package com.pridalio.android.analytics.common.utils;

import android.preference.PreferenceManager;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.ui.ResourceUtil;

import java.util.Locale;

/**
 * The user, device and locale values that requests carry.
 */
public class InformationUtil {

    public interface IOnLoadInformation {
        void onComplete();
    }

    /**
     * False when the user limits ad tracking; set when the device id is collected.
     */
    public static boolean sCanExecutePromotion = true;
    /**
     * Volatile, so the collecting thread's set is seen by callers elsewhere; once set it is never
     * reset.
     */
    static volatile boolean sDeviceIdCollectionComplete = false;

    public static String getCampaignUserId() {
        // Null until the app stores campaign_userId, which readyForPromotion treats as not ready.
        return Settings.getInstance().getObjectForKey("campaign_userId");
    }

    /**
     * This install's device UUID.
     */
    public static String getDeviceId() {
        return Settings.getInstance().getDeviceUUID();
    }

    /**
     * The collected advertising id (or the UUID that stands in for it); empty before collection.
     */
    public static String getCampaignDeviceId() {
        // ResourceUtil.initialize must run first. The value comes from the default preferences
        // that Settings.updateUserAdvertisingId writes.
        return PreferenceManager.getDefaultSharedPreferences(ResourceUtil.getContext()).getString("KEY_ADVERTISING_ID", "");
    }

    public static String getCountryCode() {
        // Taken from the default locale at call time; this is an empty string when the locale has
        // no country.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean getCanExecutePromotion() {
        return sCanExecutePromotion;
    }

    public static void setDeviceIdCollectionComplete() {
        sDeviceIdCollectionComplete = true;
    }

    public static boolean isDeviceIdCollectionComplete() {
        return sDeviceIdCollectionComplete;
    }
}
