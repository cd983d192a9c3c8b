/*
 * Checks the home tab against the stub server. It covers the tab labels, the home page's articles,
 * threads and banners, the intent each tap starts, the 头条 and 活动 tab lists, and the banner with
 * one ad and with none. tap clicks a view and returns the next intent the activity started. item
 * climbs from a text view to its AdapterView row. showImages reports when every banner page holds
 * a bitmap. Views are located by their text through ViewThreadActivityTest.find.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.ThreadListActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.news.NewsSliderPagerMainFragmentTest;
import colg.stub.ColgServer;

import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2, the home tab: its tabs from /api/index, the home page from /apiv2/home and where its taps lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabHostFragmentTest {

    @Before
    public void server() throws Exception {
        // Every test needs the stub server running before the home screens load.
        StubServer.start();
    }

    static Intent tap(Activity activity, View view) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // here. The returned intent is null if the click started nothing.
        assertTrue(view.performClick());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The list row holding view. */
    static View item(View view) {
        // Climbs parent by parent until the next parent is an AdapterView, so the returned view is
        // the row an item click is tied to. A view outside any AdapterView fails instead of
        // returning.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void theHomePageOpensArticlesThreadsAndTheListsAndItsTabsOpenTheLists() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Closes the first-run guide so the home tab loads its tabs and page.
        activity.findViewById(R.id.btn_end_guild).performClick();
        StubServer.waitUntil(() -> StubServer.shows(activity, "欢迎来到心情咖啡屋"));
        for (String label : new String[]{"首页", "头条", "活动", "资讯", "全部"}) {
            assertTrue(label, StubServer.shows(activity, label));
        }
        // filterPID takes the pid value out of a list URL: a newslist URL ending in pid=2 gives
        // "2".
        assertEquals("2", new HomeTabHostFragment().filterPID("http://www.colg.cn/api/newslist?pid=2"));
        assertTrue(StubServer.shows(activity, "DNF国服新版本前瞻"));
        assertTrue(StubServer.shows(activity, "次元回廊攻略汇总"));
        assertTrue(StubServer.shows(activity, "游戏资讯 #1"));

        // zixun opens HeadLineActivity, and taolun opens the thread list with the forum's fid and
        // name as extras.
        assertEquals(HeadLineActivity.class.getName(),
                tap(activity, activity.findViewById(R.id.zixun)).getComponent().getClassName());
        Intent forum = tap(activity, activity.findViewById(R.id.taolun));
        assertEquals(ThreadListActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("171", forum.getStringExtra("fid"));
        assertEquals("心情咖啡屋", forum.getStringExtra("forumn_name"));

        Intent topic = tap(activity, activity.findViewById(R.id.event_label));
        assertEquals(NewsContentActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("100", topic.getStringExtra("article_id"));
        View keyword = find(activity.findViewById(R.id.hotnews_label), "次元回廊攻略汇总");
        // The keyword text sits inside the clickable view, so the tap goes to its parent.
        assertEquals("101", tap(activity, (View) keyword.getParent()).getStringExtra("article_id"));
        assertEquals("112", tap(activity, ((ViewGroup) activity.findViewById(R.id.hotlinenews_label)).getChildAt(0))
                .getStringExtra("article_id"));
        Intent thread = tap(activity, ((ViewGroup) activity.findViewById(R.id.hotdisc_label)).getChildAt(0));
        assertEquals(ViewThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("5001", thread.getStringExtra("jump_tid"));
        assertEquals("5003", tap(activity, activity.findViewById(R.id.main_page_banner1)).getStringExtra("jump_tid"));
        assertEquals("101", tap(activity, activity.findViewById(R.id.main_page_banner2)).getStringExtra("article_id"));
        // Each banner page gives an "article tid data" string, with null for a missing value, such
        // as "100 null null". A TreeSet sorts the strings, so the check does not depend on page
        // order, and pages showing the same ad count once.
        ViewGroup banners = (ViewGroup) activity.findViewById(R.id.top_viewpager);
        Set<String> opened = new TreeSet<>();
        for (int i = 0; i < banners.getChildCount(); i++) {
            Intent banner = tap(activity, banners.getChildAt(i));
            opened.add(banner.getStringExtra("article_id") + " " + banner.getStringExtra("jump_tid") + " " + banner.getDataString());
        }
        assertEquals("[100 null null, null 5001 null, null null http://dnf.qq.com/]", opened.toString());

        // Switching to the 头条 tab loads its recycler list. The 活动 tab fills a grid whose rows are
        // tapped through item.
        find(activity.findViewById(R.id.main_page_tabs), "头条").performClick();
        StubServer.waitUntil(() -> find(activity.findViewById(R.id.news_common_recycler_view), "次元回廊攻略汇总") != null);
        find(activity.findViewById(R.id.main_page_tabs), "活动").performClick();
        StubServer.waitUntil(() -> StubServer.shows(activity, "晒角色赢周边"));
        View events = activity.findViewById(R.id.gridview);
        assertEquals("5003", tap(activity, item(find(events, "晒角色赢周边"))).getStringExtra("jump_tid"));
        // An event with a link starts ACTION_VIEW on that link rather than opening a thread.
        Intent browser = tap(activity, item(find(events, "新版本签到")));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://dnf.qq.com/act/sign.htm", browser.getDataString());
    }

    /** Whether every page of the banner shows its image. */
    static boolean showImages(ViewPager banners) {
        // Returns false as soon as any page lacks a BitmapDrawable. An empty pager passes the loop
        // and counts as showing its images once it has a width.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (!(((ImageView) banners.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return banners.getWidth() > 0;
    }

    @Test
    public void theBannerShowsItsOnlyAdOnEachPageOrNoPageWithoutAds() throws Exception {
        // Runs the home page first with one ad, then with none. The finally block sets three ads
        // back for later tests, whatever fails.
        ColgServer server = StubServer.start();
        try {
            for (int ads = 1; ads >= 0; ads--) {
                server.setHomeAds(ads);
                final FragmentActivity activity = NewsSliderPagerMainFragmentTest.host(new HomePageFragment());
                final ViewPager banners = (ViewPager) activity.findViewById(R.id.top_viewpager);
                StubServer.waitUntil(() -> StubServer.shows(activity, "欢迎来到心情咖啡屋") && showImages(banners));
                // The pager holds three pages per ad: 3 pages for one ad and 0 for none.
                assertEquals(ads * 3, banners.getChildCount());
                // the first page shows the image it loaded before the banner moves on to show it again (two pages later)
                assertTrue(banners.getCurrentItem() < 1073741823 + 2);
            }
        } finally {
            server.setHomeAds(3);
        }
    }
}
