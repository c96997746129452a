/*
 * Decides whether the SDK proceeds, based on Google Play services availability, and resolves the
 * device identifier used for analytics. That identifier is the Google advertising ID when one is
 * returned, or else a UUID from Settings. The identifier is cached in static fields shared by all
 * callers. It is filled either asynchronously by collectDeviceInformation through
 * AdvertisingIdUtil, or synchronously by getAdvertiseID, and is read back by getTrackId, which
 * falls back to default shared preferences. keepGoing records the availability result code, the
 * gathering paths record how the identifier was obtained, and toString reports both.
 */
package com.pridalio.android.analytics.googleplayservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.ManifestUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.googleplayservices.ads.AdvertisingIdUtil;

import java.io.IOException;

public class GooglePlayServicesManager {

    private static final String TAG = "GooglePlayServicesManager";

    /**
     * Records where the cached identifier came from; it stays NOTHING until one of the gathering
     * paths has run.
     */
    enum GATHERING_TYPE {
        ADVERTISE_ID,
        UUID,
        NOTHING
    }

    /**
     * Eagerly created single instance; its state lives in the static fields below, so the static
     * and instance methods share one cache.
     */
    static GooglePlayServicesManager sInstance = new GooglePlayServicesManager();

    static int sIsAvailableResultCode;
    /**
     * Cached identifier shared by every getter; the empty string means not yet resolved and sends
     * getAdvertiseID and getTrackId to their lookups.
     */
    static String sAdvertiseID = "";
    /**
     * Cached "Y" or "N" answer for getTrackEnable; empty until preferences have been read once.
     */
    static String sIsLimitAdvertisingTrackingEnable = "";
    static GATHERING_TYPE sGatheringType = GATHERING_TYPE.NOTHING;

    public static GooglePlayServicesManager getInstance() {
        return sInstance;
    }

    private GooglePlayServicesManager() {
    }

	/**
     * Check Google Play Service is available or not.
     * Returns true if google play service exist in the device,
     * or if its absence is ignored by the manifest meta-data.
     */
    public static boolean keepGoing(Context applicationContext) {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        // Stored so toString can report the code even when this method returns true.
        sIsAvailableResultCode = gaa.isGooglePlayServicesAvailable(applicationContext);
        if(sIsAvailableResultCode == ConnectionResult.SUCCESS) {
            // nothing to do
        } else {
            // 0(ConnectionResult.SUCCESS),
            // 1(ConnectionResult.SERVICE_MISSING),
            // 2(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED),
            // 3(ConnectionResult.SERVICE_DISABLED)
            // others: unrecoverable
            Boolean ignore = ManifestUtil.getMetaBoolValue(applicationContext, "com.pridalio.android.analytics.ignoreGooglePlayServiceMissing");
            // Without the manifest flag, any non-success code stops the SDK; the branches below
            // only choose the log message before returning false.
            if(ignore == false) {
                if(sIsAvailableResultCode == ConnectionResult.SERVICE_MISSING) {
                    Tracer.debug(
                        TAG,
                        "google play service is missing (user recoverable)"
                    );
                } else if(sIsAvailableResultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    Tracer.debug(
                        TAG,
                        "google play service update requied (user recoverable)"
                    );
                } else if(sIsAvailableResultCode == ConnectionResult.SERVICE_DISABLED) {
                    Tracer.debug(
                        TAG,
                        "google play service is disabled (user recoverable)"
                    );
                } else {
                    Tracer.debug(
                        TAG,
                        "google play service erorr (unrecoverable) : " + sIsAvailableResultCode
                    );
                }
                return false;
            } else {

                // With the flag set, the failure is only logged and control falls through to
                // return true, so callers proceed without Play services.
                Tracer.debug(
                    TAG,
                    "Ignore Missing Google Play Service"
                );

            }
        }
        return true;
    }

