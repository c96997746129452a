/*
 * Coordinates promotions. It starts or wakes one polling thread once Analytics reports readiness.
 * It reports promotion and push-campaign executions to the host in the promotionExecHost setting,
 * and it shows or hides promotion views through PromotionUICache. When its job ends, the polling
 * thread calls completeScheduledJob, which drops the thread so that the next start creates a fresh
 * one. start, stop and completeScheduledJob lock this instance while they use the thread field.
 */
package com.pridalio.android.analytics.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.interfaces.IPromotionManager;
import com.pridalio.android.analytics.promotion.job.PromotionPollingThread;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.enums.PromotionViewAnimationType;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.util.HashMap;

public class PromotionManager implements IPromotionManager, IScheduledJobListener {

    final static String TAG = "PromotionManager";

    static PromotionManager sInstance = new PromotionManager();
    /**
     * Set by initialize; nothing in this class reads it.
     */
    static Context sContext = null;

    /**
     * Holds at most one polling thread; null before the first start that passes the readiness
     * check, and again after completeScheduledJob.
     */
    PromotionPollingThread mPromotionPollingThread;

    public static PromotionManager getInstance() {
        return sInstance;
    }

    public static void initialize(Context context) {
        sContext = context;
        PromotionUIBuilder.initialize(context);
    }

    public boolean isNetworkStable() {
        // Without a polling thread the network is reported as not stable.
        if(mPromotionPollingThread != null) {
            return mPromotionPollingThread.isNetworkStable();
        }
        return false;
    }

    public void onDeviceIdCollect() {
        Tracer.debug(TAG, "@onDeviceIdCollect()");
        // Device ID collection is one trigger for start, which still returns early if Analytics is
        // not ready for promotions.
        this.start();
    }

    /**
     * Send Promotion Execute Information to ToastLogging Server.
     */
    public void notifyCampaignShowToServer(Promotion promotion) {
        // Promotion executions send the ID as promoId with campaignId 0; the request ID is set to
        // the same value for the log lines.
        RequestData requestData = makePromotionExecData(promotion.getPromoId(), false);
        requestData.setId(promotion.getPromoId());
        notifyCampaignExecution(requestData);
    }

    /**
     * Send Campaign Execute Information to ToastLogging Server.
     */
    public void notifyPushCampaignStart(int campaignId) {
        // Push campaigns use the mirrored layout: promoId 0 and campaignId set.
        RequestData requestData = this.makePromotionExecData(campaignId, true);
        requestData.setId(campaignId);
        notifyCampaignExecution(requestData);
    }

