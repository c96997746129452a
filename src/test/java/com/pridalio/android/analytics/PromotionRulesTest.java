/*
 * Tests of promotion rules: how Promotion parses a map, how visibility blocks are stored in the
 * SQLite cache and expire, the show queue with the codes showPromotion and hidePromotion return,
 * and what a failed image download does to a waiting show and the next poll. Promotions come from
 * the stub server's JSON file. Altered copies are put back with putPromotion before startSdk, so
 * the first poll serves them.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;
import com.pridalio.android.analytics.promotion.view.PromotionUIBuilder;
import com.pridalio.android.analytics.promotion.view.PromotionUICache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PromotionRulesTest extends AnalyticsTestSupport {

    @Test
    public void parsingNeedsEveryKeyButTheViewPropertyAndReadsRewards() throws Exception {
        // createWithMapData takes an org.json object, so the Gson promotion is converted through
        // its string.
        JSONObject popup = new JSONObject(mServer.promotion(101).toString());
        Promotion promotion = Promotion.createWithMapData(popup);
        assertEquals(0.8f, promotion.getPromotionViewProperty().getPortImgHorizontalRatio(), 0);
        assertEquals(Promotion.LandingType.WebLink, promotion.getLandingType());
        assertEquals(1000, promotion.getModifiedTime());
        assertTrue(promotion.isPromotion() && promotion.isStartMission());
        // Without impressionPosition the promotion still parses but has no view property; without
        // name it does not parse at all.
        popup.remove("impressionPosition");
        assertNull(Promotion.createWithMapData(popup).getPromotionViewProperty());
        popup.remove("name");
        assertNull(Promotion.createWithMapData(popup));

        assertEquals(Promotion.LandingType.DeepLink,
                Promotion.createWithMapData(new JSONObject(mServer.promotion(102).toString())).getLandingType());

        // Promotion 201 is a reward, not a promotion. Its reward fields are read, its modifiedTime
        // reads 0 and its expire null.
        Promotion reward = Promotion.createWithMapData(new JSONObject(mServer.promotion(201).toString()));
        assertFalse(reward.isPromotion());
        assertEquals("gold", reward.getRewardCode());
        assertEquals(50, reward.getRewardValue());
        assertEquals(0, reward.getModifiedTime());
        assertNull(reward.getExpire());
    }

    @Test
    public void blockingFor24HoursEndsButForeverStays() throws Exception {
        // Only the builder is initialized, with the application context; no SDK start or poll is
        // needed.
        PromotionUIBuilder.initialize(RuntimeEnvironment.getApplication());
        PromotionUIBuilder builder = PromotionUIBuilder.getInstance();
        builder.setPromotionVisibility("day", PromotionUIBuilder.PROMOTION_INVISIBLE_24HR);
        builder.setPromotionVisibility("ever", PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
        assertFalse(builder.isPromotionVisible("day"));
        assertFalse(builder.isPromotionVisible("ever"));

        SQLiteDatabase db = new PromotionSQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Back-dates every stored block by 25 hours, past the 24-hour window: the day block ends
        // and the forever block stays.
        db.execSQL("update promotion_visivility set regdate = datetime('now', '-25 hours')");
        db.close();
        assertTrue(builder.isPromotionVisible("day"));
        assertFalse(builder.isPromotionVisible("ever"));
        // Setting visible lifts even a forever block.
        builder.setPromotionVisibility("ever", PromotionUIBuilder.PROMOTION_VISIBLE);
        assertTrue(builder.isPromotionVisible("ever"));

        // an upgrade drops the tables and makes them anew
        builder.setPromotionVisibility("ever", PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER);
        PromotionSQLHelper helper = new PromotionSQLHelper(RuntimeEnvironment.getApplication());
        db = helper.getWritableDatabase();
        // onUpgrade from 1 to 2 drops and recreates the tables, losing the forever block set just
        // before.
        helper.onUpgrade(db, 1, 2);
        db.close();
        assertTrue(builder.isPromotionVisible("ever"));
    }

    @Test
    public void showsQueueInOrderAndResultCodesTellWhy() throws Exception {
        // A copy of promotion 101 with a new id, an end date already past and its own adspace
        // old_popup.
        JsonObject expired = mServer.promotion(101);
        expired.addProperty("promoId", 103);
        expired.addProperty("promoDateEnd", "2020-06-01 00:00:00.000");
        JsonArray adspaces = new JsonArray();
        adspaces.add("old_popup");
        expired.add("adspaceList", adspaces);
        mServer.putPromotion(expired);
        startSdk(null);

        PromotionManager manager = PromotionManager.getInstance();
        // An unknown adspace and an expired promotion each give their own nonzero code before
        // anything is shown.
        assertEquals(28677, manager.showPromotion("no_such_adspace", mActivity));
        assertEquals(28672, manager.showPromotion("old_popup", mActivity));
        assertEquals(0, manager.showPromotion("main_popup", mActivity));
        // The banner waits behind the popup; asking again while it is last changes nothing.
        assertEquals(28674, manager.showPromotion("main_banner", mActivity));
        assertEquals(28673, manager.showPromotion("main_banner", mActivity));
        // The queued banner has no view yet. Hiding the popup shows it, and hiding the popup again
        // gives a code because it is no longer shown.
        assertNull(PromotionUICache.getInstance().getView("main_banner"));
        assertEquals(0, manager.hidePromotion("main_popup"));
        assertNotNull(PromotionUICache.getInstance().getView("main_banner").getParent());
        assertEquals(28673, manager.hidePromotion("main_popup"));

        // With this flag off, even a showable popup gets its own refusal code.
        InformationUtil.sCanExecutePromotion = false;
        assertEquals(28678, manager.showPromotion("main_popup", mActivity));
    }

    @Test
    public void failedImageDownloadFailsTheWaitingShowAndRefetchesEverything() throws Exception {
        // A copy of 102 with id 104, modifiedTime 1800 and an image that fails to download, on
        // broken_banner.
        JsonObject broken = mServer.promotion(102);
        broken.addProperty("promoId", 104);
        broken.addProperty("modifiedTime", 1800);
        broken.addProperty("portraitImgUrl", "{base}/images/missing.png");
        JsonArray adspaces = new JsonArray();
        adspaces.add("broken_banner");
        broken.add("adspaceList", adspaces);
        mServer.putPromotion(broken);
        startSdk(null);
        // The failed image keeps the builder's modified time at 0, not 1800 or the 1500 of a clean
        // start.
        assertEquals(0, PromotionUIBuilder.getInstance().getModifiedTime());

        // Queued without its image, which wakes the polling thread to fetch it again.
        PromotionManager manager = PromotionManager.getInstance();
        assertEquals(0, manager.showPromotion("broken_banner", mActivity));
        awaitPollerIdle(2);
        // Because the time stayed 0, the next poll asks from 0 again, fetching every promotion
        // anew.
        assertEquals(0, mServer.records("/promotion").get(1).get("lastModifiedTime").getAsLong());
        // The waiting show ends in a load failure reported to the listener. The banner was never
        // shown, so hiding it gives a code.
        assertTrue(mCalls.toString(), mCalls.contains("fail broken_banner 28675"));
        assertEquals(28673, manager.hidePromotion("broken_banner"));
    }
}
