/*
 * Exercises the article comment screen against the stub server, logged out before each test. It
 * pages through the whole list, checks the empty case, replies to, praises and opposes a comment,
 * and closes the screen while a comment image loads. open starts the screen for an aid, list
 * returns its RecyclerView, popup taps a row and returns a button from the latest popup window,
 * and hits reads a row's count text. Rows are found by their text through
 * ViewThreadActivityTest.find.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;

import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4, an article's comments: the list and its pages, a reply to a comment, praise and oppose. */
@RunWith(RobolectricTestRunner.class)
public class NewsCommentActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        // Starting logged out keeps the tests independent; the reply test logs alice in itself.
        LoginRequest.LoginOut(RuntimeEnvironment.getApplication());
    }

    static NewsCommentActivity open(String aid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsCommentActivity.class).putExtra("aid", aid);
        return Robolectric.buildActivity(NewsCommentActivity.class, intent).setup().get();
    }

    static RecyclerView list(NewsCommentActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The comment row showing text, its popup opened by a tap. */
    static View popup(NewsCommentActivity activity, String text, int button) {
        // findContainingItemView climbs from the matched text to its list row. Tapping the row
        // opens a popup, and the latest popup window holds the reply, praise and oppose buttons.
        View row = list(activity).findContainingItemView(find(list(activity), text));
        row.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(button);
    }

    static String hits(NewsCommentActivity activity, String text) {
        View row = list(activity).findContainingItemView(find(list(activity), text));
        // Returns the count as shown, such as "(3)". Callers strip it to digits or compare it with
        // the bracketed form.
        return ((TextView) row.findViewById(R.id.hit_num)).getText().toString();
    }

    @Test
    public void theCommentsPageOnAtTheEndDownToTheOldest() throws Exception {
        final NewsCommentActivity activity = open("100");
        assertEquals("全部评论", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // The first load gives 11 items: the test counts 10 of them as comment rows plus one extra
        // item, so rows is always item count minus one.
        StubServer.waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 11);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        int rows = 10;
        // Each pass scrolls to the last item to load the next page, then waits until the count
        // passes before+1 or the end text appears. A page may add at most ten rows, such as 10,
        // then 20, then 23. The first visible position must stay above 0, so the list keeps its
        // place.
        while (find(list(activity), "没有更多了") == null) {
            final RecyclerView list = list(activity);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            final int before = rows;
            StubServer.waitUntil(() -> list(activity).getAdapter().getItemCount() > before + 1
                    || find(list(activity), "没有更多了") != null);
            rows = list(activity).getAdapter().getItemCount() - 1;
            assertTrue(rows - before <= 10);
            assertTrue("stays at the rows read", ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        }
        // At least 23 comments in all, and the oldest one is reached by the end.
        assertTrue(rows >= 23);
        assertNotNull(find(list(activity), "评论 #1"));
    }

    @Test
    public void anArticleWithoutCommentsSaysSo() throws Exception {
        // Article 110 has no comments, so the empty text shows and the progress view is hidden.
        final NewsCommentActivity activity = open("110");
        StubServer.waitUntil(() -> StubServer.shows(activity, "暂无评论"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aReplyQuotesTheCommentAndPraiseAndOpposeCount() throws Exception {
        final NewsCommentActivity activity = open("101");
        StubServer.waitUntil(() -> find(list(activity), "期待！") != null);
        // The reply needs a logged-in user, so alice logs in only after the list is shown.
        StubServer.login(activity, "alice", "alice123");

        // The reply button sets the box's hint to the author being answered. The posted reply's
        // row then quotes that author and comment above the new text.
        popup(activity, "期待！", R.id.news_comment_ic_comment).performClick();
        EditText edit = (EditText) activity.findViewById(R.id.reply_content);
        assertEquals("回复:bob", edit.getHint().toString());
        edit.setText("我也很期待新版本");
        activity.findViewById(R.id.send_reply).performClick();
        StubServer.waitUntil(() -> find(list(activity), "回复  bob:\n期待！") != null);
        assertEquals("发表成功 积分+2", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(list(activity), "我也很期待新版本"));

        // Strips every non-digit, so "(3)" gives 3. Praise and then oppose each raise the shown
        // count by one, so from 3 it reads (4) and then (5).
        final int hits = Integer.parseInt(hits(activity, "我也很期待新版本").replaceAll("\\D", ""));
        popup(activity, "我也很期待新版本", R.id.news_comment_ic_praise).performClick();
        StubServer.waitUntil(() -> hits(activity, "我也很期待新版本").equals("(" + (hits + 1) + ")"));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        popup(activity, "我也很期待新版本", R.id.news_comment_ic_oppose).performClick();
        StubServer.waitUntil(() -> hits(activity, "我也很期待新版本").equals("(" + (hits + 2) + ")"));

        // the next plain comment goes out without the reply's target, its text as typed
        assertEquals("请输入回复内容", edit.getHint().toString());
        // The text mixes spaces, a colon, +, = and & with # and must come back exactly as typed.
        // As a plain comment, its row shows no quote box.
        String text = "巴尔斯测试评论 2号: 1+1=2 & 攻略#3";
        edit.setText(text);
        activity.findViewById(R.id.send_reply).performClick();
        StubServer.waitUntil(() -> find(list(activity), text) != null);
        assertFalse(list(activity).findContainingItemView(find(list(activity), text)).findViewById(R.id.queto_text).isShown());
    }

    @Test
    public void aCommentsImageLoadedAsTheScreenClosesIsLeftAlone() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsCommentActivity.class).putExtra("aid", "102");
        // Only create runs here, so the paused executor is in place before start and resume begin
        // the screen's loads.
        ActivityController<NewsCommentActivity> screen = Robolectric.buildActivity(NewsCommentActivity.class, intent).create();
        final NewsCommentActivity activity = screen.get();
        PausedExecutorService loads = new PausedExecutorService(); // the comments' request has gone; the image's load waits
        // Every AsyncTask from here on waits in loads instead of running. The finally block
        // restores the default executor for later tests.
        ShadowPausedAsyncTask.overrideExecutor(loads);
        try {
            screen.start().postCreate(null).resume().visible();
            StubServer.waitUntil(() -> StubServer.shows(activity, "好评"));
            // The queued image loads run on their own thread and finish before the screen is
            // destroyed. Idling the main looper afterwards delivers their results to the destroyed
            // activity, and the test passes as long as nothing throws.
            Thread loader = new Thread(loads::runAll);
            loader.start();
            loader.join();
            screen.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
