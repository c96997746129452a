/*
 * Turns a JSON promotion list into cached promotion views and the image bytes they need.
 * addPromotionData parses each entry, tracks the newest modified time, and calls makeView for each
 * adspace or reward key that has no view yet. makeView fetches images into the SQL-backed resource
 * store through downloadResource, then posts the pending view operation to the main thread.
 * getResource serves stored bytes later and wakes the polling thread when a URL is not stored yet.
 * The SQL helper, both radio-button bitmaps and the modified-time watermark are static shared
 * state, and initialize must run before anything that touches the helper or the bitmaps.
 */
package com.pridalio.android.analytics.promotion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.dao.PromotionSQLHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One eagerly built instance is held in sInstance and the constructor is private, so getInstance
 * is the only way to reach it, while most state lives in static fields.
 */
public class PromotionUIBuilder {
    static final String TAG = "PromotionUIBuilder";
    static PromotionUIBuilder sInstance = new PromotionUIBuilder();
    static PromotionSQLHelper sPromotionSqlHelper = null;
    private static String REWARD_PREFIX = "reward";

    /**
     * Builds the cache key for reward entries, used in place of an adspace name; for example
     * reward_id "42" gives "reward_42".
     */
    public static String getRewardKey(String reward_id) {
        return String.format("%s_%s", REWARD_PREFIX, reward_id);
    }

    public Bitmap getUncheckedImageBitmap() {
        return mUncheckedImageBitmap;
    }

    public Bitmap getCheckedImageBitmap() {
        return mCheckedImageBitmap;
    }

    /**
     * Replaces the listener that addPromotionData calls with completed missions; passing null
     * removes it.
     */
    public void setOnCampaignListener(
            GameAnalytics.CampaignListener campaignListener) {
        if (mCampaignListener != campaignListener)
            mCampaignListener = null;
        mCampaignListener = campaignListener;
    }

