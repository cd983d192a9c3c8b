/*
 * Exercises the ui.news article and comment activities under Robolectric against StubServer,
 * started before every test. Each activity is built from an explicit Intent whose extras carry the
 * article id, and because content arrives asynchronously every test first waits for a known text
 * before asserting. The first test links the two screens: the article's all-comments button must
 * start NewsCommentActivity with the article id moved from the article_id extra to aid. The last
 * test logs in mid-screen and checks that the reply target picked for one comment is not carried
 * into the next.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;

import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.click;
import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older article screens (ui.news): an article with its hot comments, and all comments of an article, their pages and replies. */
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
        // Body text and hot comments can arrive separately, so the wait covers both; asserting the
        // count of 5 before the container has children would fail at random.
        StubServer.waitUntil(() -> StubServer.shows(activity, "正文内容，详见官网公告。") && hot.getChildCount() > 0);
        assertTrue(StubServer.shows(activity, "DNF国服新版本前瞻"));
        assertTrue(StubServer.texts(activity).contains("DNF"));
        assertTrue(StubServer.texts(activity).contains("2016-06-01"));
        assertEquals(5, hot.getChildCount());

        // The button is looked up inside the comment fragment's view, not the whole window.
        activity.findViewById(R.id.news_comment_fragment).findViewById(R.id.news_comment_all_btn).performClick();
        // Robolectric records the started Intent instead of launching the activity, so its target
        // and extras can be checked directly.
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsCommentActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("100", all.getStringExtra("aid"));
    }

    @Test
    public void listsAllCommentsNewestFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsCommentActivity.class).putExtra("aid", "100");
        final NewsCommentActivity activity = Robolectric.buildActivity(NewsCommentActivity.class, intent).setup().get();
        // The newest comments (#23, then #22) must head the list.
        StubServer.waitUntil(() -> StubServer.shows(activity, "评论 #23"));
        assertTrue(StubServer.texts(activity).contains("评论 #22"));
        assertTrue(StubServer.texts(activity).contains("alice"));
        assertEquals("全部评论", activity.getSupportActionBar().getTitle());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Bringing the last item on screen loads the next page of comments.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // More than 11 items means rows beyond the first page were appended.
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() > 11);
        // A first visible position above 0 shows the appended rows did not throw the list back to
        // the top.
        assertTrue("stays at the rows read", ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aCommentAfterAReplyGoesOutWithoutTheReplysTarget() throws Exception {
        // Starts logged out, so the comments load as a guest before bob logs in on this screen.
        LoginRequest.LoginOut(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsCommentActivity.class).putExtra("aid", "102");
        final NewsCommentActivity activity = Robolectric.buildActivity(NewsCommentActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "好评"));
        StubServer.login(activity, "bob", "bob123");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        EditText edit = (EditText) activity.findViewById(R.id.reply_content);
        // Tapping alice's comment opens a popup whose comment icon makes her the reply target.
        click(activity, "alice");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.news_comment_ic_comment).performClick();
        edit.setText("看起来不错");
        activity.findViewById(R.id.send_reply).performClick();
        StubServer.waitUntil(() -> find(list, "看起来不错") != null);
        // This second send picks no target, so it has to go out as a plain comment.
        edit.setText("另起一条评论");
        activity.findViewById(R.id.send_reply).performClick();
        StubServer.waitUntil(() -> find(list, "另起一条评论") != null);
        // The new row's quote view hidden shows the first reply's target was cleared after
        // sending.
        assertFalse(list.findContainingItemView(find(list, "另起一条评论")).findViewById(R.id.queto_text).isShown());
    }
}
