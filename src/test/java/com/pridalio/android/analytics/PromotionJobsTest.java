package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PromotionJobsTest extends AnalyticsTestSupport {

    @Test
    public void startPollsCachesAndWakesForTheNextPoll() throws Exception {
        startSdk(null);
        List<JsonObject> polls = mServer.records("/promotion");
        assertEquals(0, polls.get(0).get("lastModifiedTime").getAsLong());
        assertEquals("player-1", polls.get(0).get("userId").getAsString());
        PromotionUIBuilder builder = PromotionUIBuilder.getInstance();
        assertEquals(1500, builder.getModifiedTime());
        assertNotNull(builder.getResource(mServer.url("/images/popup.png")));
        assertTrue(mCalls.toString(), mCalls.contains("mission [welcome|100]"));
        List<String> events = new ArrayList<String>();
        for (JsonObject event : mServer.await("/log", 2)) {
            events.add(event.get("event").getAsString() + " " + event.get("campaignId").getAsString());
        }
        assertTrue(events.toString(), events.contains("campaign_achievement 21") && events.contains("campaign_reward 21"));

        // Another start polls again, for what changed after the highest modified time.
        JsonObject changed = mServer.promotion(102);
        changed.addProperty("modifiedTime", 2000);
        JsonArray adspaces = new JsonArray();
        adspaces.add("side_banner");
        changed.add("adspaceList", adspaces);
        mServer.putPromotion(changed);
        PromotionManager.getInstance().start();
        awaitPollerIdle(2);
        assertEquals(1500, mServer.records("/promotion").get(1).get("lastModifiedTime").getAsLong());
        assertEquals(2000, builder.getModifiedTime());
        assertNotNull(PromotionUICache.getInstance().getViewProperty("side_banner"));

        // stop() reserves the end; the thread ends when next woken, and a later start makes a new one.
        Thread first = poller();
        PromotionManager.getInstance().stop();
        PromotionManager.getInstance().start();
        first.join(5000);
        assertFalse(first.isAlive());
        assertEquals(2, mServer.records("/promotion").size());
        PromotionManager.getInstance().start();
        awaitPollerIdle(3);
        assertNotSame(first, poller());
    }
}