    /**
     * Both bitmaps stay null until initialize decodes them from the Base64 strings below.
     */
    static Bitmap mUncheckedImageBitmap;
    static Bitmap mCheckedImageBitmap;
    static String mUnCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NjMzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NjIzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pp6LF/kAAAFCSURBVHja7NtBSgJxFMfxNyPWPVpJBnWGaGHkMXThsovUqkXUNQIX0hkMhnIleodEHMjp9/IvDdEFnPf9wQ8HZ/U+82dm9bKqquxPTtWB2lNP1GM77GzUuTpWn9X3+s2sBnCk3qkjNbdmZqs+qbfqug7gw7+oVxYjr+q1Wu6f9H2g4T2X6bT/nICuft/UlsXKl3qepxdetOEtzTzwE/Chi47FzMwBNuklGDGlA1QWOLkFDwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAATQUoA8//6QDzwABLBxgHBpj4ysyZLqYWc23uwk9AoT4GfPo+c8HqbPrDvwQ36oPtFoybmm168v391y/7Z2vOV2mH9rs+3z7woVfqwl94tlufL+o3vwUYAA/gS6DbNVMyAAAAAElFTkSuQmCC";
    static String mCheckedRadioButton = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA3NpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNS1jMDE0IDc5LjE1MTQ4MSwgMjAxMy8wMy8xMy0xMjowOToxNSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpjNWU5YWZmMS1kYTlhLTRhYzQtODljNS1kZjkzNjdhNjI1MjMiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6MThCOEY5NUYzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6MThCOEY5NUUzNTZCMTFFNEIyQTM4QUY1QTA1NTQ4MDUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIChNYWNpbnRvc2gpIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6OGYxOGU2NDktNWFkNC00N2NmLWJjMjItMzZhMjMzNTBmMDgxIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOmM1ZTlhZmYxLWRhOWEtNGFjNC04OWM1LWRmOTM2N2E2MjUyMyIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PuPdhtoAAAJgSURBVHja7Ju/TsJAHMd/1Wh5DiejJroyYhw0usIT4ODowgphYdPJkKLPwGZoiHHiATQhahiIvoPFQJDzd9LGShC5u/659u6XfENDE9LPp9fSu/RnEEJgprYwRcwhZgNjQrJriOljbMwN5sm/0/AJWMdcYM4wK5DOmmCuMeeYD78ACn+LOQA16h5zhBl5Z/pSIXha++5o/x4B2/j5iFkFteoTs7vi3vBUgweXuUhHwDNubIKa9UIFDN2boIo1ogIIKFxagBagBWgBWoDKAhI762s0GlCtVsV/iCSwLMsihmHQkUsqlYrQb0GS4b2Uy2U1BMyDF5UAaYAXkQBpgeeVAGmC99Jut9MhgAe+VCqlYwREAS+tgKjgpRQQJbx0AqKGl0pAHPCBCBgMBmQ8HicSXliA4zgkl8uRQqHALSFOeCEBHrx3UPl8nlkCTmljhecWMAvPI0EGeC4Bf8GzSJAFnlnAf/DLSJAJnknAsvCLJMgGzySg0+kQ0zSZDt4vQUZ45kug1WpxSajX61LCc90EeSSwJip47r/BMCVECS/0IEQlZDKZRMMLPwoHKSEO+EAmQ0FIiAs+sOmwiIQ44QNdD+CREDd84AsiLBJkgA9lRWgZCbLAh7YktkiCTPChrgnOkyAbPK1Q3xCxbRuazSZks1no9XpQq9X0KzJagBagBWgBWoAWIJcAlRsm3umbon2FB8AbFWArLOCOXgI7uPEAarbN7dER0MVYCp59ytzVrbPuFyPMMeYKpg3Gaa2Je+ZPXOZf3eNe0VbaU/hpn19LOLSDeaU3PJi2z3f9O78EGADNLvwh6JNL4QAAAABJRU5ErkJggg==";
    /**
     * Highest modified time seen across all parsed promotions, shared by every caller because it
     * is static; failures put it back to 0.
     */
    static long mModifiedTime = 0;

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long modified_time) {
        mModifiedTime = modified_time;
    }

    /**
     * Must be called before any method that uses sPromotionSqlHelper, since that field is null
     * until here; calling it again replaces the helper and re-decodes both bitmaps, and
     * BitmapFactory yields null if the bytes are not a decodable image.
     */
    public static void initialize(Context context) {
        sPromotionSqlHelper = new PromotionSQLHelper(context);
        byte[] buffer = Base64.decode(mUnCheckedRadioButton, Base64.DEFAULT);
        mUncheckedImageBitmap = BitmapFactory.decodeByteArray(buffer, 0,
                buffer.length);

        buffer = Base64.decode(mCheckedRadioButton, Base64.DEFAULT);
        mCheckedImageBitmap = BitmapFactory.decodeByteArray(buffer, 0,
                buffer.length);
    }

    private PromotionUIBuilder() {

    }

    public static PromotionUIBuilder getInstance() {
        return sInstance;
    }

    public void cleanupExpiredResource() {
        sPromotionSqlHelper.cleanupExpiredResource();
    }

    /**
     * Returns how many entries were parsed; a JSONException ends the loop early and the count so
     * far is returned, while other exceptions, such as a ClassCastException from the casts below,
     * propagate to the caller.
     */
    public int addPromotionData(String promotionList) throws Exception {
        int total = 0;
        try {
            boolean error = false;
            JSONObject jsonList = new JSONObject(promotionList);
            // User type falls back to 10 when "userType" is absent or not an int; that failure is
            // only printed and parsing goes on.
            int type = 10;
            try {
                type = jsonList.getInt("userType");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // getJSONArray throws if "promotionList" is missing, which lands in the catch below
            // and resets the watermark.
            JSONArray promotions = jsonList.getJSONArray("promotionList");
            if (promotions != null) {
                List<String> missionList = new ArrayList<String>();
                int size = promotions.length();
                for (int i = 0; i < size; i++) {
                    JSONObject pObject = (JSONObject) promotions.get(i);
                    Promotion pi = Promotion.createWithMapData(pObject);
                    pi.setUserType(type);
                    // Counts every parsed entry, promotion or reward, whether or not its view was
                    // built.
                    total++;
                    long modified_time = pi.getModifiedTime();
                    // Keeps the maximum, for example stored 100 then entries 150 and 120 leave
                    // 150.
                    if (getModifiedTime() < modified_time)
                        setModifiedTime(modified_time);
                    // A promotion is registered once per listed adspace; any other entry is
                    // treated as a reward and keyed with getRewardKey.
                    if (pi.isPromotion()) {
                        JSONArray adspaces = pObject.getJSONArray("adspaceList");
                        int adspaceSize = adspaces.length();
                        for (int j = 0; j < adspaceSize; j++) {
                            String adspace = (String) adspaces.get(j);
                            // Adspaces that already have a view are skipped, so repeated polls do
                            // not download the same images again.
                            if (!PromotionUICache.getInstance().isExistView(
                                    adspace)) {
                                if (!makeView(adspace, pi, true))
                                    error = true;
                            }
                            Tracer.debug(TAG, String.format(
                                    "adspace : %s promotion_id : %d", adspace,
                                    pi.getPromoId()));
                        }

                        if (pi.isStartMission()) {
                            Tracer.debug(
                                    TAG,
                                    "start mission : " + pi.getCustomKey()
                                            + " / " + pi.getCustomValue());
                            // Missions are joined as "key|value", for example "level|5", and
                            // collected for one listener call.
                            missionList.add(pi.getCustomKey() + "|"
                                    + pi.getCustomValue());
                        }
                    } else {
                        String rewardKey = getRewardKey(pi.getPromoId() + "");
                        // Same skip rule as for adspaces, applied to the reward key.
                        if (!PromotionUICache.getInstance().isExistView(
                                rewardKey)) {
                            if (!makeView(rewardKey, pi, true))
                                error = true;
                        }
                        // Achievement and reward are traced for every reward entry, even when its
                        // view already existed or failed to build.
                        Analytics.traceCampaignAchievement(pi.getCampaignId()
                                + "");
                        Analytics.traceCampaignReward(pi.getCampaignId() + "");
                        Tracer.debug(TAG,
                                String.format("reward_id : %d", pi.getPromoId()));
                    }
                }

                // Called at most once per call, with all missions, on the calling thread rather
                // than through mHandler.
                if (mCampaignListener != null && missionList.size() > 0)
                    mCampaignListener.onMissionComplete(missionList);

                // One failed view discards the watermark gathered above, including the times of
                // entries that did succeed.
                if (error)
                    setModifiedTime(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // As for a failed view: the next poll asks for everything again.
            setModifiedTime(0);
        }
        return total;
    }

    /**
     * Returns null while the URL is not stored, and the download then happens on the polling
     * thread, so callers have to ask again later.
     */
    public byte[] getResource(String url) {
        byte[] resource = sPromotionSqlHelper.getResource(url);
        if (resource == null) {
            // Trigger resource download
            Tracer.info(TAG, "wakeup promotion thread for dowloading image .."
                    + url);
            PromotionManager.getInstance().wakeupPollingThread();
        }

        return resource;
    }

    /**
     * Bound to the main looper, so cache callbacks run on the UI thread whichever thread built the
     * views.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    GameAnalytics.CampaignListener mCampaignListener;

    /**
     * Posted rather than called directly so the cache is notified on the main thread; the code and
     * message are passed through unchanged.
     */
    private void notifyPendingOperationFail(final String adspace,
            final String url) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                PromotionUICache
                        .getInstance()
                        .notifyPendingOperationFail(
                                adspace,
                                28675,
                                String.format("can't load image [%s]", url));
            }
        });
    }

    /**
     * Records the view property before any download, so it stays set even when the method returns
     * false; every download runs blocking network I/O on the calling thread.
     */
    public boolean makeView(final String adspace, final Promotion pi,
            final boolean trigger_pending) {
        boolean success = true;
        final PromotionUICache uiCache = PromotionUICache.getInstance();
        uiCache.setViewProperty(adspace, pi);

        // close button
        if (pi.getImpressionType().equals("popup")) {
            // Popups need a close image; if it cannot be fetched, the method stops before trying
            // the portrait and landscape images.
            if (!downloadResource(pi.getCloseImgUrl(), pi.getExpire())) {
                notifyPendingOperationFail(adspace, pi.getCloseImgUrl());
                return false;
            }
        }

        boolean hasPortraitResource = downloadResource(pi.getPortraitImgUrl(),
                pi.getExpire());
        boolean hasLandscapeResource = downloadResource(
                pi.getLandscapeImgUrl(), pi.getExpire());

        // One orientation is enough, for example a stored portrait image with an empty landscape
        // URL still succeeds.
        if (!hasPortraitResource && !hasLandscapeResource) {
            StringBuffer error_buffer = new StringBuffer();
            // The two parts are joined with no separator, giving "port <url>land <url>".
            error_buffer.append("port " + pi.getPortraitImgUrl());
            error_buffer.append("land " + pi.getLandscapeImgUrl());

            notifyPendingOperationFail(adspace, error_buffer.toString());
            return false;
        }

        // Trigger view result
        if (trigger_pending)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs only when trigger_pending is true; with false, the resources are
                    // fetched but the pending operation is left waiting.
                    uiCache.executePendingOperation(adspace);
                }
            });

        return success;
    }

    /**
     * Null or empty URLs count as failure, and a URL already in the store counts as success
     * without checking expire or fetching again.
     */
    private boolean downloadResource(String url, String expire) {
        if (url == null || url.length() == 0)
            return false;

        byte[] resource = sPromotionSqlHelper.getResource(url);

        if (resource != null) // already stored in db
            return true;

        InputStream is = null;
        HttpURLConnection conn = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            // Connect and read each time out after 10 seconds, and a timeout is caught below and
            // reported as a failed download.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();
            byte[] tmp = new byte[1024];
            // Copies in 1 KB chunks until read returns -1, which marks the end of the stream.
            for (int n; (n = is.read(tmp)) > 0;)
                baos.write(tmp, 0, n);
            // Bytes are stored only after the whole body has been read, so a broken transfer
            // leaves nothing stored.
            sPromotionSqlHelper.setResource(baos.toByteArray(), url, expire);
            return true;
        } catch (Exception e) {
            Tracer.debug(TAG, "downloadResource fail.." + e.getMessage());
        } finally {
            // Runs on both the success and failure paths, closing the stream and connection before
            // the method returns.
            try {
                if (is != null)
                    is.close();
                if (conn != null)
                    conn.disconnect();
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();

            }

        }
        return false;
    }

    public static String PROMOTION_INVISIBLE_FOREVER = "INVISIBLE_FOREVER";
    public static String PROMOTION_INVISIBLE_24HR = "INVISIBLE_24HR";
    public static String PROMOTION_VISIBLE = "VISIBLE";

    /**
     * Always clears the stored row first and re-adds it only for the two hidden types, so VISIBLE
     * or any other string just clears it; a null type throws.
     */
    public void setPromotionVisibility(String adspace, String type) {
        sPromotionSqlHelper.deletePromotionVisivility(adspace);
        if (type.equals(PROMOTION_INVISIBLE_24HR)
                || type.equals(PROMOTION_INVISIBLE_FOREVER))
            sPromotionSqlHelper.addPromotionVisivility(adspace, type);
    }

    /**
     * Answered entirely by the SQL helper from the rows written by setPromotionVisibility.
     */
    public boolean isPromotionVisible(String adspace) {
        return sPromotionSqlHelper.isPromotionVisible(adspace);
    }

    public List<String> getBlockedPromotionList() {
        return sPromotionSqlHelper.getBlockedPromotionList();
    }

    /**
     * Drops every queued callback and message, including pending view and failure posts, before
     * the instance is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } finally {
            super.finalize();
        }
    }

}
