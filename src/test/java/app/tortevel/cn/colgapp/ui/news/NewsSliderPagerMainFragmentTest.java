/*
 * Hosts NewsSliderPagerMainFragment in a bare FragmentActivity and checks, against StubServer,
 * that its three tabs load the server's lists and that tapping a row starts the older article
 * screen with that article's id.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.pm.PMFragmentTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older news tab (ui.news): its tabs 头条/新闻/活动 list the server's articles and open the older article screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsSliderPagerMainFragmentTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /** A tab's fragment, in an activity of its own. */
    public static FragmentActivity host(Fragment fragment) {
        // A plain FragmentActivity with no layout; android.R.id.content serves as the container,
        // so any fragment can be hosted this way and PMFragmentTest reuses it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the add at once, so the fragment's views are attached when host returns.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void listsHeadlinesNewsAndEventsAndOpensAnArticle() throws Exception {
        final FragmentActivity activity = host(new NewsSliderPagerMainFragment());
        // Text from the first and second tabs both appear, since a ViewPager also builds the page
        // next to the current one by default.
        StubServer.waitUntil(() -> StubServer.shows(activity, "次元回廊攻略汇总") && StubServer.shows(activity, "游戏资讯 #1"));
        assertTrue(StubServer.shows(activity, "头条") && StubServer.shows(activity, "新闻") && StubServer.shows(activity, "活动"));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Index 2 is the third tab; its list is only checked once the pager has moved to it.
        StubServer.waitUntil(() -> StubServer.shows(activity, "活动 #1"));

        // row searches the whole window for the visible list row showing this headline, so the
        // click goes to the row's own handler.
        PMFragmentTest.row(activity.getWindow().getDecorView(), "次元回廊攻略汇总").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("article_id"));
    }
}
