/*
 * Drives the example end to end against the two local stub servers. The analytics Settings hosts
 * are pointed at the promotion stub's paths and the cafe stub's URL goes into the launch intent.
 * The test then polls showPromotion until the code changes, reads the exec call the stub recorded,
 * and hides the promotion. Next it opens glink, clicks login and waits for the profile header to
 * fill. Work the SDKs post to the main looper only runs when the test idles it, which is why await
 * and idle sit between the steps. Both servers are stopped in the finally, even after a timeout.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.login.SignInService;
import com.naver.glink.server.CafeServer;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.stub.PromotionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Runs the example under Robolectric (the Android host here): starts the stub promotion and cafe
 * servers on loopback, points the SDKs at them, launches {@link GameActivity} and prints what
 * happened. README: "Run the example".
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        PromotionServer promotions = new PromotionServer("stubs/servers/promotion-campaigns.json", 0);
        CafeServer cafe = CafeServer.start();
        try {
            // Settings is initialized with the application before any key is set. The hosts are in
            // place before the activity is built, since its onCreate starts the analytics SDK.
            Settings settings = Settings.getInstance();
            settings.initialize(RuntimeEnvironment.getApplication());
            settings.setObjectForKey("promotionHost", promotions.url("/promotion"));
            settings.setObjectForKey("promotionExecHost", promotions.url("/exec"));
            settings.setObjectForKey("toastPromotionInfoHost", promotions.url("/icon"));
            settings.setObjectForKey("loggingHost", promotions.url("/log"));
            // The player's account at the sign-in stand-in.
            SignInService.setAccountName("alice");

            // setup() runs the activity through create, start and resume, so both SDKs are already
            // initialized when get() returns.
            GameActivity game = Robolectric.buildActivity(GameActivity.class,
                    new Intent().putExtra(GameActivity.EXTRA_CAFE_HOST, cafe.getUrl())).setup().get();

            // 28677: no promotion data yet; the first poll brings it.
            int[] code = new int[1];
            // The one-element array lets the lambda keep the last code it saw, because a lambda
            // cannot assign a local variable.
            await(() -> (code[0] = game.showPromotion()) != 28677);
            System.out.println("example: showPromotion -> " + code[0]);
            System.out.println("example: show reported to the promotion server: " + promotions.await("/exec", 1).get(0));
            System.out.println("example: hidePromotion -> " + game.hidePromotion());
            // Runs the main-looper work the hide posted before glink is opened over the same
            // activity.
            idle();

            game.openCommunity();
            // With no account signed in, the profile tab shows the login button; glink's views
            // arrive later, so this waits for them to appear.
            await(() -> shown(game.findViewById(R.id.login_button)));
            System.out.println("example: glink opened at the profile tab, not logged in: login button shown");
            game.findViewById(R.id.login_button).performClick();
            // Visibility alone is not enough here, because the nickname is only bound when the
            // member data arrives. The text must also be non-empty.
            await(() -> shown(game.findViewById(R.id.header_nickname)) && text(game, R.id.header_nickname).length() > 0);
            System.out.println("example: profile bound: nickname " + text(game, R.id.header_nickname)
                    + ", level " + text(game, R.id.header_grade) + ", articles " + text(game, R.id.article_count)
                    + ", comments " + text(game, R.id.written_comment_count));
        } finally {
            promotions.stop();
            cafe.stop();
        }
    }

    /**
     * Assumes the view exists and is a TextView; it is only called after the header has been seen.
     */
    private static String text(GameActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static boolean shown(View view) {
        // isShown is true only when the view and each of its ancestors are visible and the view is
        // attached.
        return view != null && view.isShown();
    }

    private static void idle() {
        // Robolectric's paused main looper runs nothing on its own; idle runs every task due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the SDKs answer on their own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 10 second deadline is wall-clock time. A condition that already holds returns before
        // any idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("example: timed out");
            }
            idle();
            // The sleep gives the SDKs' own threads time to post their answers.
            Thread.sleep(10);
        }
    }
}