    /**
     * Gather device information (ads id)
     */
    public static void collectDeviceInformation(final Context applicationContext, final InformationUtil.IOnLoadInformation listener) {
        // The context must be stored first, because requestAdvertisingId throws an Error when it
        // is missing.
        AdvertisingIdUtil.initialize(applicationContext);
        AdvertisingIdUtil.requestAdvertisingId(new AdvertisingIdUtil.IOnLoadAdvertisingPolicy() {
            @Override
            public void onComplete(String id, boolean isLimitAdTrackingEnabled) {
                Tracer.debug(
                    TAG,
                    "*** device id from google api ==>   id: " + id + ", isLimitAdTrackingEnabled: " + isLimitAdTrackingEnabled
                );
                // Limited ad tracking disables promotions: isLimitAdTrackingEnabled true gives
                // sCanExecutePromotion false.
                InformationUtil.sCanExecutePromotion = !isLimitAdTrackingEnabled;

                // If fail get device id, use generated uuid.
                Settings settings = Settings.getInstance();
                String deviceId = "";

                // A null id covers both a failed lookup and Play services returning no id; the
                // stored UUID is used then, and the gathering type records it.
                if (id == null) {
                    deviceId = settings.getDeviceUUID();
                    Tracer.debug(
                        TAG,
                        "Advertising ID (using UUID) : " + sAdvertiseID
                    );

                    sGatheringType = GATHERING_TYPE.UUID;
                } else {
                    sGatheringType = GATHERING_TYPE.ADVERTISE_ID;
                }

                if (id == null) {
                    sAdvertiseID = deviceId;
                } else {
                    sAdvertiseID = id;
                }

                // Persists the chosen identifier and the promotion permission before collection is
                // marked complete, so anything reacting to completion sees the stored values.
                settings.updateUserAdvertisingId(applicationContext, sAdvertiseID, InformationUtil.sCanExecutePromotion);
                InformationUtil.setDeviceIdCollectionComplete();

                // A null listener is allowed; completion is still recorded above.
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
	}

    /**
     * Returns advertise id of the identified device.
     * This Function must call in background thread.
     */
    public String getAdvertiseID(Context context)  {

        // A cached value is returned without checking limit-ad-tracking again; only an empty cache
        // reaches the blocking Play services call.
        if( !StringUtil.isEmpty(sAdvertiseID) ) {
			return sAdvertiseID;
		}

        AdvertisingIdClient.Info info = null;

        boolean isLimitAdvertisingTrackingEnable = false;

        try {
            // Blocking call into Play services, which is why this method must stay off the main
            // thread; every exception is logged and leaves info null.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch (IOException e) {
            Tracer.error(TAG, "IOException: " + e.getMessage());
        }
        catch (GooglePlayServicesRepairableException e) {
            Tracer.error(TAG, "GooglePlayServicesRepairableException: " + e.getMessage());
        }
        catch (GooglePlayServicesNotAvailableException e) {
            Tracer.error(TAG, "GooglePlayServicesNotAvailableException: " + e.getMessage());
        }
        catch (Exception e) {
            Tracer.error(TAG, "Unknown Exception @getAdvertiseID : " + e.getMessage());
        }

        // On failure sAdvertiseID keeps its previous value (the cache was empty), so the UUID
        // fallback below applies then too, as when Play services returns a null id.
        if(info != null) {
            sAdvertiseID = info.getId();
            isLimitAdvertisingTrackingEnable = info.isLimitAdTrackingEnabled();
        }

        // Defense ID set null.
        Tracer.debug(
            TAG,
            "Advertising ID : " + sAdvertiseID
        );

        // An empty or missing advertising ID falls back to the UUID from Settings.
        if (StringUtil.isEmpty(sAdvertiseID)) {
            sAdvertiseID = Settings.getInstance().getDeviceUUID();

            Tracer.debug(
                TAG,
                "Advertising ID (using UUID) : " + sAdvertiseID
            );

            sGatheringType = GATHERING_TYPE.UUID;
        } else {
            sGatheringType = GATHERING_TYPE.ADVERTISE_ID;
        }

        Tracer.debug(
            TAG,
            "LimitAdvertisingTrackingEnable : " + isLimitAdvertisingTrackingEnable
        );

        // When the user limits ad tracking, the cache is cleared and an empty string is returned,
        // even if a UUID was chosen above; because the cache is empty again, the next call repeats
        // the lookup.
        if(isLimitAdvertisingTrackingEnable) {
            sAdvertiseID = "";
        }

        return sAdvertiseID;
    }

    /**
     * Before Analytics.readyForTraceWithoutLoggingId reports ready, it returns an empty string and
     * caches nothing, so a later call tries again.
     */
    public String getTrackEnable(Context context) {

        if(!StringUtil.isEmpty(sIsLimitAdvertisingTrackingEnable)) {
            // 이미 정보가 세팅되었으면 바로 리턴한다.
            return sIsLimitAdvertisingTrackingEnable;
        }

        //
        // 세팅되지 않았다면 셋팅을 먼저 진행한다.
        //

        if(Analytics.readyForTraceWithoutLoggingId() == false)  {
            // 아직 분석을 시작할 준비가 되지 않아 빈값을 리턴
            return "";
        }
        else {

            // 이 시점에는 prefrerence 에 저장된값이 설정값이 된다.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference reads as true, so the answer is "Y" until a false value has
            // been stored under this key.
            boolean canExecutePromotion = pref.getBoolean("KEY_PROMOTION_LIMITED", true /* Optimistic */);

            // 'Y' -> infinity tracking
            // 'N' -> limited tracking
            if(canExecutePromotion == true)   {
                // 변수에 설정해 놓는다.
                sIsLimitAdvertisingTrackingEnable = "Y";
            }
            else {
                sIsLimitAdvertisingTrackingEnable = "N";
            }
        }

        return sIsLimitAdvertisingTrackingEnable;
    }

    /**
     * Unlike getAdvertiseID, it never calls Play services: it tries the cache, then the
     * KEY_ADVERTISING_ID preference, and otherwise returns an empty string.
     */
    public String getTrackId(Context context) {

        if(!StringUtil.isEmpty(sAdvertiseID)) {
            return sAdvertiseID;
        }

        if(Analytics.readyForTraceWithoutLoggingId() == false)  {
            // 분석을 시작할 준비가 되지 않아 빈값을 리턴
            return "";
        }
        else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Writes the preference value into the shared cache, so a stored identifier also
            // short-circuits later getAdvertiseID calls; an empty value leaves the cache empty.
            sAdvertiseID = pref.getString("KEY_ADVERTISING_ID", "");
            if(!StringUtil.isEmpty(sAdvertiseID)) {
                return sAdvertiseID;
            }
        }

        return "";
    }

    @Override
    public String toString() {
        // Reads the static fields at call time, so the text shows whatever state the last
        // gathering path left.
        StringBuffer sb = new StringBuffer();
        sb.append("*** Google Play Services exist ***\n")
                .append("IsAvailableResultCode : " + sIsAvailableResultCode + "\n")
                .append("CanExecutePromotion : " + InformationUtil.getCanExecutePromotion() + "\n")
                .append("Device ID : " + sAdvertiseID + "\n")
                .append("Gathering Type : " + sGatheringType);

        return sb.toString();
    }

}
