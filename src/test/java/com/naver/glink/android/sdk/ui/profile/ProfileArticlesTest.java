/*
 * Robolectric tests of the profile article lists, run against the stub cafe server from
 * CafeTestSupport. seed puts thirteen articles that m1 wrote, commented on or liked into the
 * server state. open signs in and shows the list of that type. loadAll then scrolls page by page
 * until the list holds the expected rows. Each list carries one row that is not an Article, so n
 * articles make n + 1 rows.
 */
package com.naver.glink.android.sdk.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.CafeTestSupport;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.configure.GlinkConfiguration;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.ui.article.ArticleFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabsHelper;
import com.naver.glink.android.sdk.util.BusProvider;
import com.naver.glink.server.CafeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Each list pages with its own key: written by lastArticleId, commented by page, liked by
 * lastLikedItDateTime (cafe API) or offset (global API); 13 articles take two pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileArticlesTest extends CafeTestSupport {

    private static final int ARTICLES = 13;

    /**
     * Both idle calls let the pushed transactions settle, so the lookup by class-name tag finds
     * the list fragment.
     */
    private ListView open(String account, String type) {
        signIn(account);
        Glink.start(activity, Tab.Type.PROFILE);
        idle();
        TabsHelper.showMemberArticles("-1", 0, 0, 0, true, type);
        idle();
        ProfileArticlesFragment fragment = (ProfileArticlesFragment) activity.getFragmentManager()
                .findFragmentByTag(ProfileArticlesFragment.class.getName());
        return fragment.getListView();
    }

    /** Scrolls to the end until the rows are there and no more page comes; answers the distinct article ids. */
    private Set<Integer> loadAll(ListView list, int rows) {
        // More than one row means the first page has brought at least one article past the
        // non-article row.
        await(() -> list.getCount() > 1);
        while (list.getCount() < rows) {
            int count = list.getCount();
            // Selecting the last row scrolls to the end, which asks for the next page. The wait
            // needs the count to grow past this round's value before the loop goes on.
            list.setSelection(count - 1);
            await(() -> list.getCount() > count);
        }
        // One more scroll to the end and about 200 ms of idling give any surplus page time to
        // arrive, so the exact count below also shows that paging stopped.
        list.setSelection(list.getCount() - 1);
        for (int i = 0; i < 20; i++) {
            idle();
            SystemClock.sleep(10);
        }
        assertEquals(rows, list.getCount());
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only Article items are kept, and the set drops repeats, so a page served twice gives
            // fewer ids than rows minus one.
            if (list.getItemAtPosition(i) instanceof Article) {
                ids.add(((Article) list.getItemAtPosition(i)).articleId);
            }
        }
        return ids;
    }

    /**
     * Adds thirteen articles by m2. W makes m1 the writer, C adds an m1 comment dated 1000 + i,
     * and any other type adds an m1 like at 1000 + i.
     */
    private void seed(String type) {
        CafeState state = server.getState();
        for (int i = 0; i < ARTICLES; i++) {
            CafeState.Article article = state.addArticle("m2", "Free", "Raid " + i, "text");
            if (type.equals("W")) {
                article.writerId = "m1";
            } else if (type.equals("C")) {
                state.addComment(article.articleId, 0, "m1", "me too").writeDate = 1000 + i;
            } else {
                state.like(article.articleId, "m1", 1000 + i);
            }
        }
        // Seeded times run from 1000 to 1012, all within 1000 + ARTICLES = 1013. These filters
        // keep every seeded comment and like and drop only entries dated after 1013.
        state.comments.removeIf(c -> c.writeDate > 1000 + ARTICLES);
        state.likes.removeIf(l -> l.likedAt > 1000 + ARTICLES);
    }

    private int loadedCount(String type) {
        seed(type);
        ListView list = open("alice", type);
        return loadAll(list, ARTICLES + 1).size();
    }

    @Test
    public void writtenPagesByLastArticleIdAndOpensTheClickedArticle() {
        seed("W");
        ListView list = open("alice", "W");
        await(() -> list.getCount() > 1);
        // The count is 15, two more than were seeded, and all 15 articles load as distinct ids.
        assertEquals(String.valueOf(ARTICLES + 2), text(R.id.article_count));
        assertEquals(ARTICLES + 2, loadAll(list, ARTICLES + 3).size());

        // a deleted entry without a thumbnail shows the deleted row and opens nothing
        Article deleted = new Article();
        deleted.articleId = ProfileArticlesFragment.INVALID_ID;
        ((ArrayAdapter<Object>) list.getAdapter()).add(deleted);
        int last = list.getCount() - 1;
        assertEquals(activity.getString(R.string.deleted_article), ((TextView) list.getAdapter().getView(last, null, list)).getText().toString());
        list.performItemClick(null, last, 0);
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(ArticleFragment.class.getName()));

        // Unlike the deleted entry, the ordinary row at position 1 does push the article fragment.
        list.performItemClick(null, 1, 0);
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(ArticleFragment.class.getName()));
    }

    @Test
    public void commentedPagesByPageWithTheirTotalInPortrait() {
        seed("C");
        ListView list = open("alice", "C");
        await(() -> list.getCount() > 1);
        // The total is read inside total_article_layout. It shows all thirteen commented articles
        // before any paging.
        TextView total = (TextView) activity.findViewById(R.id.total_article_layout).findViewById(R.id.article_count);
        assertEquals(String.valueOf(ARTICLES), total.getText().toString());
        assertEquals(ARTICLES, loadAll(list, ARTICLES + 1).size());
    }

    @Test
    public void likedPagesByLikedTimeOnTheCafeApi() {
        assertEquals(ARTICLES, loadedCount("L"));
    }

    @Test
    public void likedPagesByOffsetOnTheGlobalApi() {
        // Reinitializes for the global API first; loadedCount then runs just as in the cafe test.
        init(GlinkConfiguration.ApiType.GLOBAL, true);
        assertEquals(ARTICLES, loadedCount("L"));
    }

    @Test
    public void emptyListShowsItsMessageAndReloadsOnArticleChanges() {
        // bob has liked nothing yet, so the list shows the no-like message instead of rows.
        ListView list = open("bob", "L");
        await(() -> shown(activity.findViewById(R.id.tv_no_article_error)));
        assertEquals(activity.getString(R.string.error_no_article_like), text(R.id.tv_no_article_error));

        // After m2's like is stored and the change event is posted, the list reloads to the
        // non-article row plus that one article.
        server.getState().like(1, "m2", 5);
        BusProvider.getInstance().post(new ArticleFragment.ArticleChangedEvent(1));
        await(() -> list.getCount() == 2 && list.getItemAtPosition(1) instanceof Article);

        // The count button reloads once more; the wait passes when the single article row is
        // article 2.
        activity.findViewById(R.id.article_count_btn).performClick();
        await(() -> list.getCount() == 2 && ((Article) list.getItemAtPosition(1)).articleId == 2);
    }
}
