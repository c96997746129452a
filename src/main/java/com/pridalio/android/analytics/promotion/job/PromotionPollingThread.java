/*
 * Runs a background loop that asks the promotion server for campaign data and passes each response
 * to the UI builder and UI cache. execute() clears expired resources, then calls polling()
 * repeatedly; each pass builds request data, sends it through a request operation and waits on
 * mLock. The success and failure callbacks, wakeup() and polling() all meet on mLock. stop() only
 * reserves termination, which the loop honours at the top of a pass once at least one poll has
 * finished, and close() runs however the loop ends.
 */
package com.pridalio.android.analytics.promotion.job;

import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.job.WorkerThread;
import com.pridalio.android.analytics.common.network.PromotionRequest;
import com.pridalio.android.analytics.common.network.RequestLoggingAnalyticsDataOperation;
import com.pridalio.android.analytics.common.network.RequestOperation;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.TransactionIdCounter;
import com.pridalio.android.analytics.model.RequestData;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import java.util.HashMap;

/**
 * Polls the promotion server. Each pass sends one request, then waits on mLock for the polling
 * interval, or until wakeup() ends the wait.
 */
public class PromotionPollingThread extends WorkerThread{
    private static final String TAG = "PromotionPollingThread";
    
    /**
     * Set by wakeup() when the thread is neither waiting nor timed-waiting, and cleared again by
     * both request callbacks.
     */
    volatile boolean mWakeup = false;
    /**
     * Becomes true on the first successful response and nothing here sets it back, so it tells
     * whether any poll has ever succeeded.
     */
    volatile boolean mNetworkStable = false;

    /**
     * Counts finished passes, interrupted ones included; execute() needs it above zero before a
     * reserved stop can end the loop.
     */
    volatile int mPollingCount = 0;


    /**
     * Wait between polls in seconds, so the default 300 gives 300000 ms; at 0, Object.wait(0)
     * waits with no timeout until notified, and the success callback puts 300 back in that case.
     */
    int pollingInterval;
    
    private static final int INTERVAL_PROMOTION_POLLING = 300;
    
    public static final String NAME = "PromotionPollingThread";
    
    public PromotionPollingThread() {
        super();
        this.mName = NAME;
        this.pollingInterval = INTERVAL_PROMOTION_POLLING;
    }
    
    public boolean isNetworkStable() {
        return this.mNetworkStable;
    }

    private void setNetworkStable() {
        this.mNetworkStable = true;
    }

    private void addPollingCount() {
        this.mPollingCount++;
    }

    private int getPollingCount() {
        return this.mPollingCount;
    }
    
    /**
     * Records the stop only while the loop is running and neither interrupts nor notifies, so a
     * thread in its wait keeps waiting until the interval ends or wakeup() is called; when not
     * running the call does nothing.
     */
    @Override
    public void stop() {
        Tracer.debug(TAG, "Promotion Thread Termination Reserved...");
        
        if (mRunning) {
            mTerminationReserved = true;
        }
    }

    @Override
    public void execute() {
        Tracer.debug(TAG , "PromotionPollingThread start");

        PromotionUIBuilder uiBuilder = PromotionUIBuilder.getInstance();
        // Done once before the first request, not on later passes.
        uiBuilder.cleanupExpiredResource();
        
        try {
            while (mRunning) {
                // This check runs only after a poll returns. A reserved stop therefore takes
                // effect once the polling interval passes, or an interrupt or wakeup() ends the
                // wait.
                if (getPollingCount() > 0 && mTerminationReserved) {
                    //NOTE: Poll at least once even when the termination is reserved.
                    break;
                }
                
                polling();
            } 
        } finally {
            // Also reached when polling() throws an unchecked exception, so close() runs however
            // the loop ends.
            Tracer.debug(TAG , "PromotionPollingThread execute post process");
            close();
        }

        Tracer.debug(TAG , "PromotionPollingThread end");
    }
    
    /**
     * The request is issued while holding mLock; its callback runs before request() returns. The
     * wait that follows is the polling interval (in seconds), ended early by wakeup(). If no
     * request data could be built, nothing is sent, and the next pass comes after the same wait.
     */
    private void polling() {
        synchronized (mLock) {
            try {
                request();
                
                // The wait releases mLock, which lets the callbacks and wakeup() take it and
                // notify; the long literal keeps pollingInterval * 1000 in long arithmetic.
                mLock.wait(pollingInterval * 1000L);
            } catch (InterruptedException e) {
                // An interrupt from wakeup() lands here; the pass still counts, and unless a stop
                // is reserved the loop sends the next request at once.
                Tracer.debug(TAG , "====polling interrupted" + e.getMessage());
            }
        }
        
        addPollingCount();
    }
    
