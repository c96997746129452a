/*
 * Tracks how ready the SDK is and sends campaign events to the logging host.
 * readyForTraceWithoutLoggingId() needs the volatile initialized flag and InformationUtil's
 * device-id flag, and readyForPromotion() also needs a non-empty campaign user id. Each trace
 * method supplies an event name to traceCampaignEvent, which builds the JSON body on the caller's
 * thread and posts it from a new thread through RequestLoggingAnalyticsDataOperation. Failures are
 * only logged, and no complete listener is set, so the response is dropped.
 */
package com.pridalio.android.analytics.common;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;

import java.util.HashMap;

/**
 * The SDK's state (initialized, ready) and the campaign events it sends to the logging server.
 */
public class Analytics {
    static final String TAG = "Analytics";

    /**
     * Volatile so that a thread other than the one that called initialize() sees the change.
     */
    static volatile boolean sInitialized = false;

    public static void initialize() {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static boolean readyForTraceWithoutLoggingId() {
        return isInitialized() && InformationUtil.isDeviceIdCollectionComplete();
    }

    public static boolean readyForPromotion() {
        return readyForTraceWithoutLoggingId() && !StringUtil.isEmpty(InformationUtil.getCampaignUserId());
    }

    public static void traceCampaignAchievement(String campaignId) {
        traceCampaignEvent("campaign_achievement", campaignId);
    }

    public static void traceCampaignReward(String campaignId) {
        traceCampaignEvent("campaign_reward", campaignId);
    }

    public static void traceCampaignExposure(String campaignId) {
        traceCampaignEvent("campaign_exposure", campaignId);
    }

    public static void traceCampaignClick(String campaignId) {
        traceCampaignEvent("campaign_click", campaignId);
    }

    public static void traceRewardClick(String campaignId) {
        traceCampaignEvent("reward_click", campaignId);
    }

    /**
     * Sends one event on its own thread, so the caller is not blocked.
     */
    static void traceCampaignEvent(final String event, final String campaignId) {
        // Before initialize() the event is dropped, not queued. Only this flag is checked, so an
        // event can still leave with an empty deviceId or a null userId.
        if (!isInitialized()) {
            return;
        }
        // Settings.initialize must already have run, because getObjectForKey reads its
        // preferences.
        final Settings settings = Settings.getInstance();
        HashMap<String, Object> header = new HashMap<String, Object>();
        // The transaction id is taken here, on the caller's thread, so ids rise in call order even
        // though the sends race each other.
        header.put("transactionId", TransactionIdCounter.getInstance().getTransactionId());
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("header", header);
        map.put("appId", settings.getObjectForKey("appId"));
        map.put("deviceId", InformationUtil.getCampaignDeviceId());
        map.put("userId", InformationUtil.getCampaignUserId());
        map.put("event", event);
        map.put("campaignId", campaignId);
        // The body is fixed before the thread starts, so it carries the values at call time.
        final RequestData requestData = RequestData.createWithMapData(map);
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestLoggingAnalyticsDataOperation op = new RequestLoggingAnalyticsDataOperation();
                op.setOnFailListener(new RequestOperation.IOnFailListener() {
                    @Override
                    public void onFail(Exception e) {
                        Tracer.debug(TAG, event + " fail " + e.getMessage());
                    }
                });
                // loggingHost is read inside the thread at send time. Without a stored value it is
                // the Settings default.
                op.setRequest(new PromotionRequest(requestData, settings.getObjectForKey("loggingHost")));
                op.execute();
            }
        }).start();
    }
}
