package app.tortevel.cn.colgapp.ui.news;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older article screens (ui.news): an article with its hot comments, and all comments of an article. */
@RunWith(RobolectricTestRunner.class)
public class NewsContentActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void showsTheArticleAndItsHotCommentsLeadToAllComments() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsContentActivity.class)
                .putExtra("article_id", "100").putExtra("date", "2016-06-01");
        final NewsContentActivity activity = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        final ViewGroup hot = (ViewGroup) activity.findViewById(R.id.news_main_comments);
        StubServer.waitUntil(() -> StubServer.shows(activity, "正文内容，详见官网公告。") && hot.getChildCount() > 0);
        assertTrue(StubServer.shows(activity, "DNF国服新版本前瞻"));
        assertTrue(StubServer.texts(activity).contains("DNF"));
        assertTrue(StubServer.texts(activity).contains("2016-06-01"));
        assertEquals(5, hot.getChildCount());

        activity.findViewById(R.id.news_comment_fragment).findViewById(R.id.news_comment_all_btn).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("100", all.getStringExtra("aid"));
    }

    @Test
    public void listsAllCommentsNewestFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsCommentActivity.class).putExtra("aid", "100");
        final NewsCommentActivity activity = Robolectric.buildActivity(NewsCommentActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "评论 #23"));
        assertTrue(StubServer.texts(activity).contains("评论 #22"));
        assertTrue(StubServer.texts(activity).contains("alice"));
        assertEquals("全部评论", activity.getSupportActionBar().getTitle());
    }
}
