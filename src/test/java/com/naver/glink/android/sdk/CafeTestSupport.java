/*
 * Base for Robolectric tests. Before each test it starts a CafeServer, builds a set-up Activity
 * and calls Glink.init in activity mode against the server's URL. After each test it closes the
 * SDK, logs out and stops the server. The helpers drive the main looper. await polls a condition
 * while idling the looper, because responses come from other threads and are posted back to it.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.login.SignInService;
import com.naver.glink.server.CafeServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Starts the stub cafe server on loopback and a game activity with glink initialized against it.
 */
public abstract class CafeTestSupport {

    protected CafeServer server;
    protected Activity activity;

    @Before
    public void startCafe() throws Exception {
        server = CafeServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Subclasses may call init again to switch the API type or turn off activity mode.
        init(GlinkConfiguration.ApiType.CAFE, true);
    }

    @After
    public void stopCafe() {
        GlinkSdk.close(activity);
        LoginManager.logout(activity);
        server.stop();
    }

    protected void init(GlinkConfiguration.ApiType apiType, boolean activityMode) {
        // The server's URL changes with each start, so the configuration is built after server is
        // set.
        GlinkConfiguration configuration = new GlinkConfiguration(apiType, server.getUrl(), 100);
        configuration.activityMode = activityMode;
        Glink.init(activity, configuration);
    }

    /** Signs the account in through the sign-in stand-in. */
    protected void signIn(String account) {
        SignInService.setAccountName(account);
        // A one-element array, because the lambda cannot assign a captured local.
        final boolean[] done = new boolean[1];
        LoginManager.login(activity, isLoggedIn -> done[0] = true).setForceLogin(true).start();
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        // Wall-clock deadline of five seconds. A condition that never holds fails the test instead
        // of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idling runs every main-looper task that is already due, including callbacks posted
            // from network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets the nickname check's delay pass. */
    protected static void idleFor(long millis) {
        // Advances the looper's clock, so delayed posts due within millis run now without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected void awaitNickname(String nickname) {
        await(() -> {
            android.widget.TextView view = (android.widget.TextView) activity.findViewById(R.id.header_nickname);
            // isShown() needs the view and all its ancestors to be visible, so a hidden header
            // does not count.
            return view != null && view.isShown() && nickname.contentEquals(view.getText());
        });
    }

    protected String text(int id) {
        // Throws a NullPointerException if the id is not in the current layout.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
