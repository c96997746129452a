/*
 * Checks CommentViewHolder's rendering rules without going through the server's comments: each
 * test binds hand-built CommonComment objects into freshly inflated comment rows. The first bind
 * opens article 2 as alice so a live ArticleFragment can serve as the holder's context; later
 * binds in the same test reuse it. One test checks how mentions are replaced and coloured, the
 * other checks a table of cases for the more-replies link and the divider.
 */
package com.naver.glink.android.sdk.ui.article;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.ui.article.holder.CommentViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h1000dp")
public class CommentRulesTest extends ArticleTestSupport {

    /**
     * Null until the first bind; held so a test opens the article only once.
     */
    private ArticleFragment fragment;

    private View bind(CommonComment comment, boolean showMoreReplies, boolean hideDivider) {
        if (fragment == null) {
            fragment = openArticle("alice", 2);
        }
        // Inflated against the list for its layout params but not attached, so the list itself is
        // left alone.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_article_comment, fragment.getListView(), false);
        new CommentViewHolder(view).bind(fragment, comment, showMoreReplies, hideDivider);
        return view;
    }

    private static CommonComment comment(int parentCommentId, int replyCount) {
        CommonComment comment = new CommonComment();
        // Everything but the parent and the reply count is fixed; the contents mention "a" twice
        // and "bb" once.
        comment.commentId = 9;
        comment.parentCommentId = parentCommentId;
        comment.replyCount = replyCount;
        comment.userName = "Bob";
        comment.contents = "@a and @bb, @a";
        return comment;
    }

    @Test
    public void eachMentionIsReplacedOnceAndColouredAtItsShiftedOffsets() {
        CommonComment comment = comment(0, 0);
        // A LinkedHashMap keeps the mentions in insertion order.
        comment.mentions = new LinkedHashMap<>();
        comment.mentions.put("a", "Alexander");
        comment.mentions.put("bb", "B");
        Spanned text = (Spanned) ((TextView) bind(comment, true, false).findViewById(R.id.contents)).getText();
        // Each key is replaced once, at its first match: the first "@a" becomes "Alexander", "@bb"
        // becomes "B" and the second "@a" stays as it is.
        assertEquals("Alexander and B, @a", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        // "Alexander" spans offsets 0 to 9.
        assertEquals(9, text.getSpanEnd(spans[0]));
        // "Alexander and " is 14 characters long, so the one-character "B" spans offsets 14 to 15.
        assertEquals(14, text.getSpanStart(spans[1]));
        assertEquals(15, text.getSpanEnd(spans[1]));
    }

    @Test
    public void dividerShowsOnlyWithoutMoreRepliesLinkAndWhenNotHidden() {
        // a comment whose replies are listed (showMoreReplies false) leaves the divider to them
        int[][] cases = {
                // parent, replies, showMoreReplies, hideDivider, divider visible
                {0, 0, 1, 0, 1}, {0, 2, 1, 0, 0}, {0, 0, 0, 0, 0}, {5, 0, 0, 0, 1}, {5, 0, 0, 1, 0}, {0, 0, 1, 1, 0}};
        for (int[] c : cases) {
            View view = bind(comment(c[0], c[1]), c[2] == 1, c[3] == 1);
            // The more-replies link shows only when the comment has replies and showMoreReplies is
            // set.
            assertEquals(c[1] > 0 && c[2] == 1 ? View.VISIBLE : View.GONE, view.findViewById(R.id.more_replies).getVisibility());
            // The failing case is named in the assertion message by its row of the table.
            assertEquals(java.util.Arrays.toString(c), c[4] == 1 ? View.VISIBLE : View.GONE,
                    view.findViewById(R.id.comment_divider).getVisibility());
        }
    }
}
