/*
 * Runs WriteFragment through a full write cycle against the local cafe server. After signing in,
 * the test pushes the write screen through BackStackHelper, submits it once empty and once filled,
 * and checks the alert, the server's articles, the posted ArticleWrittenEvent and the writing
 * flag. It then reopens the screen and closes it with a back press, checking that the fragment and
 * the flag both go away.
 */
package com.naver.glink.android.sdk.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.EditText;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.base.BackStackHelper;
import com.naver.glink.android.sdk.ui.write.WriteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class WriteFragmentTest extends ArticleTestSupport {

    private boolean writeShown() {
        // The write screen is added under its class name as tag.
        return activity.getFragmentManager().findFragmentByTag(WriteFragment.class.getName()) != null;
    }

    @Test
    public void writeScreenSendsTheArticlePostsTheEventAndCloses() {
        start("alice");
        // Adding the write screen through BackStackHelper also turns on its writing flag.
        BackStackHelper.addWriteFragment(activity, new WriteFragment());
        idle();
        assertTrue(BackStackHelper.isWriting());
        // The article count is taken before submitting, so the empty submit can be shown to have
        // sent nothing.
        int articles = server.getState().articles.size();
        // An empty subject is stopped with an alert before anything is sent.
        click(activity.findViewById(R.id.write_submit));
        await(() -> activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG) != null);
        DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG);
        assertEquals("Enter a subject.", shadowOf((AlertDialog) alert.getDialog()).getMessage());
        assertEquals(articles, server.getState().articles.size());

        ((EditText) activity.findViewById(R.id.write_subject)).setText("Raid tonight");
        ((EditText) activity.findViewById(R.id.write_contents)).setText("Meet at 9.");
        click(activity.findViewById(R.id.write_submit));
        // Success shows up as the written event being posted and the write screen closing.
        await(() -> !events.isEmpty() && !writeShown());
        // The event carries the id of the article just created on the server.
        int articleId = ((WriteFragment.ArticleWrittenEvent) events.get(0)).articleId;
        assertEquals("Raid tonight", server.getState().article(articleId).subject);
        // alice signs in as member "m1", so the article is recorded as written by "m1".
        assertEquals("m1", server.getState().article(articleId).writerId);
        assertFalse(BackStackHelper.isWriting());

        // back in portrait closes it through GlinkSdk.onWriteClosed
        BackStackHelper.addWriteFragment(activity, new WriteFragment());
        idle();
        assertTrue(writeShown() && BackStackHelper.isWriting());
        // Back is handled through BackStackHelper, the path a back press takes.
        BackStackHelper.handleBack(activity);
        idle();
        assertFalse(writeShown());
        assertFalse(BackStackHelper.isWriting());
    }
}
