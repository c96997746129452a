/*
 * Covers the cafe join form on the profile tab for an account that is not yet a member. Before
 * each test it signs "carol" in through CafeTestSupport, opens the profile tab and waits for the
 * nickname field, which it focuses. One test types nicknames until each expected check message
 * appears, then agrees to the terms and joins; the other makes the join fail on the server and
 * then logs out from the form.
 */
package com.naver.glink.android.sdk.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.naver.glink.android.sdk.CafeTestSupport;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.server.CafeState;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CafeJoinTest extends CafeTestSupport {

    private EditText nickname;

    @Before
    public void openJoinForm() {
        signIn("carol");
        Glink.start(activity, Tab.Type.PROFILE);
        await(() -> shown(activity.findViewById(R.id.join_nickname)));
        nickname = (EditText) activity.findViewById(R.id.join_nickname);
        // The field is focused before typing, as for a user filling in the form.
        nickname.requestFocus();
    }

    private void type(String text, int messageId) {
        nickname.setText(text);
        // The nickname check runs after a delay, so the clock is moved on 1000 ms before waiting
        // for its message.
        idleFor(1000);
        // Each call waits until the message under the field is the one given by the string
        // resource.
        await(() -> activity.getString(messageId).equals(text(R.id.join_nickname_message)));
    }

    private AlertDialog dialog() {
        idle();
        // Idles first so a dialog just asked for is shown.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG)).getDialog();
    }

    @Test
    public void joinChecksTheNicknameAndTermsThenReloads() {
        boolean[] joined = new boolean[1];
        // Set before joining so the test can see that the joined listener was called.
        Glink.setOnJoinedListener(() -> joined[0] = true);
        // a member answer without an error asks for no join
        new NicknameController(null).requestJoin("Carol", new Responses.MemberResponse(), activity);
        // The four nicknames give the prohibited word, the taken, the invalid and the available
        // messages, in that order.
        type("Admin1", R.string.exist_prohibit_word_nickname_message);
        type("Bob", R.string.already_exist_nickname_message);
        type("Ca rol!", R.string.not_available_nickname_message);
        type("Carol", R.string.available_nickname_message);
        // An available nickname alone does not enable the join button; the terms must also be
        // agreed.
        assertFalse(activity.findViewById(R.id.join_button).isEnabled());
        ((CheckBox) activity.findViewById(R.id.join_terms_agree)).setChecked(true);
        assertTrue(activity.findViewById(R.id.join_button).isEnabled());

        activity.findViewById(R.id.join_button).performClick();
        // After joining, the profile is reloaded and shows the new nickname.
        awaitNickname("Carol");
        assertTrue(joined[0]);
        // carol is member "m3" on the server and is now recorded as joined.
        assertEquals(CafeState.JOINED, server.getState().member("m3").state);
    }

    @Test
    public void failedJoinAlertsAndLogoutGoesHome() {
        type("Carol", R.string.available_nickname_message);
        ((CheckBox) activity.findViewById(R.id.join_terms_agree)).setChecked(true);
        // Taking the nickname for member "m2" after it was checked as available makes the join
        // itself fail on the server.
        server.getState().member("m2").nickname = "Carol";
        activity.findViewById(R.id.join_button).performClick();
        await(() -> activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG) != null);
        // The alert shows the server's rejection with its status code.
        assertEquals("The nickname is not available (401).", shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();

        activity.findViewById(R.id.join_logout).performClick();
        await(() -> activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG) != null);
        // Logout asks for confirmation first; the positive button logs out, switches to the home
        // tab and shows the logout toast.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(LoginManager.isLoggedIn());
        assertEquals(Tab.Type.HOME, TabsHelper.getCurrentTabType());
        assertEquals(activity.getString(R.string.logout_complete_message), ShadowToast.getTextOfLatestToast());
    }
}
