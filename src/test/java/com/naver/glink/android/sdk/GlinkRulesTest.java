/*
 * Checks SDK rules under Robolectric against the CafeServer from CafeTestSupport. ByteLengthFilter
 * caps text by UTF-8 bytes without splitting a character. NicknameController reports only the
 * latest of overlapping nickname checks. A RequestListener built with true shows a loading dialog
 * until its response. InputHelper finds the focused field and hides the keyboard.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.ui.base.InputHelper;
import com.naver.glink.android.sdk.ui.profile.NicknameController;
import com.naver.glink.android.sdk.util.ByteLengthFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlinkRulesTest extends CafeTestSupport {

    @Test
    public void byteLengthFilterCutsByWholeCharacters() {
        // The cap is 20 bytes. dest holds six Hangul syllables of 3 bytes each, which is 18 bytes.
        ByteLengthFilter filter = new ByteLengthFilter(20);
        SpannableStringBuilder dest = new SpannableStringBuilder("가나다라마바");
        // 18 bytes kept, 2 left: a 3-byte character is never split
        assertEquals("", filter.filter("사", 0, 1, dest, 6, 6).toString());
        // "ab" is exactly the 2 free bytes. Returning null means, under the InputFilter contract,
        // that the source is accepted as is.
        assertNull(filter.filter("ab", 0, 2, dest, 6, 6));
        // "abc" needs 3 bytes, so only the first 2 characters fit and "ab" is returned in place of
        // the input.
        assertEquals("ab", filter.filter("abc", 0, 3, dest, 6, 6).toString());
        // replacing a character frees its bytes
        assertNull(filter.filter("사", 0, 1, dest, 0, 1));
    }

    @Test
    public void onlyTheLatestNicknameCheckReports() {
        signIn("alice");
        Responses.MemberResponse member = new Responses.MemberResponse();
        member.nickname = "Alice";
        List<String> messages = new ArrayList<>();
        NicknameController controller = new NicknameController(new NicknameController.NicknameListener() {
            @Override
            public void onLoading() {
            }

            @Override
            public void onSuccess(Response response) {
            }

            @Override
            public void onFailure(Response response, VolleyError error) {
            }

            @Override
            public void onAvailabilityChecked(Responses.AvailableResponse response, String message, boolean available, int colorResId) {
                // The server's messageCode is appended when there is a response. The rule-message
                // case passes null, so it has no suffix.
                messages.add(message + (response == null ? "" : " " + response.messageCode));
            }
        });
        // "Robin" is checked 500 ms of looper time after "Bob", and the test requires that only
        // the later check reports.
        controller.checkNickname("Bob", false, true, member, activity);
        idleFor(500);
        controller.checkNickname("Robin", false, true, member, activity);
        idleFor(1000);
        // After the first message, more looper time and settle() give a late report from the
        // earlier check the chance to arrive. That is what makes the count of 1 meaningful.
        await(() -> !messages.isEmpty());
        idleFor(1000);
        settle();
        assertEquals(1, messages.size());
        // The expected text is the available message with code 200 from the server.
        assertEquals(activity.getString(R.string.available_nickname_message) + " 200", messages.get(0));

        // the member's own nickname, once finished, shows the rule and asks nothing
        controller.checkNickname("Alice", true, true, member, activity);
        // The rule message is recorded at once, with no idling, which shows that no request was
        // made.
        assertEquals(NicknameController.getNicknameRuleMessage(activity), messages.get(1));
    }

    private static void settle() {
        // Ten rounds of idling plus a 10 ms real sleep let responses that finish on network
        // threads be posted and then run.
        for (int i = 0; i < 10; i++) {
            idle();
            android.os.SystemClock.sleep(10);
        }
    }

    @Test
    public void aProgressListenerShowsALoadingDialogWhileTheRequestRuns() {
        boolean[] done = new boolean[1];
        // The true argument is what brings up the progress dialog checked below.
        Requests.cafeRequest().execute(activity, new RequestListener<Responses.CafeResponse>(true) {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                done[0] = true;
            }
        });
        // execute() shows the dialog at once, before any response.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        await(() -> done[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputHelperFindsTheFocusedFieldAndHidesTheKeyboard() {
        EditText field = new EditText(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(field);
        // Idling lets the added field attach to the window before it asks for focus.
        idle();
        field.requestFocus();
        // Robolectric's activity reports the focus it is told
        shadowOf(activity).setCurrentFocus(field);
        assertSame(field, InputHelper.findFocusedEditText(activity));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        InputHelper.hideKeyboard(activity);
        // The keyboard was shown first, so this proves that hideKeyboard closed it.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
