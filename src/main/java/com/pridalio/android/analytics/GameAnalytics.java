package com.pridalio.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.googleplayservices.GooglePlayServicesManager;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;
import com.pridalio.android.analytics.ui.ResourceUtil;

import java.util.List;

/**
 * The game's entry points: initializeSDK, setUserId, the campaign listener and the push intent.
 */
public class GameAnalytics {
    static final String TAG = "GameAnalytics";

    public interface CampaignListener {
        void onMissionComplete(List<String> missionList);

        void onCampaignVisibilityChanged(String adspaceName, boolean show);

        void onCampaignLoadSuccess(String adspaceName);

        void onCampaignLoadFail(String adspaceName, CampaignException e);

        void onCampaignClick(String landingUrl);

        void onPromotionVisibilityChanged(boolean show);
    }

    /**
     * Static: one push intent for the process, null until set.
     */
    static Intent sPushIntent;

    /**
     * The intent a push notification opens instead of the app's launch intent.
     */
    public static void setPushIntent(Intent intent) {
        sPushIntent = intent;
    }

    public static Intent getPushIntent() {
        return sPushIntent;
    }

    /**
     * The same listener goes to both promotion managers.
     */
    public static void setCampaignListener(CampaignListener listener) {
        PromotionManager.getInstance().setOnCampaignListener(listener);
        ToastPromotionManager.getInstance().setOnCampaignListener(listener);
    }

    /**
     * Starts the SDK from the game's activity. When a push notification launched it (extras pexe
     * and cid), the campaign is kept for the promotion manager to report. Once the device id is
     * collected, the icon promotion is fetched and the promotion manager starts.
     */
    public static void initializeSDK(Activity activity, String appId, String appVersion, final boolean useLoggingUserId) {
        // Only the application context is passed on; the activity is read just for its launch
        // intent.
        final Context context = activity.getApplicationContext();
        Settings settings = Settings.getInstance();
        // Initialized before any key is stored.
        settings.initialize(context);
        settings.setObjectForKey("appId", appId);
        settings.setObjectForKey("appVersion", appVersion);

        Intent launchIntent = activity.getIntent();
        // Both extras must be non-empty; one alone is not recorded.
        if (launchIntent != null && !StringUtil.isEmpty(launchIntent.getStringExtra("pexe"))
                && !StringUtil.isEmpty(launchIntent.getStringExtra("cid"))) {
            Tracer.debug(TAG, "launched by push campaign " + launchIntent.getStringExtra("cid"));
            settings.setObjectForKey("pexe", launchIntent.getStringExtra("pexe"));
            settings.setObjectForKey("cid", launchIntent.getStringExtra("cid"));
        }

        Analytics.initialize();
        ResourceUtil.initialize(context);
        PromotionManager.initialize(context);
        ToastPromotionManager.getInstance().initialize(context);
        GooglePlayServicesManager.collectDeviceInformation(context, new InformationUtil.IOnLoadInformation() {
            @Override
            public void onComplete() {
                // Inside the callback, the toast promotion info is requested first, then the
                // promotion manager is told the device id is collected.
                ToastPromotionManager.getInstance().getToastPromotionInfo(useLoggingUserId);
                PromotionManager.getInstance().onDeviceIdCollect();
            }
        });
    }

    /**
     * Sets the campaign user id and starts the promotion manager.
     */
    public static void setUserId(String userId) {
        // The id is stored before start is called; every call starts the promotion manager again.
        Settings.getInstance().setObjectForKey("campaign_userId", userId);
        PromotionManager.getInstance().start();
    }
}
