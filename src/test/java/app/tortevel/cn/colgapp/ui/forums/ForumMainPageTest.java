/*
 * Tests the forum tab of MainTabActivity. forumTab() opens tab 1, where the server's forum index
 * is grouped by category and a forum opens ThreadListActivity with its id and name. age()
 * backdates the timestamp of the cached index in shared preferences. Together they show that a
 * cached index under a day old is used as it is, and that an older one is fetched again and
 * replaced.
 */
package app.tortevel.cn.colgapp.ui.forums;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.ThreadListActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivityTest;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5, first part: the forum tab lists the server's forums by category and opens a forum's thread list. */
@RunWith(RobolectricTestRunner.class)
public class ForumMainPageTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    MainTabActivity forumTab() throws Exception {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // btn_end_guild is clicked before switching the tab host to the forum tab at index 1.
        activity.findViewById(R.id.btn_end_guild).performClick();
        ((FragmentTabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        return activity;
    }

    /** Dates the cached forum index the given hours back. */
    static void age(Context context, int hours) {
        // Stores the timestamp as a string of epoch milliseconds. The multiplication becomes long
        // at 1000L, so 23 hours gives now minus 82,800,000 ms.
        context.getSharedPreferences("forumCache", 0).edit()
                .putString("threadListCacheDate", String.valueOf(System.currentTimeMillis() - hours * 3600 * 1000L)).commit();
    }

    @Test
    public void listsTheForumsOfACategoryAndOpensAForum() throws Exception {
        final MainTabActivity activity = forumTab();
        StubServer.waitUntil(() -> StubServer.shows(activity, "心情咖啡屋"));
        assertTrue(StubServer.shows(activity, "DNF综合"));
        assertTrue(StubServer.shows(activity, "职业讨论"));
        assertTrue(StubServer.shows(activity, "DNF综合讨论区"));
        ViewThreadActivityTest.click(activity, "心情咖啡屋");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThreadListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("171", intent.getStringExtra("fid"));
        assertEquals("心情咖啡屋", intent.getStringExtra("forumn_name"));
    }

    @Test
    public void keepsTheForumIndexForADayThenAsksTheServerAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a cached index with one category of two forums, one of them with an empty icon, so
        // the tab can show only cached names.
        UserSettingManager.saveForunLIstJson(context, "{\"Variables\":{\"catlist\":[{\"fid\":\"9\",\"name\":\"旧分区\","
                + "\"forums\":[\"9\",\"10\"]}],\"forumlist\":[{\"fid\":\"9\",\"name\":\"昨天的版块\",\"todayposts\":\"1\",\"icon\":\"9.png\"},"
                + "{\"fid\":\"10\",\"name\":\"没有图标的版块\",\"todayposts\":\"0\",\"icon\":\"\"}]}}");
        // At 23 hours the cache is still fresh, so the cached forums show and the server's forums
        // do not.
        age(context, 23);
        final MainTabActivity activity = forumTab();
        StubServer.waitUntil(() -> StubServer.shows(activity, "昨天的版块"));
        assertTrue(StubServer.shows(activity, "没有图标的版块"));
        assertFalse(StubServer.shows(activity, "心情咖啡屋"));

        // At 25 hours the cache is stale. Leaving the tab and coming back reloads it, which must
        // fetch the server's index.
        age(context, 25);
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(R.id.tabHost);
        tabHost.setCurrentTab(2);
        tabHost.setCurrentTab(1);
        StubServer.waitUntil(() -> StubServer.shows(activity, "心情咖啡屋"));
        assertFalse(StubServer.shows(activity, "昨天的版块"));
        // The fetched index must also replace the stored cache.
        assertTrue(UserSettingManager.getForumListJson(context).contains("心情咖啡屋"));
    }
}
