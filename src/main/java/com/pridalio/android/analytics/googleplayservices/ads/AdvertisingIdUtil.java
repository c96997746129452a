/*
 * Fetches the Google advertising ID and the limit-ad-tracking flag on a new background thread and
 * hands them to a single registered callback. initialize must store a context first.
 * requestAdvertisingId then registers the listener and starts a worker. If Play services throws,
 * the worker reports a null id and false.
 */
package com.pridalio.android.analytics.googleplayservices.ads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pridalio.android.analytics.common.utils.Tracer;

import java.io.IOException;

public class AdvertisingIdUtil {

    static final String TAG = "AdvertisingIdUtil";
    /**
     * Set by initialize and read by every worker thread; requestAdvertisingId throws an Error
     * while it is still null.
     */
    static Context sApplicationContext = null;

    public interface IOnLoadAdvertisingPolicy {
        void onComplete(String id, boolean isLimitAdTrackingEnabled);
    }

    // listener is only one
    static IOnLoadAdvertisingPolicy sListener = null;

    /**
     * Replaces the single listener; passing null removes it, and workers then drop their result.
     */
    public static void setOnLoadAdvertisingPolicy(IOnLoadAdvertisingPolicy listener) {
        if(sListener != listener) {
            sListener = null;
        }
        sListener = listener;
    }

    public static void initialize(Context context) {
        sApplicationContext = context;
    }

    /**
     * Request ADs Policy to google play service.
     * The request runs on a separate thread.
     * You should assigned callback to fetch result.
     */
    public static void requestAdvertisingId(IOnLoadAdvertisingPolicy listener) {
        if(sApplicationContext == null) {
            throw new Error("initialize!");
        }
        AdvertisingIdUtil.setOnLoadAdvertisingPolicy(listener);
        // Each call starts a new thread; several lookups can be in flight at once.
        new AdvertisingPolicyProcess().start();
    }

    private static class AdvertisingPolicyProcess extends Thread {
        @Override
        public void run() {
            String advertisingId = null;
            boolean isLimitAdvertisingTrackingEnable = false;
            AdvertisingIdClient.Info info = null;

            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(sApplicationContext);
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
                Tracer.error(TAG, "Unknown Execption @AdvertisingPolicyProcess : " + e.getMessage());
            }

            // Both values keep their defaults, null and false, when the lookup failed.
            if(info != null) {
                advertisingId = info.getId();
                isLimitAdvertisingTrackingEnable = info.isLimitAdTrackingEnabled();
            }

            if(sListener != null) {
                sListener.onComplete(advertisingId, isLimitAdvertisingTrackingEnable);
            }
        }
    }

}
