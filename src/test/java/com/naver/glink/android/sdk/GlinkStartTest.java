/*
 * Checks how Glink.start and Glink.startProfile place the SDK's screens over a host Activity and
 * how those screens go away. The tests cover tab switching and the close button, back-stack pops
 * through BackStackHelper and TabsHelper, the system back key at the tab root, the standalone
 * profile and dialog mode, where the root is a DialogFragment. They also cover the see-through
 * seek bar, which lets touches reach the game's views underneath.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.profile.ProfileArticlesFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.ui.widget.TouchInterceptLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlinkStartTest extends CafeTestSupport {

    @Test
    public void startShowsTheTabsOverTheActivityAndCloseRemovesThem() {
        signIn("alice");
        // The profile header shows the nickname only after its request returns, so each test waits
        // for it before checking the tabs.
        Glink.start(activity, Tab.Type.PROFILE);
        awaitNickname("Alice");
        assertEquals(Tab.Type.PROFILE, TabsHelper.getCurrentTabType());
        // Screens opened through start() have tabs, so they are not standalone.
        assertFalse(BackStackHelper.isStandalone());
        assertEquals("12,345", ((TextView) activity.findViewById(R.id.header_visit)).getText().toString());

        activity.findViewById(R.id.tab_home).performClick();
        // cafe_name can appear before its text arrives, so a second await waits for the text.
        await(() -> shown(activity.findViewById(R.id.cafe_name)));
        assertEquals(Tab.Type.HOME, TabsHelper.getCurrentTabType());
        await(() -> "Dragon Raid Cafe".contentEquals(((TextView) activity.findViewById(R.id.cafe_name)).getText()));

        activity.findViewById(R.id.close).performClick();
        idle();
        // Close removes both the glink_root view and the tabs fragment.
        assertNull(activity.findViewById(R.id.glink_root));
        assertNull(TabsHelper.getTabsFragment());
    }

    @Test
    public void backPopsPushedScreensAndTheRootEntryCloses() {
        signIn("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        awaitNickname("Alice");
        FragmentManager manager = activity.getFragmentManager();

        // Pushes an articles screen on top of the tab root, so the stack now holds an entry tagged
        // TAB_BACK_STACK_TAG.
        TabsHelper.showMemberArticles("m1", 2, 0, 1, true, ProfileArticlesFragment.TYPE_WRITE);
        idle();
        assertTrue(BackStackHelper.containsEntry(manager, TabsHelper.TAB_BACK_STACK_TAG));
        // back with tabs pops the screen on top
        BackStackHelper.handleBack(activity);
        idle();
        // One entry, the tab root, is left after the pushed screen is popped.
        assertEquals(1, manager.getBackStackEntryCount());

        // back pops only the top screen
        TabsHelper.showMemberArticles("m1", 2, 0, 1, true, ProfileArticlesFragment.TYPE_WRITE);
        // Two pushes make three entries. Each goBack pops one, so the count goes 3, then 2, then
        // 1.
        TabsHelper.showArticle(1);
        idle();
        TabsHelper.goBack();
        idle();
        assertEquals(2, manager.getBackStackEntryCount());
        TabsHelper.goBack();
        idle();
        assertEquals(1, manager.getBackStackEntryCount());
        // The profile tab is back on top and its header shows again.
        awaitNickname("Alice");

        // Popping the last entry takes down the whole Glink UI and leaves an empty back stack.
        BackStackHelper.popTopEntry(activity, manager);
        idle();
        assertNull(activity.findViewById(R.id.glink_root));
        assertEquals(0, manager.getBackStackEntryCount());
    }

    @Test
    public void backKeyAtTheTabRootLeavesNoGlinkFragment() {
        // No sign-in is needed here, since only the layout is checked.
        Glink.start(activity, Tab.Type.PROFILE);
        idle();
        // the back key: Activity.onBackPressed pops the top entry
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        assertNull(activity.findViewById(R.id.glink_root));
        assertNull(activity.getFragmentManager().findFragmentById(R.id.glink_contents));
    }

    @Test
    public void standaloneProfileClosesOnBack() {
        signIn("alice");
        Glink.startProfile(activity);
        awaitNickname("Alice");
        // startProfile opens without tabs, so there is no current tab type.
        assertTrue(BackStackHelper.isStandalone());
        assertNull(TabsHelper.getCurrentTabType());

        // With no tabs to return to, back on the standalone profile closes Glink.
        BackStackHelper.handleBack(activity);
        idle();
        assertNull(activity.findViewById(R.id.glink_root));
    }

    @Test
    public void dialogModeHoldsTheTabsInTheRootDialog() {
        // Re-initializes with GLOBAL and activityMode false, so the screens are held in a root
        // DialogFragment.
        init(GlinkConfiguration.ApiType.GLOBAL, false);
        signIn("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        idle();
        DialogFragment root = (DialogFragment) activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG);
        assertNotNull(root);
        await(() -> {
            // The header lives in the dialog's view, not the activity's, so awaitNickname cannot
            // be used here.
            TextView view = (TextView) root.getView().findViewById(R.id.header_nickname);
            return view != null && "Alice".contentEquals(view.getText());
        });

        // see-through: the dim goes and a tap outside the seek bar and close reaches the game
        int[] gameTouches = new int[1];
        View game = new View(activity);
        // The prefix ++ counts the touch and makes the listener return true, which consumes it.
        game.setOnTouchListener((v, event) -> ++gameTouches[0] > 0);
        // The game view is added to the activity, beneath the dialog's window.
        activity.addContentView(game, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((SeekBar) root.getView().findViewById(R.id.transparent_seekbar)).setProgress(40);
        assertTrue(root.getView().isEnabled());
        // An ACTION_DOWN at (5, 400) sent to the dialog's decor view. At progress 40 the test
        // expects it to reach the game view.
        root.getDialog().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 400, 0));
        idle();
        assertEquals(1, gameTouches[0]);
        ((SeekBar) root.getView().findViewById(R.id.transparent_seekbar)).setProgress(100);
        // At progress 100 the root view is disabled.
        assertFalse(root.getView().isEnabled());

        // Popping to the root in dialog mode removes the root dialog fragment itself.
        BackStackHelper.popToRoot(GlinkSdk.getFragmentManager(activity));
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(BackStackHelper.ROOT_FRAGMENT_TAG));
    }

    @Test
    public void seeThroughPassesTouchesToTheGameInActivityMode() {
        Glink.start(activity, Tab.Type.HOME);
        idle();
        TouchInterceptLayout root = (TouchInterceptLayout) activity.findViewById(R.id.glink_root);
        // The starting background is ColorDrawable 0x99000000, a translucent black in ARGB.
        assertEquals(0x99000000, ((ColorDrawable) root.getBackground()).getColor());

        // a tap outside the seek bar is not taken while see-through, so the game's views get it
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 400, 0);
        ((SeekBar) activity.findViewById(R.id.transparent_seekbar)).setProgress(30);
        // At progress 30 the root does not consume the tap, so the views beneath would get it.
        assertFalse(root.dispatchTouchEvent(tap));
        // While see-through, the dim background is gone or has been cleared to zero.
        assertFalse(root.getBackground() instanceof ColorDrawable && ((ColorDrawable) root.getBackground()).getColor() != 0);
        ((SeekBar) activity.findViewById(R.id.transparent_seekbar)).setProgress(100);
        // At progress 100 the root consumes taps again.
        assertTrue(root.dispatchTouchEvent(tap));
    }
}
