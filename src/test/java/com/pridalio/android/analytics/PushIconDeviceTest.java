/*
 * Robolectric tests that run the analytics SDK against the support class's test server. They cover
 * the icon promotion's saved button image and the page it opens, the device ID falling back to a
 * stored UUID without Play Services, notifications posted from GCM and Tencent push messages, and
 * the public IP request. registerLauncher, receiveGcm, awaitNotification and textColor serve the
 * push tests. A launcher activity must be registered before a message arrives: one received
 * earlier posts nothing.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.network.PublicIPRequest;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.googleplayservices.GooglePlayServicesManager;
import com.pridalio.android.analytics.receiver.GcmBroadcastReceiver;
import com.pridalio.android.analytics.toastpromotion.ToastPromotionManager;
import com.pridalio.android.analytics.ui.ResourceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushIconDeviceTest extends AnalyticsTestSupport {
    /**
     * The Robolectric application; the helpers reach its package manager, notification manager and
     * resources through it.
     */
    final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void iconPromotionSavesItsButtonAndLaunchesItsPage() throws Exception {
        startSdk(null);
        ToastPromotionManager manager = ToastPromotionManager.getInstance();
        // Polls every 10 ms for up to 10 s until the path is no longer empty. If the deadline
        // passes first, the File check below fails instead of the loop hanging.
        long end = System.currentTimeMillis() + 10000;
        while (manager.getPromotionButtonImagePath().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // A positive length proves that image bytes were written, not just that a path was set.
        assertTrue(new File(manager.getPromotionButtonImagePath()).length() > 0);

        // 0 is the result when the page can open; the next test shows the nonzero results for
        // earlier states.
        assertEquals(0, manager.launchPromotionPage(mActivity));
        // Robolectric records the started intent instead of starting the activity, so its target
        // and extras can be read here.
        Intent page = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(mServer.url("/pages/icon"), page.getStringExtra("promotion_page_url"));
        // The click is also reported: the first request to /exec must carry promoId 301.
        assertEquals(301, mServer.await("/exec", 1).get(0).get("promoId").getAsInt());
        assertTrue(events(3).contains("reward_click 301"));
        awaitCall("mission [visit|1]");
        // Builds the page from the captured intent itself, so it reads the same promotion_page_url
        // extra.
        ActivityController<PromotionActivity> pageActivity = Robolectric.buildActivity(PromotionActivity.class, page).setup();
        // Expects the WebView to be the first child of the content view.
        WebView web = (WebView) ((ViewGroup) pageActivity.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(mServer.url("/pages/icon"), shadowOf(web).getLastLoadedUrl());
        pageActivity.get().finish();
        pageActivity.pause().stop().destroy();
        // The recorded "page true" entry must come before "page false", which the finish and
        // destroy calls above are expected to produce.
        assertTrue(mCalls.toString(), mCalls.indexOf("page true") < mCalls.indexOf("page false"));

        // Answers from Robolectric's package manager, where the app's own package is installed and
        // an unknown name is not.
        assertTrue(manager.isInstalledPackage(mApp.getPackageName()));
        assertFalse(manager.isInstalledPackage("no.such.game"));
        assertTrue(manager.getInstalledPackageList().contains(mApp.getPackageName()));

        // The user limits ad tracking: no button.
        InformationUtil.sCanExecutePromotion = false;
        // Even with the image already saved, the getter answers an empty path once promotion is
        // disallowed.
        assertEquals("", manager.getPromotionButtonImagePath());
    }

    @Test
    public void launchingThePageTellsWhatIsMissing() throws Exception {
        // Plain activity, before any SDK initialization.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each following step supplies one more precondition, and the returned nonzero code
        // changes with it.
        assertEquals(32768, ToastPromotionManager.getInstance().launchPromotionPage(activity));
        initializeSdk("game-without-icon", null);
        assertEquals(28679, ToastPromotionManager.getInstance().launchPromotionPage(mActivity));
        GameAnalytics.setUserId("player-1");
        awaitPollerIdle(1);
        assertEquals(32772, ToastPromotionManager.getInstance().launchPromotionPage(mActivity));
    }

    @Test
    public void deviceIdFallsBackToTheStoredUuidWithoutPlayServices() throws Exception {
        assertFalse(GooglePlayServicesManager.keepGoing(mApp));
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        // Edits the ApplicationInfo that the shadow package manager hands out, so code that reads
        // the manifest meta-data sees the new flag.
        ApplicationInfo info = packages.getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putBoolean("com.pridalio.android.analytics.ignoreGooglePlayServiceMissing", true);
        // With the ignore flag set to true, keepGoing answers true even though Play Services are
        // missing.
        assertTrue(GooglePlayServicesManager.keepGoing(mApp));

        Settings.getInstance().initialize(mApp);
        Analytics.initialize();
        ResourceUtil.initialize(mApp);
        CountDownLatch collected = new CountDownLatch(1);
        // The callback counts the latch down, so the await below fails if collection does not
        // finish within 10 s.
        GooglePlayServicesManager.collectDeviceInformation(mApp, collected::countDown);
        assertTrue(collected.await(10, TimeUnit.SECONDS));
        String uuid = Settings.getInstance().getDeviceUUID();
        GooglePlayServicesManager manager = GooglePlayServicesManager.getInstance();
        // Without Play Services the advertise ID is the stored device UUID, and toString reports
        // UUID as the gathering type.
        assertEquals(uuid, manager.getAdvertiseID(mApp));
        assertTrue(manager.toString().contains("Gathering Type : UUID"));
        set(GooglePlayServicesManager.class, "sAdvertiseID", "");
        // The cached static sAdvertiseID is emptied first, so this shows getTrackId still arrives
        // at the stored UUID.
        assertEquals(uuid, manager.getTrackId(mApp));
        assertEquals("Y", manager.getTrackEnable(mApp));

        // Limited ad tracking, as collection stores it.
        Settings.getInstance().updateUserAdvertisingId(mApp, uuid, false);
        set(GooglePlayServicesManager.class, "sIsLimitAdvertisingTrackingEnable", "");
        // With the cached flag emptied, the answer comes from the stored setting written just
        // above, so "N" instead of the earlier "Y".
        assertEquals("N", manager.getTrackEnable(mApp));
    }

    /**
     * Registers a MAIN/LAUNCHER activity for the app's package, so the package manager has a
     * launch intent for it.
     */
    void registerLauncher() {
        ComponentName launcher = new ComponentName(mApp, Activity.class);
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    void receiveGcm(Intent message) {
        // Targets GcmBroadcastReceiver and adds the "from" sender extra alongside the message's
        // data extras.
        message.setClass(mApp, GcmBroadcastReceiver.class).putExtra("from", "sender");
        // Creates the service and delivers the intent through startCommand with flags 0 and
        // startId 1.
        Robolectric.buildService(GcmBroadcastReceiver.class, message).create().startCommand(0, 1);
    }

    /**
     * Returns the first posted notification whose EXTRA_TITLE equals title, polling for up to 10
     * s, and throws AssertionError if none appears.
     */
    Notification awaitNotification(String title) throws Exception {
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs queued main-thread work on each pass, so a notification posted through the main
            // looper appears in the list.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                    return notification;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no notification " + title);
    }

    int textColor(Notification notification, String id) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so a text view's
        // colour can be read.
        View view = notification.contentView.apply(mApp, new FrameLayout(mApp));
        // id is a resource name such as "notification.title", resolved through ResourceUtil with
        // resource type "id".
        return ((TextView) view.findViewById(ResourceUtil.getResourceId(id, "id"))).getCurrentTextColor();
    }

    @Test
    public void gcmMessagePostsTheCustomNotificationThatOpensTheGame() throws Exception {
        registerLauncher();
        // The icon, mini icon and big picture values are drawable resource names. The title colour
        // has a '#' and the body colour does not.
        receiveGcm(new Intent().putExtra("title", "Sale").putExtra("body", "Half price").putExtra("cid", "77")
                .putExtra("psq", "5").putExtra("pexe", "Y").putExtra("ta_title_color", "#FF0000")
                .putExtra("ta_body_color", "00FF00").putExtra("ta_bg_color", "FFFFFF")
                .putExtra("ta_icon_url", "analytics_push_icon").putExtra("ta_mini_icon_url", "analytics_push_small_icon")
                .putExtra("ta_mini_icon_label", "new").putExtra("ta_big_picture_url", "analytics_push_big_picture"));
        Notification notification = awaitNotification("Sale");
        // getSavedIntent reads the intent wrapped in the notification's PendingIntent, that is,
        // what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("77", tap.getStringExtra("cid"));
        // The message's "body" reaches the tap intent under the key "content".
        assertEquals("Half price", tap.getStringExtra("content"));
        assertEquals("Y", tap.getStringExtra("pexe"));
        assertEquals("5", tap.getStringExtra("psq"));
        // The status-bar icon comes from ta_mini_icon_url, not ta_icon_url.
        assertEquals(ResourceUtil.getResourceId("analytics_push_small_icon", "drawable"), notification.icon);
        // The big picture is only checked for presence.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        // Colours with and without '#'.
        assertEquals(Color.RED, textColor(notification, "notification.title"));
        assertEquals(Color.GREEN, textColor(notification, "notification.text"));
        // No sound in the bundle: the default sound.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void emptyMessageOrNoLaunchIntentPostsNothing() throws Exception {
        // Arrives before registerLauncher, so there is no launch intent yet. The second message
        // has a launcher but no extras at all.
        receiveGcm(new Intent().putExtra("title", "Lost"));
        registerLauncher();
        receiveGcm(new Intent());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero notifications covers both messages.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tencentMessageOpensThePushIntentEvenWithoutJsonCustomContent() throws Exception {
        registerLauncher();
        // The push intent set here replaces the launcher intent as the tap target, as the action
        // check below shows.
        GameAnalytics.setPushIntent(new Intent("com.example.game.OPEN_EVENTS"));
        // Restricted to the app's package so only its receivers get it. The JSON custom_content
        // supplies cid, pexe and a title colour without '#'.
        mApp.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(mApp.getPackageName())
                .putExtra("title", "Event").putExtra("content", "Come back")
                .putExtra("custom_content", "{\"cid\":\"88\",\"pexe\":\"Y\",\"ta_title_color\":\"0000FF\"}"));
        Notification notification = awaitNotification("Event");
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.example.game.OPEN_EVENTS", tap.getAction());
        assertEquals("88", tap.getStringExtra("cid"));
        assertEquals(Color.BLUE, textColor(notification, "notification.title"));

        // Custom content that is not JSON still posts a notification. Only the values it would
        // carry are lost: cid becomes "" while content is kept.
        mApp.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(mApp.getPackageName())
                .putExtra("title", "Plain").putExtra("content", "Hello").putExtra("custom_content", "not json"));
        tap = shadowOf(awaitNotification("Plain").contentIntent).getSavedIntent();
        assertEquals("", tap.getStringExtra("cid"));
        assertEquals("Hello", tap.getStringExtra("content"));
    }

    @Test
    public void publicIpRequestAnswersTheCallersAddressOrThrowsTheCode() throws Exception {
        // The test server's /ip answers the caller's address with a trailing newline, and request
        // returns the body unchanged.
        assertEquals("127.0.0.1\n", new PublicIPRequest(null, mServer.url("/ip")).request());
        try {
            // A 404 page makes request throw, and the exception message must include the status
            // code.
            new PublicIPRequest(null, mServer.url("/no-such-page")).request();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }
}
