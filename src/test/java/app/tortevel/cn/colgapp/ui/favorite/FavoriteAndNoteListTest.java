/*
 * Tests the drawer's favourites list and reply-reminder list for a logged-in fixture user.
 * drawerButton() logs in, opens MainTabActivity and taps a drawer button. rows() collects the list
 * rows showing a text, and opened() returns the ViewThreadActivity intent that a row tap starts.
 * Each test checks the thread id, and for a reminder the floor, passed to the opened thread.
 */
package app.tortevel.cn.colgapp.ui.favorite;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.user.LoginActivityTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the favourites and the reply reminders from the drawer, each opening its thread. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAndNoteListTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        // Runs after the stub server starts, before each test logs in.
        LoginActivityTest.newProcess();
    }

    static MainTabActivity drawerButton(String name, String password, int button) throws Exception {
        // Logs in before MainTabActivity is built, so the drawer lists belong to that user.
        LoginActivityTest.logIn(new Intent(), name, password);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(button).performClick();
        return main;
    }

    /** The list rows (favorite_item) whose text is the given one, in list order. */
    static List<View> rows(View view, String text, List<View> found) {
        // Any view with the favorite_content id is cast to TextView. On a text match its parent,
        // the row, is added, so the list keeps tree order.
        if (view.getId() == R.id.favorite_content && ((TextView) view).getText().toString().equals(text)) {
            found.add((View) view.getParent());
        }
        // Only shown groups are searched, so rows of hidden lists are skipped.
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
        return found;
    }

    static Intent opened(MainTabActivity main) throws Exception {
        // peek waits without consuming; the intent is then taken and must target
        // ViewThreadActivity.
        StubServer.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewThreadActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aFavouriteOpensItsThread() throws Exception {
        final MainTabActivity main = drawerButton("alice", "alice123", R.id.drawer_fav_btn);
        assertEquals("收藏", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        StubServer.waitUntil(() -> StubServer.shows(main, "【公告】心情咖啡屋版规"));
        // The first row with the sticky's subject must open thread 5002.
        rows(main.findViewById(R.id.container), "【公告】心情咖啡屋版规", new ArrayList<View>()).get(0).performClick();
        assertEquals("5002", opened(main).getStringExtra("jump_tid"));
    }

    @Test
    public void aReplyReminderOpensTheThreadAtThePostsFloor() throws Exception {
        final MainTabActivity main = drawerButton("bob", "bob123", R.id.drawer_note_btn);
        assertEquals("回复提醒", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        String note = "alice 引用了您的帖子 欢迎来到心情咖啡屋";
        StubServer.waitUntil(() -> StubServer.shows(main, note));
        // the oldest such note: alice quoting bob's post on the 3rd floor of thread 5001
        List<View> rows = rows(main.findViewById(R.id.container), note, new ArrayList<View>());
        // Several reminders share this text, and the last of the matched rows is the one used.
        rows.get(rows.size() - 1).performClick();
        Intent intent = opened(main);
        assertEquals("5001", intent.getStringExtra("jump_tid"));
        // Besides the thread id 5001, the reminder must pass post id 3 so the thread opens at that
        // floor.
        assertEquals("3", intent.getStringExtra("jump_postId"));
    }
}
