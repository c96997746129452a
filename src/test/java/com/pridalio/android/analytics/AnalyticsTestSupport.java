/*
 * Base for the promotion SDK tests. Before each test it puts fresh instances and initial values
 * into the SDK's static fields by reflection and starts a new stub PromotionServer from a JSON
 * file. After each test it lets the polling thread reach its idle wait, then ends that thread and
 * stops the server. Tests read what the SDK sent through the server's await and records, and what
 * it reported through mListener in mCalls. awaitPollerIdle syncs the two: it returns only once the
 * polling thread sits in its interval wait and the main looper has run what was posted.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.googleplayservices.GooglePlayServicesManager;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.job.PromotionPollingThread;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;
import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.stub.PromotionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the promotion server for each test, resets the SDK's singletons (they outlive a test in
 * Robolectric's sandbox), and starts the SDK the way a game does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestSupport {
    protected PromotionServer mServer;
    protected Activity mActivity;
    /**
     * Synchronized because awaitCall reads it in a loop while callbacks add to it, possibly from
     * another thread.
     */
    protected final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Turns each callback into one string, such as "loaded main_popup" or "fail broken_banner
     * 28675". Tests match these exact strings, so changing a format breaks them.
     */
    protected final GameAnalytics.CampaignListener mListener = new GameAnalytics.CampaignListener() {
        public void onMissionComplete(List<String> missions) { mCalls.add("mission " + missions); }
        public void onCampaignVisibilityChanged(String adspace, boolean show) { mCalls.add("visible " + adspace + " " + show); }
        public void onCampaignLoadSuccess(String adspace) { mCalls.add("loaded " + adspace); }
        public void onCampaignLoadFail(String adspace, CampaignException e) { mCalls.add("fail " + adspace + " " + e.getErrorCode()); }
        public void onCampaignClick(String url) { mCalls.add("click " + url); }
        public void onPromotionVisibilityChanged(boolean show) { mCalls.add("page " + show); }
    };

    /**
     * Each singleton is replaced with a new one, through create where needed since it reaches
     * non-public constructors. mModifiedTime goes back to 0, so every test's first poll asks with
     * lastModifiedTime 0.
     */
    @Before
    public void resetSdkAndStartServer() throws Exception {
        set(PromotionManager.class, "sInstance", new PromotionManager());
        set(PromotionUICache.class, "sInstance", create(PromotionUICache.class));
        set(PromotionUIBuilder.class, "sInstance", create(PromotionUIBuilder.class));
        set(PromotionUIBuilder.class, "mModifiedTime", 0L);
        set(ToastPromotionManager.class, "sInstance", create(ToastPromotionManager.class));
        set(GooglePlayServicesManager.class, "sAdvertiseID", "");
        set(GooglePlayServicesManager.class, "sIsLimitAdvertisingTrackingEnable", "");
        set(NotificationUtil.class, "mInstance", null);
        set(Analytics.class, "sInitialized", false);
        set(InformationUtil.class, "sDeviceIdCollectionComplete", false);
        set(ResourceUtil.class, "sContext", null);
        // One test turns this flag off, so it is set back here for the next test.
        InformationUtil.sCanExecutePromotion = true;
        GameAnalytics.sPushIntent = null;
        // A new server per test, so requests recorded by an earlier test are not counted.
        mServer = new PromotionServer("stubs/servers/promotion-campaigns.json", 0);
    }

    @After
    public void stopPollingAndServer() throws Exception {
        // The thread must first be in its idle wait, so stop and the wakeup land while it waits in
        // polling. stop marks the end, and the wakeup lets the thread see it and exit; join allows
        // up to 5 s.
        Thread poller = poller();
        if (poller != null) {
            awaitPollerIdle(0);
            PromotionManager.getInstance().stop();
            PromotionManager.getInstance().wakeupPollingThread();
            poller.join(5000);
        }
        mServer.stop();
    }

    /**
     * The game's start: initializeSDK from its activity and setUserId, with the Settings hosts
     * pointed at the stub server; returns once the first poll is handled.
     */
    protected void startSdk(Intent launchIntent) throws Exception {
        // One poll means startSdk returns with the first round of promotions handled.
        initializeSdk("demo-game", launchIntent);
        GameAnalytics.setUserId("player-1");
        awaitPollerIdle(1);
    }

    /**
     * The activity is built from the launch intent. All four Settings hosts point at paths of the
     * stub server and the listener is set, all before initializeSDK, so its first requests reach
     * the stub and its first callbacks reach mCalls.
     */
    protected void initializeSdk(String appId, Intent launchIntent) {
        mActivity = Robolectric.buildActivity(Activity.class, launchIntent).setup().get();
        Settings settings = Settings.getInstance();
        settings.initialize(mActivity);
        settings.setObjectForKey("promotionHost", mServer.url("/promotion"));
        settings.setObjectForKey("promotionExecHost", mServer.url("/exec"));
        settings.setObjectForKey("toastPromotionInfoHost", mServer.url("/icon"));
        settings.setObjectForKey("loggingHost", mServer.url("/log"));
        GameAnalytics.setCampaignListener(mListener);
        GameAnalytics.initializeSDK(mActivity, appId, "1.0", false);
    }

    /**
     * Waits (up to 10 s) until the listener has had that call.
     */
    protected void awaitCall(String call) throws Exception {
        // Checks every 10 ms up to a 10 s deadline; on timeout the assertion message lists every
        // call seen.
        long end = System.currentTimeMillis() + 10000;
        while (!mCalls.contains(call) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(mCalls.toString(), mCalls.contains(call));
    }

    /**
     * Waits for that many campaign events and returns them as "event campaignId".
     */
    protected List<String> events(int count) throws Exception {
        // Each log record becomes "event campaignId", e.g. "campaign_reward 21". Tests pass
        // running totals, e.g. 2 after start and 3 once a popup has shown.
        List<String> events = new ArrayList<String>();
        for (JsonObject event : mServer.await("/log", count)) {
            events.add(event.get("event").getAsString() + " " + event.get("campaignId").getAsString());
        }
        return events;
    }

    /**
     * Finds the live thread named PromotionPollingThread.NAME among all threads. It returns null
     * when none runs, and a different Thread object after a restart.
     */
    static Thread poller() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (PromotionPollingThread.NAME.equals(thread.getName()) && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Waits until the server has had the given number of polls and the polling thread waits out
     * its interval, then runs what it posted to the main looper.
     */
    protected void awaitPollerIdle(int polls) throws Exception {
        // The server wait comes first, so the idle state found is the one after the given poll,
        // not the one before it.
        mServer.await("/promotion", polls);
        long end = System.currentTimeMillis() + 10000;
        Thread poller;
        // poller() is asked again each round because the thread may not exist yet or may have been
        // replaced.
        while (!waitsForWakeup(poller = poller()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("polling thread idle", waitsForWakeup(poller));
        // Runs what the thread posted to the main looper, so UI and listener effects are in place
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In mLock.wait(interval) of polling(), not in another wait (SQLite runs on its own thread here).
     */
    static boolean waitsForWakeup(Thread poller) {
        // Only a timed wait can be the interval wait. The Object frames of wait sit on top of the
        // stack and are skipped, and the first other frame decides. Object.wait above polling
        // gives true; Object.wait above a database call gives false.
        if (poller == null || poller.getState() != Thread.State.TIMED_WAITING) {
            return false;
        }
        for (StackTraceElement frame : poller.getStackTrace()) {
            if (!frame.getClassName().equals(Object.class.getName())) {
                return frame.getMethodName().equals("polling");
            }
        }
        return false;
    }

    /**
     * Writes a static field of any access; the null target means instance fields can't be set.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Calls the no-argument constructor even when it is not public.
     */
    static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
