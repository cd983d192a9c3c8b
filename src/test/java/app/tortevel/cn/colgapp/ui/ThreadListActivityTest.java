/*
 * Robolectric tests of ThreadListActivity against the stub server, which is started before each
 * test. Every test begins with open(), which launches the activity for one forum and returns only
 * once the first sticky subject shows. From there the tests check the order of stickies and typed
 * threads, and unfolding the extra sticky. They also cover paging by scrolling, with a retry after
 * a failed page and a pull to refresh, and compare every shown subject with the server's own
 * pages. The last test posts a typed new thread and returns to the list.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.util.HttpJumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5, a forum's thread list, and job 7, a new thread from it. */
@RunWith(RobolectricTestRunner.class)
public class ThreadListActivityTest {

    @Before
    public void server() throws Exception {
        // Runs before every test, so each test starts against a running stub server; open() and
        // the direct page fetches below both depend on it.
        StubServer.start();
    }

    /**
     * Builds the activity with the forum id and name as intent extras, then waits for the first
     * sticky subject, so callers always get a loaded first page.
     */
    static ThreadListActivity open() throws Exception {
        Intent intent = new Intent().putExtra("fid", "171").putExtra("forumn_name", "心情咖啡屋");
        final ThreadListActivity activity = Robolectric.buildActivity(ThreadListActivity.class, intent).setup().get();
        // setup() drives the activity through create, start and resume at once, but the list
        // arrives asynchronously, hence the wait on a shown subject.
        StubServer.waitUntil(() -> StubServer.shows(activity, "【公告】心情咖啡屋版规"));
        return activity;
    }

    @Test
    public void showsStickyThreadsFirstThenThreadsWithTheirTypesAndOpensAThread() throws Exception {
        final ThreadListActivity activity = open();
        List<String> texts = StubServer.texts(activity);
        // In the shown texts, entries 2 and 3 are the two stickies visible while folded, and entry
        // 4 must be a bracketed thread type from the three the stub serves. Entry 5, the subject
        // after that type, is the one opened below.
        assertEquals("【公告】心情咖啡屋版规", texts.get(2));
        assertEquals("【活动】晒出你的角色", texts.get(3));
        assertTrue(texts.get(4).matches("\\[(闲聊|求助|晒图)\\]"));
        // A third sticky stays hidden until the dropdown arrow's parent view is clicked.
        assertFalse(StubServer.shows(activity, "【置顶】新人报到帖"));
        ((View) activity.findViewById(R.id.dropdown_arrow).getParent()).performClick();
        StubServer.waitUntil(() -> StubServer.shows(activity, "【置顶】新人报到帖"));

        // The opened thread must receive the clicked subject as subject, the forum name as title
        // and some tid.
        String subject = texts.get(5);
        ViewThreadActivityTest.click(activity, subject);
        // getNextStartedActivity removes the recorded intent from the shadow, so a later call
        // would not see it again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewThreadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(subject, intent.getStringExtra("subject"));
        assertEquals("心情咖啡屋", intent.getStringExtra("title"));
        assertNotNull(intent.getStringExtra("tid"));
    }