    /**
     * Making data object for promotion polling request.
     * 
     * @return data object.
     * @see RequestData
     * @see HashMap
     */
    private RequestData makePromotionPollingData() {
        Settings setting = Settings.getInstance();
        RequestData requestData = null;
        
        try {
            // Any exception while gathering values leaves requestData null, which request() treats
            // as nothing to send on this pass.
            HashMap<String, Object> mapParams = new HashMap<String, Object>();
            
            HashMap<String, Integer> headerParam = new HashMap<String, Integer>();  //CAMEL_CASE
            headerParam.put("transactionId", (int)TransactionIdCounter.getInstance().getTransactionId());
            mapParams.put("header", headerParam);
            
            mapParams.put("userId", InformationUtil.getCampaignUserId());           //CAMEL_CASE
            mapParams.put("appId", setting.getObjectForKey("appId"));               //CAMEL_CASE
            mapParams.put("appVersion", setting.getObjectForKey("appVersion"));     //CAMEL_CASE
            mapParams.put("operatingSystem", "aos");                                //CAMEL_CASE
            mapParams.put("countryCode", InformationUtil.getCountryCode());         //CAMEL_CASE
            mapParams.put("languageCode", InformationUtil.getLanguageCode());       //CAMEL_CASE
            mapParams.put("deviceId", InformationUtil.getDeviceId());               //CAMEL_CASE
            // Read from the UI builder on every pass, so the value follows whatever the builder
            // holds at that moment.
            mapParams.put("lastModifiedTime", PromotionUIBuilder.getInstance().getModifiedTime());
            mapParams.put("loggingUserId", InformationUtil.getCampaignDeviceId());  //CAMEL_CASE
            
            requestData = RequestData.createWithMapData(mapParams);
        } catch (Exception e) {
            Tracer.error(TAG, "====makePromotionPollingData : " + e.getMessage());
        }
        
        return requestData;
    }
    
    /**
     * Builds the request data, sends it to the host stored under promotionHost, and attaches
     * callbacks that feed the UI builder and cache and release the wait in polling(); when the
     * data is null nothing is sent and no callback runs, so polling() waits the full interval.
     */
    private void request() {
        Settings setting = Settings.getInstance();

        RequestData requestData = makePromotionPollingData();
        if (requestData != null) {
            Tracer.debug(TAG , "=> request promotion : " + requestData.toString());

            String promotionServerHost = setting.getObjectForKey("promotionHost");
            Tracer.debug(TAG , "=> request promotion : " + promotionServerHost);
            
            RequestLoggingAnalyticsDataOperation operation = new RequestLoggingAnalyticsDataOperation();
            
            operation.setOnCompleteListener(new RequestOperation.IOnCompleteListener<String>() {
                @Override
                public void onComplete(String response) {
                    Tracer.debug(TAG , "=> response promotion : " + response);
                    // Marked before parsing, so a response that later fails to parse still counts
                    // as the network being stable.
                    setNetworkStable();
                    
                    synchronized (PromotionPollingThread.this.mLock) {
                        try {
                            PromotionUIBuilder uiBuilder = PromotionUIBuilder.getInstance();
                            uiBuilder.addPromotionData(response);

                            PromotionUICache uiCache = PromotionUICache.getInstance();
                            // Pending show operations are cleared only after the new data is
                            // added; if adding throws, this step is skipped.
                            uiCache.cleanUpPendingShowOperation();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This block runs even when parsing threw, so waiters on mLock are
                            // still notified and a zero interval is still restored.
                            if (0 == PromotionPollingThread.this.pollingInterval) {
                                PromotionPollingThread.this.pollingInterval = INTERVAL_PROMOTION_POLLING;
                            }
                            
                            PromotionPollingThread.this.mWakeup = false;
                            PromotionPollingThread.this.mLock.notifyAll();
                        }
                    }

                    Tracer.debug(TAG, String.format("promotion fetch success.. length:%d polling:%d", response.length(), PromotionPollingThread.this.pollingInterval));
                }
            });
            
            operation.setOnFailListener(new RequestOperation.IOnFailListener() {
                @Override
                public void onFail(Exception e) {
                    // Failure releases the waiting thread the same way success does, without
                    // touching cached data. The next pass, after the interval, sends a new request.
                    synchronized (PromotionPollingThread.this.mLock) {
                        PromotionPollingThread.this.mWakeup = false;
                        PromotionPollingThread.this.mLock.notifyAll();
                    }

                    Tracer.debug(TAG, String.format("promotion data fetch fail, polling:%d", PromotionPollingThread.this.pollingInterval));
                }
            });
            
            operation.setRequest(new PromotionRequest(requestData, promotionServerHost));            
            operation.execute();
        }
    }
    
    @Override
    protected void close() {
        super.close();
    }
    
    /**
     * Ends the current wait early, choosing the action from a snapshot of the thread's state that
     * can change between the check and the action; a thread that was never created only logs a
     * warning.
     */
    public void wakeup() {
        if (null == mThread) {
            Tracer.debug(TAG, "[WARNING] promotion polling thread is null");
            
            return;
        }
        
        // WAITING matches a wait with no timeout, such as wait(0) when pollingInterval is 0, so a
        // notify under mLock is enough.
        if(mThread.getState() == Thread.State.WAITING) {            
            synchronized (mLock) {
                mLock.notifyAll();
            }
            
        } else if(mThread.getState() == Thread.State.TIMED_WAITING) {            
            // When the timed wait is the one in polling(), the InterruptedException is caught
            // there and the next pass starts immediately.
            mThread.interrupt();
            
        } else {
            // Any other state, such as being busy with a request, only records the flag, which the
            // callbacks clear again.
            mWakeup = true;
        }
        
    }
}
