package com.naver.glink.android.sdk.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest extends ArticleTestSupport {

    @Test
    public void showArticleLoadsTheArticleAndCommentsIntoTheRows() {
        openArticle("alice", 2);
        View menu = awaitRow(R.id.subject, "Server maintenance");
        assertEquals("Notice", text(menu, R.id.menu_name));
        assertEquals(GlinkSdk.getTheme().mainColor, ((TextView) menu.findViewById(R.id.menu_name)).getCurrentTextColor());
        View header = row(R.id.writer_nickname, "Bob");
        assertEquals(View.VISIBLE, header.findViewById(R.id.staff_image).getVisibility());
        assertEquals("Staff", text(header, R.id.writer_level));
        assertEquals("151", text(header, R.id.read_count));
        assertEquals("1", text(header, R.id.like_count));
        assertEquals("2", text(header, R.id.comments_count));
        View comment = awaitRow(R.id.contents, "Thanks Bob");
        assertEquals(View.VISIBLE, comment.findViewById(R.id.edit).getVisibility());
        assertEquals("View 1 more replies", text(comment, R.id.more_replies));
        assertEquals(View.GONE, comment.findViewById(R.id.comment_divider).getVisibility());
    }
}