    @Test
    public void loadsTwentyMoreAtTheEndAndAPullStartsAgainFromThePageOne() throws Exception {
        final ThreadListActivity activity = open();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Baseline item count after page one; each successful further load must add exactly 20.
        final int firstPage = list.getAdapter().getItemCount();
        // the next page fails to come: it is asked for again when the list's end shows once more
        String proxyPort = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing it at once leaves a port with nothing
        // listening, so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // With http.proxyPort pointing at the dead port, the next page request fails and the
        // activity shows its network-problem toast.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            // Bringing the last item into view is what asks for the next page.
            list.scrollToPosition(firstPage - 1);
            StubServer.waitUntil(() -> "网络出现问题".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally, so a timed-out wait does not leave later requests aimed at the
            // dead port.
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Scrolling to the top and then back to the end shows the list's end once more, and that
        // must retry the failed page.
        list.scrollToPosition(0);
        StubServer.waitUntil(() -> StubServer.shows(activity, "【公告】心情咖啡屋版规"));
        list.smoothScrollToPosition(firstPage - 1);
        // The count must become exactly firstPage + 20, for example 25 rows becoming 45, so the
        // failed attempt added no rows.
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() == firstPage + 20);

        list.scrollToPosition(0);
        StubServer.waitUntil(() -> StubServer.shows(activity, "【公告】心情咖啡屋版规"));
        // pull() triggers the swipe refresh, which empties the list before page one reloads.
        StubServer.pull((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container));
        list.fling(0, 4000); // the emptied list is flung before page one comes back
        // Landing back on firstPage, not firstPage + 20, shows that the refresh restarted at page
        // one and that the fling over the empty list fetched no second page.
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() == firstPage);
    }

    @Test
    public void scrollsThroughEveryPageInTheServersOrderShowingEveryThreadWithTheStickiesUnfolded() throws Exception {
        final ThreadListActivity activity = open();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((View) activity.findViewById(R.id.dropdown_arrow).getParent()).performClick();
        StubServer.waitUntil(() -> StubServer.shows(activity, "【置顶】新人报到帖"));
        // 44 threads, 20 a page: the third page holds the last four
        while (!StubServer.shows(activity, "没有更多了")) {
            // Each round jumps to the current last item and waits until the count grows or the
            // end-of-list text appears. The loop stops once that text shows.
            final int count = list.getAdapter().getItemCount();
            list.scrollToPosition(count - 1);
            StubServer.waitUntil(() -> list.getAdapter().getItemCount() > count || StubServer.shows(activity, "没有更多了"));
        }
        List<String> shown = new ArrayList<>();
        // Every adapter position is bound in turn, and only items with a thread_title view add a
        // subject, so items without one are left out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            // A view holder exists only once its position is laid out, so every scroll is followed
            // by a wait.
            StubServer.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
            TextView subject = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thread_title);
            if (subject != null) {
                shown.add(subject.getText().toString());
            }
        }
        List<String> sent = new ArrayList<>();
        // Fetches pages 1 to 3 from the same URL builder the app uses, reading subjects in order
        // from Variables.forum_threadlist.
        for (int page = 1; page <= 3; page++) {
            // The empty-string concatenation turns the page number into the string argument, and
            // try-with-resources closes each reader.
            try (Reader in = new InputStreamReader(new URL(HttpJumper.GET_THREAD_LIST_PAGE_URL("171", "" + page)).openStream(), "UTF-8")) {
                for (JsonElement thread : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("Variables")
                        .getAsJsonArray("forum_threadlist")) {
                    sent.add(thread.getAsJsonObject().get("subject").getAsString());
                }
            }
        }
        // With 44 threads at 20 a page, three pages hold all of them. Equality then demands that
        // the shown subjects match the server's pages in order, with the unfolded stickies where
        // the server lists them.
        assertTrue(sent.size() >= 44);
        assertEquals(sent, shown);
    }

    @Test
    public void postsANewThreadWithAThreadTypeAndOpensIt() throws Exception {
        final ThreadListActivity activity = open();
        // Posting needs a logged-in user, so the fixture user logs in before the post button is
        // tapped.
        StubServer.login(activity, "alice", "alice123");
        ViewThreadActivityTest.click(activity, "发帖");
        StubServer.waitUntil(() -> StubServer.shows(activity, "发表新帖"));
        Spinner types = (Spinner) activity.findViewById(R.id.spinner_typeid);
        // The loop does not break, so if a label repeated, the last matching position would stay
        // selected.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).equals("求助")) {
                types.setSelection(i);
            }
        }
        ((EditText) activity.findViewById(R.id.title_text)).setText("新人求助：怎么加点");
        ((EditText) activity.findViewById(R.id.content_text)).setText("请问新人应该怎么加点？");
        // The spinner's shown view takes the new selection only after layout, so sending waits
        // until the shown label matches.
        StubServer.waitUntil(() -> ((TextView) types.getSelectedView()).getText().toString().equals("求助"));
        ViewThreadActivityTest.click(activity, "发送");
        // peek leaves the intent in place, and the following getNextStartedActivity takes it.
        StubServer.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent must carry enterNewThread set to true, and opening it must show the new
        // title, its type and its content.
        assertTrue(intent.getBooleanExtra("enterNewThread", false));
        final ViewThreadActivity thread = ViewThreadActivityTest.open(intent);
        assertTrue(StubServer.shows(thread, "新人求助：怎么加点"));
        assertTrue(StubServer.shows(thread, "[求助]"));
        assertTrue(StubServer.shows(thread, "请问新人应该怎么加点？"));
        thread.onBackPressed();
        // Back from the new thread must set result code 1023. Passing that code to the list
        // activity must close the form and reload the list: the sticky shows again and the form
        // header is gone.
        assertEquals(1023, shadowOf(thread).getResultCode());
        shadowOf(activity).receiveResult(intent, 1023, null);
        StubServer.waitUntil(() -> StubServer.shows(activity, "【公告】心情咖啡屋版规"));
        assertFalse(StubServer.shows(activity, "发表新帖"));
    }
}
