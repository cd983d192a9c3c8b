/*
 * Drives the news list screens under Robolectric against StubServer, which is started before each
 * test. open builds HeadLineActivity and, when given a tab, swaps its container for the fragment
 * NewsCategoryFragmentFactory makes, with auto-load forced on so the first page is fetched without
 * user action. Loading is asynchronous, so tests poll with StubServer.waitUntil for a row count or
 * a text before asserting. Row counts always include the list's trailing footer, so a list holding
 * n articles reports n + 1 adapter items.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;

import static app.tortevel.cn.colgapp.ui.homepage.HomeTabHostFragmentTest.tap;
import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 2, the news lists on BaseRecyclerViewFragment: first page, the next page at the end, pull to refresh, errors. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /** The list screen with the headline list, or with the home tab's list for (tab, pid) in its place. */
    static HeadLineActivity open(String tab, String pid) {
        HeadLineActivity activity = Robolectric.buildActivity(HeadLineActivity.class).setup().get();
        if (tab != null) {
            Fragment list = NewsCategoryFragmentFactory.getFragment(tab, pid);
            ((BaseRecyclerViewFragment) list).setIsAutoLoad(true);
            // Replacing rather than adding leaves a single list in R.id.container, so list() finds
            // that fragment's recycler and not the headline one.
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, list).commit();
            // Runs the commit at once, so the new fragment's views exist when open returns and
            // callers can look them up straight away.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        return activity;
    }

    static RecyclerView list(HeadLineActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.news_common_recycler_view);
    }

    /** Scrolls to the footer, as a user reaching the end, and waits for the list to hold that many rows. */
    static void toEnd(HeadLineActivity activity, int rows) throws Exception {
        final RecyclerView list = list(activity);
        // The last adapter position is the footer; with 11 items that is position 10, and bringing
        // it on screen is what asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The + 1 is the footer, so toEnd(activity, 12) waits for 13 items.
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() == rows + 1);
    }

    @Test
    public void theHeadlinesPageOnAtTheEndUntilTheLastAndPullToRefreshStartsAgain() throws Exception {
        final HeadLineActivity activity = open(null, null);
        assertEquals("资讯", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        StubServer.waitUntil(() -> find(list(activity), "次元回廊攻略汇总") != null);
        // Ten headlines on the first page plus the footer.
        assertEquals(11, list(activity).getAdapter().getItemCount());
        // Position 1 is the second headline; tapping it must start the article screen with that
        // row's id and date as extras.
        Intent article = tap(activity, list(activity).findViewHolderForAdapterPosition(1).itemView);
        assertEquals(NewsContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("101", article.getStringExtra("article_id"));
        assertEquals("2016-06-01", article.getStringExtra("date"));

        toEnd(activity, 12);
        // A second call with the same count reaches the end once all rows are in, so the footer
        // has to switch to its no-more text instead of adding rows.
        toEnd(activity, 12);
        StubServer.waitUntil(() -> find(list(activity), "没有更多了") != null);
        assertNotNull(find(list(activity), "头条新闻 #12"));

        list(activity).scrollToPosition(0);
        // The pull only counts once the top row is laid out again, so the test waits for position
        // 0 to have a holder.
        StubServer.waitUntil(() -> list(activity).findViewHolderForAdapterPosition(0) != null);
        StubServer.pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        // Refreshing drops the paged rows and goes back to the first page's 10 + footer, and the
        // next toEnd shows paging starts over.
        StubServer.waitUntil(() -> list(activity).getAdapter().getItemCount() == 11);
        toEnd(activity, 12);
    }

    @Test
    public void theNewsListPagesThroughAllItsPages() throws Exception {
        // Tab "3" with pid "2" is a column the stub serves as 25 items in pages of 20.
        final HeadLineActivity activity = open("3", "2");
        StubServer.waitUntil(() -> find(list(activity), "游戏资讯 #1") != null);
        assertEquals("112", tap(activity, list(activity).findViewHolderForAdapterPosition(0).itemView).getStringExtra("article_id"));
        // 20 rows from the first page, then 25 once the last page of 5 is in; the third call
        // confirms nothing more is added.
        toEnd(activity, 20);
        toEnd(activity, 25);
        toEnd(activity, 25);
        StubServer.waitUntil(() -> find(list(activity), "没有更多了") != null);
        assertNotNull(find(list(activity), "游戏资讯 #25"));
    }

    @Test
    public void aColumnTheServerDoesNotKnowShowsItsErrorAndNoList() throws Exception {
        // Same tab with pid "9": the server answers with an error instead of a list.
        final HeadLineActivity activity = open("3", "9");
        StubServer.waitUntil(() -> "错误代码:2,栏目不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the progress bar stays up and the swipe container stays gone, so no list
        // is ever shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipe_container).getVisibility());
    }
}
