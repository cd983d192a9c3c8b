/*
 * Robolectric tests of MainTabActivity's start with StubServer. On a first start the guide covers
 * the hidden main content, an update check runs and the version shows. Ending the guide loads the
 * home tab with its five tabs and server text, and selecting tab 1 retitles the toolbar. A stored
 * guildMark of false skips the guide. The beta entry only shows a toast, while the home title and
 * the unlocked drawer stay.
 */
package app.tortevel.cn.colgapp.ui;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, the start: the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void startsWithTheGuideThenShowsFiveTabsAndTheHomeTabFromTheServer() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // With no guildMark stored, the guide is visible and the main content is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainContent).getVisibility());
        // updateChecks is a static counter on UmengUpdateAgent; a value above zero means the start
        // asked for an update check.
        assertTrue(UmengUpdateAgent.updateChecks > 0);
        assertEquals("0.8版本", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());

        activity.findViewById(R.id.btn_end_guild).performClick();
        // The home text arrives from the server asynchronously, so the test polls for it before
        // reading the tab host.
        StubServer.waitUntil(() -> StubServer.shows(activity, "欢迎来到心情咖啡屋"));
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial).getVisibility());
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(R.id.tabHost);
        assertEquals(5, tabHost.getTabWidget().getTabCount());
        assertTrue(StubServer.shows(activity, "头条"));
        assertTrue(StubServer.shows(activity, "DNF国服新版本前瞻"));

        // The toolbar title changes at once, without idling the looper.
        tabHost.setCurrentTab(1);
        assertEquals("论坛", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aReturningUserStartsStraightOnTheHomeTab() throws Exception {
        // Writes false under guildMark, in the preferences file of the same name, before the
        // activity is built. commit writes synchronously, so the activity reads the value at
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("guildMark", 0).edit()
                .putBoolean("guildMark", false).commit();
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial).getVisibility());
        StubServer.waitUntil(() -> StubServer.shows(activity, "欢迎来到心情咖啡屋"));
    }

    @Test
    public void theBetaEntryOnlySaysItIsNotOpenYet() throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        activity.showFragment(MainTabActivity.TAG_BETA);
        // Runs pending main-thread work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast());
        assertEquals("首页", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // The title stays on home and the drawer stays unlocked, so the beta entry changes no
        // screen.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
    }
}
