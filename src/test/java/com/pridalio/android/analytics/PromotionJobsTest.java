/*
 * End-to-end tests of promotion polling and display through the stub server. After startSdk they
 * inspect the recorded /promotion, /exec and /log requests, the builder and view cache, and
 * mCalls. Further rounds run through PromotionManager.start and awaitPollerIdle with the running
 * poll count. They cover the first poll and its caching, polling for newer changes, stopping and
 * restarting the polling thread with its expired-image purge and timed polls, a popup and a banner
 * on screen, and a push launch reported once.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.job.PromotionPollingThread;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PromotionJobsTest extends AnalyticsTestSupport {

    @Test
    public void startPollsCachesAndWakesForTheNextPoll() throws Exception {
        startSdk(null);
        // The first poll asks with lastModifiedTime 0, from the reset in AnalyticsTestSupport, and
        // already carries the user id set in startSdk.
        List<JsonObject> polls = mServer.records("/promotion");
        assertEquals(0, polls.get(0).get("lastModifiedTime").getAsLong());
        assertEquals("player-1", polls.get(0).get("userId").getAsString());
        PromotionUIBuilder builder = PromotionUIBuilder.getInstance();
        // The builder keeps the highest modifiedTime among the promotions it took in, 1500 here,
        // and the next poll sends it.
        assertEquals(1500, builder.getModifiedTime());
        assertNotNull(builder.getResource(mServer.url("/images/popup.png")));
        assertTrue(mCalls.toString(), mCalls.contains("mission [welcome|100]"));
        List<String> events = events(2);
        assertTrue(events.toString(), events.contains("campaign_achievement 21") && events.contains("campaign_reward 21"));

        // Another start polls again, for what changed after the highest modified time.
        JsonObject changed = mServer.promotion(102);
        // A changed copy of promotion 102, newer than 1500 and placed on side_banner, is served
        // from now on.
        changed.addProperty("modifiedTime", 2000);
        JsonArray adspaces = new JsonArray();
        adspaces.add("side_banner");
        changed.add("adspaceList", adspaces);
        mServer.putPromotion(changed);
        PromotionManager.getInstance().start();
        awaitPollerIdle(2);
        assertEquals(1500, mServer.records("/promotion").get(1).get("lastModifiedTime").getAsLong());
        // The builder moves up to 2000 and caches the new adspace's view property.
        assertEquals(2000, builder.getModifiedTime());
        assertNotNull(PromotionUICache.getInstance().getViewProperty("side_banner"));

        // stop() reserves the end; the thread ends when next woken, and a later start makes a new one.
        Thread first = poller();
        PromotionManager.getInstance().stop();
        // The start right after stop wakes the first thread, which then ends. The poll count still
        // at 2 shows it ended without polling.
        PromotionManager.getInstance().start();
        first.join(5000);
        assertFalse(first.isAlive());
        assertEquals(2, mServer.records("/promotion").size());
        PromotionSQLHelper cache = new PromotionSQLHelper(mActivity);
        // Stores an image whose expiry time has already passed, in the cache the SDK reads.
        cache.setResource(new byte[] {1}, "expired-image", "2020-01-01 00:00:00");
        PromotionManager.getInstance().start();
        awaitPollerIdle(3);
        // This start makes a new thread, whose first round is the third poll.
        assertNotSame(first, poller());
        // A new polling thread first drops expired images.
        assertNull(cache.getResource("expired-image"));
        assertNotNull(cache.getResource(mServer.url("/images/popup.png")));

        // Unwoken, the thread polls again once its interval (seconds) has passed.
        Field interval = PromotionPollingThread.class.getDeclaredField("pollingInterval");
        interval.setAccessible(true);
        Field thread = PromotionManager.class.getDeclaredField("mPromotionPollingThread");
        thread.setAccessible(true);
        interval.setInt(thread.get(PromotionManager.getInstance()), 1);
        PromotionManager.getInstance().start();
        assertEquals(5, mServer.await("/promotion", 5).size());
    }

    @Test
    public void popupShowsReportsBlocksAndHides() throws Exception {
        startSdk(null);
        PromotionManager manager = PromotionManager.getInstance();
        // 0 means shown, and the popup view is now attached.
        assertEquals(0, manager.showPromotion("main_popup", mActivity));
        ViewGroup popup = PromotionUICache.getInstance().getView("main_popup");
        assertNotNull(popup.getParent());
        assertTrue(mCalls.toString(), mCalls.contains("loaded main_popup") && mCalls.contains("visible main_popup true"));
        // Showing reports promotion 101 to /exec and logs an exposure for campaign 11 as the third
        // log event.
        JsonObject report = mServer.await("/exec", 1).get(0);
        assertEquals(101, report.get("promoId").getAsInt());
        assertTrue(events(3).contains("campaign_exposure 11"));

        // A web link opens in the browser.
        popup.findViewById(1).performClick();
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(mServer.url("/pages/welcome"), browser.getDataString());

        // "Don't show again" (repeat option 1: for 24 hours), then the close button.
        popup.findViewById(3).performClick();
        popup.findViewById(2).performClick();
        // The close button detaches the popup and reports it hidden. With the 24-hour block set,
        // showing again returns a nonzero code instead of 0.
        assertEquals(null, popup.getParent());
        assertTrue(mCalls.contains("visible main_popup false"));
        assertEquals(28676, manager.showPromotion("main_popup", mActivity));
    }

    @Test
    public void bannerSitsAtItsMarginOpensDeepLinkAndHidesAfterLifeTime() throws Exception {
        startSdk(null);
        PromotionManager manager = PromotionManager.getInstance();
        // The 1000 passed here is the lifetime waited out below.
        assertEquals(0, manager.showPromotion("main_banner", mActivity, 1, 1000));
        ViewGroup banner = PromotionUICache.getInstance().getView("main_banner");
        View image = banner.findViewById(1);
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        // The top margin is 5% of the screen height cut to an int, e.g. 800 px gives 40.
        assertEquals((int) (0.05f * screenHeight), ((RelativeLayout.LayoutParams) image.getLayoutParams()).topMargin);
        // A deep-link click reaches the listener as its URL and logs a click for campaign 12.
        image.performClick();
        assertTrue(mCalls.toString(), mCalls.contains("click game://shop"));
        assertTrue(events(4).contains("campaign_click 12"));

        // lifeTime 1000 ms, then the 250 ms slide out.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(null, banner.getParent());
        // Not a repeatable impression: shown once only.
        assertEquals(28676, manager.showPromotion("main_banner", mActivity));
    }

    @Test
    public void launchFromPushReportsTheCampaignOnce() throws Exception {
        // With these push extras on the launch intent, initializeSDK reports campaign 77 to /exec
        // with promoId 0.
        startSdk(new Intent().putExtra("pexe", "Y").putExtra("cid", "77"));
        JsonObject report = mServer.await("/exec", 1).get(0);
        assertEquals(77, report.get("campaignId").getAsInt());
        assertEquals(0, report.get("promoId").getAsInt());
        // A further start and poll must not send that report again.
        PromotionManager.getInstance().start();
        awaitPollerIdle(2);
        assertEquals(1, mServer.records("/exec").size());
    }
}
