/*
 * Robolectric tests of ProfileFragment against the stub cafe server from CafeTestSupport. They
 * cover login from the cafe info, the header and counts, and pull to refresh. They also cover the
 * retry screens for pending membership, joining, an unknown session and a stopped server, plus
 * leaving while requests run, another member's profile, and saving a new nickname. Every test
 * starts on the profile tab and waits on views or texts, idling a set time only where late answers
 * must be given a chance to land.
 */
package com.naver.glink.android.sdk.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.CafeTestSupport;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.login.SignInService;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends CafeTestSupport {

    /**
     * Null once the profile is gone from the fragment manager, which the leaving test asserts.
     */
    private ProfileFragment profile() {
        return (ProfileFragment) activity.getFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
    }

    /**
     * Both conditions must hold, so an error view still showing another message keeps the wait
     * going.
     */
    private void awaitError(String message) {
        await(() -> shown(activity.findViewById(R.id.fragment_error_view)) && message.equals(text(R.id.message)));
    }

    @Test
    public void ownProfileLogsInFromTheCafeInfoAndBindsHeaderAndCounts() {
        // Only the account name is set, with no sign-in, so the cafe info with its login button
        // comes first.
        SignInService.setAccountName("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        await(() -> shown(activity.findViewById(R.id.login_button)));
        activity.findViewById(R.id.login_button).performClick();
        awaitNickname("Alice");
        assertNull(activity.findViewById(R.id.login_button));
        assertEquals("Member", text(R.id.header_grade));
        assertEquals("2", text(R.id.article_count));
        assertEquals("1", text(R.id.written_comment_count));
        assertFalse(activity.findViewById(R.id.like_article_count).isShown());

        // pull to refresh reloads the member
        server.getState().member("m1").nickname = "Alys";
        // SwipeRefreshLayout offers a setter but no getter for its listener. The private mListener
        // is read by reflection, and onRefresh is called directly in place of a pull gesture.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        awaitNickname("Alys");

        activity.findViewById(R.id.profile_image).performClick();
        activity.findViewById(R.id.copyright).performClick();
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("image"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG));
    }

    @Test
    public void retryFailuresShowTheirScreens() {
        signIn("dave");
        Glink.start(activity, Tab.Type.PROFILE);
        // dave's membership is pending, so the first load ends on the waiting-for-approval error.
        awaitError(activity.getString(R.string.waiting_join_apply_message));

        LoginManager.logout(activity);
        signIn("carol");
        // For carol the retry leads to the join form instead of the profile, whose swipe layout
        // stays hidden.
        profile().onRetry();
        await(() -> shown(activity.findViewById(R.id.join_nickname)));
        assertFalse(activity.findViewById(R.id.swipe_refresh_layout).isShown());

        // a session the server does not know: logged out, cafe info with the login button
        activity.getSharedPreferences("com.naver.glink.login", Context.MODE_PRIVATE).edit().putString("session", "gone").commit();
        // removeOverlays clears the join form first, so the wait below sees the login button on
        // the cafe info.
        profile().removeOverlays();
        profile().onRetry();
        await(() -> shown(activity.findViewById(R.id.login_button)));
        assertFalse(LoginManager.isLoggedIn());

        // With the server stopped, the retry reaches nothing and ends on the network error.
        server.stop();
        profile().onRetry();
        awaitError(activity.getString(R.string.network_error));
    }

    @Test
    public void leavingTheProfileWhileItLoadsDropsItsAnswers() {
        signIn("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        awaitNickname("Alice");
        // Pushes m1's written-article list over the profile.
        TabsHelper.showMemberArticles("m1", 2, 1, 0, true, "W");
        idle();
        // the tab pops back to the profile, whose requests start again, and replaces it
        activity.findViewById(R.id.tab_home).performClick();
        await(() -> shown(activity.findViewById(R.id.cafe_name)));
        // About 300 ms of idling lets late answers to the restarted requests arrive; the profile
        // must still be absent afterwards.
        for (int i = 0; i < 30; i++) {
            idle();
            SystemClock.sleep(10);
        }
        assertNull(profile());
    }

    @Test
    public void otherMembersProfileHasBackAndNoNicknameSetting() {
        signIn("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        awaitNickname("Alice");
        // Pushes m2's profile on top of alice's own.
        TabsHelper.push(ProfileFragment.newInstanceWithOptions(false, true, "m2", false));
        awaitNickname("Bob");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.header_nickname_setting).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_articles_like_blank).getVisibility());

        // Back pops to the own profile, which shows alice's nickname again.
        activity.findViewById(R.id.back).performClick();
        awaitNickname("Alice");

        // m404 is unknown to the stub server, so this profile ends on its error message.
        TabsHelper.push(ProfileFragment.newInstanceWithOptions(false, true, "m404", true));
        awaitError("No such member.");
    }

    @Test
    public void nicknameChangeReloadsTheProfile() {
        signIn("alice");
        Glink.start(activity, Tab.Type.PROFILE);
        awaitNickname("Alice");
        // Tapping the name opens the modify dialog under the tag "nickName".
        activity.findViewById(R.id.header_mem_name_layout).performClick();
        idle();
        ProfileModifyDialogFragment dialog = (ProfileModifyDialogFragment) activity.getFragmentManager().findFragmentByTag("nickName");
        EditText nickname = (EditText) dialog.getView().findViewById(R.id.modify_nickname);
        TextView message = (TextView) dialog.getView().findViewById(R.id.modify_nickname_message);
        // The field gets focus first, then the text. One second of looper time passes before the
        // wait for the availability message.
        nickname.requestFocus();
        nickname.setText("Alicia");
        idleFor(1000);
        await(() -> activity.getString(R.string.available_nickname_message).contentEquals(message.getText()));

        // Saving writes the nickname to the server, reloads the profile with it and dismisses the
        // dialog.
        dialog.getView().findViewById(R.id.modify_save).performClick();
        awaitNickname("Alicia");
        assertEquals("Alicia", server.getState().member("m1").nickname);
        assertNull(activity.getFragmentManager().findFragmentByTag("nickName"));
    }
}