    /**
     * Notify Campaign With RequestData
     */
    private void notifyCampaignExecution(final RequestData requestData) {
        // The request runs on a new thread so callers, including UI code, return at once; success
        // and failure are only logged.
        Thread promotionExecuteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // makePromotionExecData returns null when building fails, and a null request is
                // skipped here.
                if ( requestData != null ) {
                    final String promotionExecServerHost = Settings.getInstance().getObjectForKey("promotionExecHost");
                    Tracer.debug(TAG, "Notify Campaign Server : " + promotionExecServerHost);

                    RequestLoggingAnalyticsDataOperation op = new RequestLoggingAnalyticsDataOperation();
                    op.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {
                        @Override
                        public void onComplete(String body) {
                            Tracer.debug(TAG, "execute_promotion success " + requestData.getId() + " " + body);
                        }
                    });
                    op.setOnFailListener(new RequestOperation.IOnFailListener() {
                        @Override
                        public void onFail(Exception e) {
                            Tracer.debug(TAG, "execute_promotion fail " + requestData.getId() + " " + e.getMessage());
                        }
                    });
                    Tracer.debug(TAG, "execute_promotion \n" + requestData.getJsonData());
                    op.setRequest(new PromotionRequest(requestData, promotionExecServerHost));
                    op.execute();
                }
            }
        });

        promotionExecuteThread.start();
    }

    /**
     * Builds the request body: a header holding a new transaction ID, plus user, app, device,
     * logging-user and country fields. For example, campaign 42 gives promoId 0 and campaignId 42,
     * while promotion 42 gives promoId 42 and campaignId 0. Any exception is logged and null is
     * returned.
     */
    private RequestData makePromotionExecData(int campaignOrPromotionId, boolean isCampaignId) {
        Settings setting = Settings.getInstance();
        RequestData requestData = null;

        try {
            HashMap<String, Integer> header = new HashMap<String, Integer>();
            // The counter value is cast to int to fit the Integer header map.
            int txnId = (int)TransactionIdCounter.getInstance().getTransactionId();
            header.put("transactionId", txnId);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("header", header);
            map.put("userId", InformationUtil.getCampaignUserId());
            map.put("appId", setting.getObjectForKey("appId"));
            map.put("deviceId", InformationUtil.getDeviceId());
            map.put("loggingUserId", InformationUtil.getCampaignDeviceId());
            map.put("countryCode", InformationUtil.getCountryCode());
            map.put("os", "aos");
            if (isCampaignId) {
                map.put("promoId", 0);
                map.put("campaignId", campaignOrPromotionId);
            } else {
                map.put("promoId", campaignOrPromotionId);
                map.put("campaignId", 0);
            }
            Tracer.debug(TAG, "campaignOrPromotionId:" + campaignOrPromotionId + " / isCampaignId:" + isCampaignId + " / txnId:" + txnId);

            requestData = RequestData.createWithMapData(map);
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        }
        return requestData;
    }

    /**
     * Setup scheduler for check campaign.
     * and send push campaign execute log into server
     */
    @Override
    public synchronized void start() {

        // Nothing starts until Analytics is ready; later triggers such as onDeviceIdCollect call
        // start again.
        if(Analytics.readyForPromotion() == false) {
            return;
        }

        Settings settings = Settings.getInstance();

        String pushExec = settings.getObjectForKey("pexe");
        // A stored pexe entry marks a pending push campaign start, which is reported with its cid;
        // pexe is then removed so a later start does not report it again.
        if(pushExec != null) {
            String campaignId = settings.getObjectForKey("cid");
            Tracer.debug(TAG, "Start push campaign : " + campaignId);
            PromotionManager.getInstance().notifyPushCampaignStart(Integer.valueOf(campaignId));
            settings.removeObjectForKey("pexe");
            settings.removeObjectForKey("cid_for_notify");
        }

        // The thread is created only once; further starts wake the existing thread instead of
        // creating a second one.
        if(mPromotionPollingThread == null) {
            Tracer.debug(TAG, "Promotion Polling Thread Create & start..");
            mPromotionPollingThread = new PromotionPollingThread();
            mPromotionPollingThread.setScheduledJobListener(this);
            mPromotionPollingThread.start();
        }
        else {
            Tracer.debug(TAG, "Promotion Polling Thread wakeup..");
            mPromotionPollingThread.wakeup();
        }
    }

    @Override
    public synchronized void stop() {
        if(mPromotionPollingThread != null) {
            // Stops the thread but keeps the reference, so the next start wakes this same object
            // rather than creating a new one.
            mPromotionPollingThread.stop();
        }
    }

    public void wakeupPollingThread() {
        Log.w(TAG, "wakeup promotion polling thread..");
        // Does nothing when no polling thread exists; this method does not take the instance lock.
        if(mPromotionPollingThread != null) {
            mPromotionPollingThread.wakeup();
        }
    }

    // 캠페인 실행시 알림 리스너 등록
    @Override
    public void setOnCampaignListener(GameAnalytics.CampaignListener onCampaignListener) {
        // The same listener is passed to both PromotionUIBuilder and PromotionUICache.
        PromotionUIBuilder.getInstance().setOnCampaignListener(onCampaignListener);
        PromotionUICache.getInstance().setOnCampaignListener(onCampaignListener);
    }

    @Override
    public int showPromotion(String adspaceName, Activity parent) {
        // Shows the promotion without animation and with lifeTime 0.
        return showPromotion(adspaceName, parent, PromotionViewAnimationType.ANIMATION_NONE.getType(), 0);
    }

    @Override
    public int showPromotion(String adSpaceName, Activity parent, int animation, int lifeTime) {
        int resultCode = 0;
        // When InformationUtil reports promotions disabled, the fixed code 28678 is returned
        // without touching the view cache; otherwise the cache's result code is returned.
        if(!InformationUtil.getCanExecutePromotion()) {
            Tracer.debug(TAG, "[Warning] campaign is disabled by user");
            // campaign disabled by device user
            resultCode = 28678;
        } else {
            PromotionUICache uiCache = PromotionUICache.getInstance();
            resultCode = uiCache.setVisibility(adSpaceName, true, animation, parent, lifeTime, false);
        }

        return resultCode;
    }

    @Override
    public int hidePromotion(String adSpaceName) {
        return hidePromotion( adSpaceName, PromotionViewAnimationType.ANIMATION_NONE.getType() );
    }

    @Override
    public int hidePromotion(String adSpaceName, int animation) {
        PromotionUICache uiCache = PromotionUICache.getInstance();
        // Hiding needs no parent activity or lifetime, so null and 0 are passed.
        return uiCache.setVisibility( adSpaceName, false, animation, null, 0, false);
    }

    @Override
    public void completeScheduledJob(String scheduledName) {
        // Called by the polling thread when its job ends; it detaches the listener and clears the
        // field under the same lock as start, so the next start builds a new thread.
        synchronized (this) {
            if (mPromotionPollingThread != null) {
                Tracer.debug(TAG,  "completeScheduledJob: " + scheduledName);
                mPromotionPollingThread.setScheduledJobListener(null);
                mPromotionPollingThread = null;
            }
        }
    }

}
