package app.tortevel.cn.colgapp.ui.forums.FragmentContainer;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import static org.junit.Assert.assertTrue;

/** The older 论坛 tab: a container that puts the forum page into itself, which lists the server's forums. */
@RunWith(RobolectricTestRunner.class)
public class ForumMainContainerFragmentTest {

    @Test
    public void showsTheForumPageWithTheServersForums() throws Exception {
        StubServer.start();
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // hidden until the forum list is in, as the live forum tab is behind the first-run guide: the tab strip
        // (a TabPageIndicator) throws if it is measured before ForumMainPage binds it to its pager
        View content = activity.findViewById(android.R.id.content);
        // The tab strip must not be measured before ForumMainPage binds it to its pager, so the
        // content stays hidden until the forum list is stored.
        content.setVisibility(View.GONE);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ForumMainContainerFragment()).commit();
        // The forum list JSON saved in the user settings is the sign that the pager is bound and
        // the content can be shown.
        StubServer.waitUntil(() -> UserSettingManager.getForumListJson(activity) != null);
        content.setVisibility(View.VISIBLE);
        // Forum names only count as shown once the content is visible again.
        StubServer.waitUntil(() -> StubServer.shows(activity, "心情咖啡屋"));
        assertTrue(StubServer.shows(activity, "DNF综合"));
    }
}
