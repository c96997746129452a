/*
 * Drives ArticleFragment end to end through ArticleTestSupport: each test signs in, opens an
 * article from the local cafe server, finds list rows by their text and clicks views inside them.
 * Results are checked both in the rebound rows and in the server's CafeState and the recorded bus
 * events. The fixed w320dp-h1000dp screen makes the image row sizes predictable, and its height
 * keeps the header, comment and image rows laid out at once so they can be found among the list's
 * children.
 */
package com.naver.glink.android.sdk.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.ui.DialogUtils;
import com.naver.glink.android.sdk.ui.VideoPlayActivity;
import com.naver.glink.android.sdk.ui.article.holder.ImageAttachmentViewHolder;
import com.naver.glink.android.sdk.ui.profile.ProfileFragment;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.server.CafeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class ArticleFragmentTest extends ArticleTestSupport {

    private View header() {
        // The article header is the row whose writer nickname reads "Bob"; the call waits until
        // that row is shown.
        return awaitRow(R.id.writer_nickname, "Bob");
    }

    private int likeIcon() {
        TextView like = (TextView) header().findViewById(R.id.like_count);
        // Index 0 of getCompoundDrawables is the left drawable, and the shadow gives back the
        // resource id it was created from, so tests can tell the plain and pressed like icons
        // apart.
        return shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private void confirm() {
        // Alert dialogs shown through DialogUtils are found by its TAG; pressing the positive
        // button and then idling lets the confirmed action run.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showArticleLoadsTheArticleAndCommentsIntoTheRows() {
        openArticle("alice", 2);
        View menu = awaitRow(R.id.subject, "Server maintenance");
        assertEquals("Notice", text(menu, R.id.menu_name));
        // The menu name is drawn in the SDK theme's main colour.
        assertEquals(GlinkSdk.getTheme().mainColor, ((TextView) menu.findViewById(R.id.menu_name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, header().findViewById(R.id.staff_image).getVisibility());
        assertEquals("Staff", text(header(), R.id.writer_level));
        assertEquals("151", text(header(), R.id.read_count));
        assertEquals("1", text(header(), R.id.like_count));
        assertEquals("2", text(header(), R.id.comments_count));
        View comment = awaitRow(R.id.contents, "Thanks Bob");
        assertEquals(View.VISIBLE, comment.findViewById(R.id.edit).getVisibility());
        // The comment row links to its remaining replies with the count in the text.
        assertEquals("View 1 more replies", text(comment, R.id.more_replies));

        click(header().findViewById(R.id.writer_nickname));
        // The profile screen is opened through a fragment transaction, so the test waits for the
        // tag to appear.
        await(() -> activity.getFragmentManager().findFragmentByTag(ProfileFragment.class.getName()) != null);
        Fragment profile = activity.getFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
        // The writer's member id "m2" is passed in the arguments together with the flag marking it
        // as another member's profile.
        assertEquals("m2", profile.getArguments().getString("com.naver.glink.OTHERPROFILE_ID"));
        assertTrue(profile.getArguments().getBoolean("com.naver.glink.OTHERPROFILE"));
    }

    @Test
    public void likeClickTogglesTheLikeAndRebindsTheHeader() {
        openArticle("alice", 2);
        // Alice already likes article 2, so the header opens with the pressed icon and a count of
        // 1.
        assertEquals(R.drawable.gl_ls_icon_detail_like_pressed, likeIcon());
        // The first click takes the like back; the count, the icon and the server's likes list all
        // follow it.
        click(header().findViewById(R.id.like_count));
        await(() -> "0".equals(text(header(), R.id.like_count)));
        assertEquals(R.drawable.gl_ls_icon_detail_like, likeIcon());
        assertTrue(server.getState().likes.isEmpty());
        click(header().findViewById(R.id.like_count));
        await(() -> "1".equals(text(header(), R.id.like_count)));
        assertEquals(R.drawable.gl_ls_icon_detail_like_pressed, likeIcon());
        assertEquals(1, server.getState().likes.size());
        // Each of the two toggles records one event.
        assertEquals(2, events.size());
    }

    @Test
    public void repliesAreWrittenEditedAndDeletedThroughTheRows() {
        openArticle("alice", 2);
        // Tapping reply on a comment shows its replies and aims the input at that comment's
        // writer.
        click(awaitRow(R.id.contents, "Thanks Bob").findViewById(R.id.reply));
        awaitRow(R.id.contents, "You are welcome");
        EditText input = (EditText) activity.findViewById(R.id.comment_input);
        assertEquals("Reply to Alice", input.getHint().toString());
        // The mention is typed as "@m2", a member id, and the row shows it as the nickname "hi
        // Bob".
        input.setText("hi @m2");
        click(activity.findViewById(R.id.comment_submit));
        View reply = awaitRow(R.id.contents, "hi Bob");
        // The new reply is the third comment on the server and hangs under comment 1.
        CafeState.Comment written = server.getState().comments.get(2);
        assertEquals(1, written.parentCommentId);
        assertEquals("3", text(header(), R.id.comments_count));

        click(reply.findViewById(R.id.edit));
        // Editing puts the raw text, with the member id mention, back into the input.
        assertEquals("hi @m2", input.getText().toString());
        input.setText("edited");
        click(activity.findViewById(R.id.comment_submit));
        reply = awaitRow(R.id.contents, "edited");
        // The edit changes the reply in place, so the server still holds three comments.
        assertEquals(3, server.getState().comments.size());

        click(reply.findViewById(R.id.delete));
        // The delete button only asks for confirmation; nothing is deleted until the dialog is
        // confirmed.
        assertFalse(written.deleted);
        confirm();
        View deleted = awaitRow(R.id.contents, "This comment was deleted.");
        assertTrue(written.deleted);
        // A deleted comment's row hides its actions, the writer's name and the staff badge,
        // leaving only the deleted notice.
        for (int id : new int[]{R.id.edit, R.id.delete, R.id.reply, R.id.writer_nickname, R.id.staff_image}) {
            assertEquals(View.GONE, deleted.findViewById(id).getVisibility());
        }
        assertEquals("2", text(header(), R.id.comments_count));
        // Writing, editing and deleting the reply each recorded one event.
        assertEquals(3, events.size());
    }

    @Test
    public void moreActionsLetOnlyTheWriterDeleteTheArticle() {
        // Article 1 is alice's own, so its more-actions menu offers deletion; confirming removes
        // it on the server and closes the fragment.
        openArticle("alice", 1);
        click(awaitRow(R.id.subject, "Hello raiders").findViewById(R.id.more_actions));
        confirm();
        await(() -> fragment() == null);
        assertNull(server.getState().article(1));
        assertEquals(1, events.size());

        // Article 2 was written by another member, so the menu only shows a message and the
        // article stays on the server.
        openArticle("alice", 2);
        click(awaitRow(R.id.subject, "Server maintenance").findViewById(R.id.more_actions));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(DialogUtils.TAG);
        assertEquals("There is nothing you can do with this post.", shadowOf((AlertDialog) dialog.getDialog()).getMessage());
        assertNotNull(server.getState().article(2));
    }

    private List<ImageAttachmentViewHolder> imageHolders() {
        List<ImageAttachmentViewHolder> holders = new ArrayList<>();
        // Only the rows currently laid out are list children, and image rows are recognised by the
        // view holder kept in their tag.
        for (int i = 0; i < fragment().getListView().getChildCount(); i++) {
            Object tag = fragment().getListView().getChildAt(i).getTag();
            if (tag instanceof ImageAttachmentViewHolder) {
                holders.add((ImageAttachmentViewHolder) tag);
            }
        }
        return holders;
    }

    private ViewGroup.LayoutParams imageSize(int index) {
        int found = 0;
        for (int i = 0; i < fragment().getListView().getChildCount(); i++) {
            View child = fragment().getListView().getChildAt(i);
            // found++ compares before counting, so index 0 returns the first image row, index 1
            // the second.
            if (child.getTag() instanceof ImageAttachmentViewHolder && found++ == index) {
                return child.findViewById(R.id.image_view).getLayoutParams();
            }
        }
        // Fewer laid-out image rows than index + 1 fail the test.
        throw new AssertionError("no image row " + index);
    }

    @Test
    public void imageRowsAreSizedByOrientationAndOpenTheViewer() {
        openArticle("alice", 1);
        // Article 1 has two image rows, which are bound once the list lays them out.
        await(() -> imageHolders().size() == 2);
        // portrait: 5 units of 320 / 5 px, less 2 x 22 px: 276; 180 of 360 is half, 720 is more than all
        assertEquals(138, imageSize(0).width);
        assertEquals(92, imageSize(0).height);
        assertEquals(276, imageSize(1).width);
        assertEquals(138, imageSize(1).height);

        // Switching to landscape and invalidating the list rebinds the rows, so sizes are measured
        // again for the new orientation.
        RuntimeEnvironment.setQualifiers("+land");
        fragment().getListView().invalidateViews();
        await(() -> imageSize(0).width == 92);
        // The first image keeps the same ratio as in portrait: 138 by 92 there, 92 by 61 here.
        assertEquals(61, imageSize(0).height);
        assertEquals(276, imageSize(1).width);

        // a GIF that cannot load goes back to its static image and play button
        View second = fragment().getListView().getChildAt(4);
        second.findViewById(R.id.gif_play).performClick();
        // The progress bar shows while the GIF is loading.
        assertEquals(View.VISIBLE, second.findViewById(R.id.gif_progress_bar).getVisibility());
        await(() -> second.findViewById(R.id.gif_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, second.findViewById(R.id.gif_progress_bar).getVisibility());

        second.findViewById(R.id.image_view).performClick();
        idle();
        DialogFragment viewer = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ImageViewer.TAG);
        // The viewer opens at the tapped image, the second of the article's two.
        assertEquals("2 / 2", ((TextView) viewer.getDialog().findViewById(R.id.image_index)).getText().toString());

        // a row bound again to an image of unknown size no longer shows, nor opens, the old one
        ImageAttachment unknown = new ImageAttachment();
        unknown.imageUrl = "http://127.0.0.1:1/unknown.png";
        ((ImageAttachmentViewHolder) second.getTag()).bind(fragment(), unknown, null);
        assertEquals(View.GONE, second.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.gif_play).getVisibility());
    }

    @Test
    public void videoPlayActivityPlaysTheExtraUrl() {
        Intent intent = new Intent(activity, VideoPlayActivity.class).putExtra(VideoPlayActivity.ARG_VIDEO_URL, "http://127.0.0.1:1/v.mp4");
        // setup runs the activity through its lifecycle so the video is set up as it would be on
        // screen.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // The VideoView is the first child of the content view.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/v.mp4", shadowOf(video).getVideoURIString());
        // START means the view was told to play, not only given the URI.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
