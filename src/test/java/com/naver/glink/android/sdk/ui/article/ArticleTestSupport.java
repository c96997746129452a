/*
 * Base for the article and write screen tests. Before each test it starts a local CafeServer and a
 * plain activity, initialises glink against the server URL and registers an Otto subscriber that
 * appends article events to events; after each test it unregisters, takes glink's tab screens off,
 * closes the SDK, logs out and stops the server. Subclasses call start or openArticle, find rows
 * with awaitRow and drive them with click. await keeps idling the main looper because server
 * answers come from other threads and are handled there.
 */
package com.naver.glink.android.sdk.ui.article;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.login.SignInService;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.server.CafeServer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The stub cafe server on loopback, a game activity with glink started over it against the server,
 * and the bus events posted meanwhile.
 */
public abstract class ArticleTestSupport {

    protected CafeServer server;
    protected Activity activity;
    /**
     * Filled by the recorder in the order events are posted; JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    protected final List<Object> events = new ArrayList<>();

    /**
     * Subscribes to both the article change and the article written events and adds them to the
     * same list.
     */
    public class EventRecorder {
        @Subscribe
        public void onChanged(ArticleFragment.ArticleChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onWritten(com.naver.glink.android.sdk.ui.write.WriteFragment.ArticleWrittenEvent event) {
            events.add(event);
        }
    }

    private final EventRecorder recorder = new EventRecorder();

    @Before
    public void startCafe() throws Exception {
        server = CafeServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Glink.init(activity, new GlinkConfiguration(GlinkConfiguration.ApiType.CAFE, server.getUrl(), 100));
        // Registered after Glink.init so every event posted during the test reaches the list.
        BusProvider.getInstance().register(recorder);
    }

    @After
    public void stopCafe() {
        // Unregistered first, so events posted while closing are not added to the list.
        BusProvider.getInstance().unregister(recorder);
        // the screens over the tabs leave first, as a back press would take them
        if (BackStackHelper.containsEntry(activity.getFragmentManager(), TabsHelper.TAB_BACK_STACK_TAG)) {
            activity.getFragmentManager().popBackStackImmediate(TabsHelper.TAB_BACK_STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The SDK is closed and the account logged out before the server stops.
        GlinkSdk.close(activity);
        LoginManager.logout(activity);
        server.stop();
    }

    /** Signs the account in and starts glink with its tabs. */
    protected void start(String account) {
        // Chooses which account the sign-in service signs in.
        SignInService.setAccountName(account);
        final boolean[] done = new boolean[1];
        // The callback sets done whatever the login result, and forced login signs in even if
        // already signed in.
        LoginManager.login(activity, isLoggedIn -> done[0] = true).setForceLogin(true).start();
        await(() -> done[0]);
        Glink.start(activity, Tab.Type.HOME);
        // Idling lets the fragment transactions started by Glink.start run.
        idle();
    }

    /** Signs the account in, starts glink and opens the article. */
    protected ArticleFragment openArticle(String account, int articleId) {
        start(account);
        // showArticle only asks for the article screen; the wait below covers its fragment
        // transaction and the server answer.
        TabsHelper.showArticle(articleId);
        await(() -> fragment() != null && fragment().getListView() != null
                && fragment().getListView().getChildCount() > 3);
        return fragment();
    }

    protected ArticleFragment fragment() {
        // The fragment is added under its class name as tag; null while the article screen is not
        // shown.
        return (ArticleFragment) activity.getFragmentManager().findFragmentByTag(ArticleFragment.class.getName());
    }

    /** The shown row whose text view of the id has the text, or null. */
    protected View row(int id, String text) {
        ListView list = fragment().getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a view of that id give null and are skipped.
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected View awaitRow(int id, String text) {
        // Waits first and then searches again to return the row itself.
        await(() -> row(id, text) != null);
        return row(id, text);
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        // Gives up after five seconds; idling before each check lets work already queued count.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets SafeClickListener take the next click. */
    protected static void click(View view) {
        // Advancing the main looper's clock 700 ms lets the click after a previous one pass
        // SafeClickListener, and idle afterwards runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        view.performClick();
        idle();
    }

    protected static String text(View parent, int id) {
        // Throws if the parent has no view of that id, and fails the cast if the view is not a
        // TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
