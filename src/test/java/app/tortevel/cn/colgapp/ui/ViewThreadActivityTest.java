/*
 * Tests ViewThreadActivity against the stub server, with static helpers that other tests also
 * call. open() launches a thread and waits for the first floor or for the activity to finish,
 * find() and first() search the shown views depth first, click() taps the nearest clickable holder
 * of a text, and page() reads the page label. The tests cover reading pages with quotes, links and
 * images, and restoring the scroll position when a thread is reopened. They also cover a poster
 * with an unlisted user group, a missing thread, replying and quoting, a guest's reply, and
 * favouring.
 */
package app.tortevel.cn.colgapp.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.ui.customui.ClickableImageSpan;
import app.tortevel.cn.colgapp.ui.customui.ClickableURLSpan;
import app.tortevel.cn.colgapp.ui.user.LoginActivity;

import pl.droidsonroids.gif.GifImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: reading a thread, replying, quoting and favouring it. */
@RunWith(RobolectricTestRunner.class)
public class ViewThreadActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    /**
     * Waits for the first floor or for finishing, so a thread that closes itself returns here
     * instead of timing out.
     */
    static ViewThreadActivity open(Intent intent) throws Exception {
        final ViewThreadActivity activity = Robolectric.buildActivity(ViewThreadActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> activity.isFinishing() || StubServer.shows(activity, "1楼"));
        return activity;
    }

    static ViewThreadActivity open(String tid) throws Exception {
        return open(new Intent().putExtra("tid", tid).putExtra("title", "心情咖啡屋"));
    }

    /** Logs in through the app's own login request, as the login screen does. */
    /** The view showing exactly this text. */
    public static TextView find(View view, String text) {
        // Searches depth first, with children in index order, and takes only shown views whose
        // whole text equals the given one. The first match wins, and null means none was found.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows the text: the view itself or the row or item holding it. */
    public static void click(Activity activity, String text) {
        // The view found is replaced by its parent until one has a click listener. A text inside a
        // list item therefore taps the item.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Same search as find(), but it returns the first shown view that is an instance of the given
     * type.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String page(Activity activity) {
        // The label reads as current page, slash, then more, which is why the tests check its
        // prefix.
        return ((TextView) activity.findViewById(R.id.page_selct)).getText().toString();
    }

    @Test
    public void readsAThreadPageByPageWithItsCommentsQuotesImagesAndLinks() throws Exception {
        final ViewThreadActivity activity = open("5001");
        assertTrue(StubServer.shows(activity, "欢迎来到心情咖啡屋"));
        assertTrue(StubServer.shows(activity, "好帖，支持一下"));
        assertTrue(page(activity).startsWith("1/"));

        // The first post's text is three lines, the last being U+FFFC, the object replacement
        // character that the image span sits on.
        final TextView first = find(activity.getWindow().getDecorView(), "大家好，这里是心情咖啡屋。\n版规请看置顶帖。\n\uFFFC");
        ((Spanned) first.getText()).getSpans(0, first.length(), ClickableURLSpan.class)[0].onClick(first);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewThreadActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("5002", link.getStringExtra("jump_tid"));
        // checkActivities(true) makes startActivity throw when no activity resolves an intent,
        // which is the case the relative link must hit.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The span's listener is read by reflection so that it can be given a URL the span does
        // not hold.
        ClickableURLSpan.onUrlClickListener links = ReflectionHelpers.getField(
                ((Spanned) first.getText()).getSpans(0, first.length(), ClickableURLSpan.class)[0], "onUrlClickListener");
        links.onUrlClick("/forum-38-1.html"); // a relative link: no app opens it
        // The toast is shown only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        final View image = activity.findViewById(R.id.image_view);
        // The image span is clicked again on each check until the image view shows.
        StubServer.waitUntil(() -> {
            Spanned text = (Spanned) first.getText();
            text.getSpans(0, text.length(), ClickableImageSpan.class)[0].onClick();
            return image.isShown();
        });
        // Back closes the shown image and leaves the thread open.
        activity.onBackPressed();
        assertFalse(image.isShown());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The third item holds a quoting reply; its quote renders as RE: " author 发表于 time text ".
        list.scrollToPosition(2);
        StubServer.waitUntil(() -> StubServer.shows(activity, "谢谢支持~"));
        assertTrue(StubServer.shows(activity, "RE: \" bob 发表于 2016-6-1 12:10 前排支持！ \""));

        // Reaching the end loads page two, whose first floor is 11. The floors therefore run 10 a
        // page, which puts floor 21 on page three.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        StubServer.waitUntil(() -> StubServer.shows(activity, "11楼"));
        assertTrue(page(activity).startsWith("2/"));

        activity.findViewById(R.id.page_selct).performClick();
        // The page reloads while the user types.
        final long typed = System.currentTimeMillis() + 1000; // the page reloads while the user types
        // Blocks for a full second before the page number is typed.
        StubServer.waitUntil(() -> System.currentTimeMillis() > typed);
        ((EditText) activity.findViewById(R.id.page_num_text)).setText("3");
        activity.findViewById(R.id.jump_page).performClick();
        StubServer.waitUntil(() -> StubServer.shows(activity, "21楼"));
        assertTrue(page(activity).startsWith("3/"));
    }

    @Test
    public void aThreadOpenedAgainGoesBackToThePostItWasLeftAt() throws Exception {
        Intent intent = new Intent().putExtra("tid", "5007").putExtra("title", "心情咖啡屋");
        final ViewThreadActivity activity = open(intent);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.smoothScrollBy(0, 300);
        StubServer.waitUntil(() -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        // Records the first visible item's adapter position and its top offset after the 300 px
        // scroll.
        final int position = list.getChildAdapterPosition(list.getChildAt(0));
        final int top = list.getChildAt(0).getTop();
        assertTrue(position > 0);
        // Leaving by back is what stores the reading position.
        activity.onBackPressed();

        // A new activity built from the same intent must come back to the same post.
        final RecyclerView again = (RecyclerView) Robolectric.buildActivity(ViewThreadActivity.class, intent).setup().get()
                .findViewById(R.id.recycler);
        StubServer.waitUntil(() -> again.getChildCount() > 0 && again.getChildAdapterPosition(again.getChildAt(0)) == position);
        // The offset must match to the pixel, not only the item.
        assertEquals(top, again.getChildAt(0).getTop());
    }

    @Test
    public void aPostOfAUserGroupTheGroupListLacksStillShows() throws Exception {
        ViewThreadActivity activity = open("5053");
        // A post whose user group is absent from the group list must still show its text.
        assertTrue(StubServer.shows(activity, "刚转职格斗家，请多指教。"));
    }

    @Test
    public void aMissingThreadShowsTheServersMessageAndCloses() throws Exception {
        ViewThreadActivity activity = open("4999");
        // open() returned because the activity is finishing. The toast carries the server's
        // message.
        assertTrue(activity.isFinishing());
        assertEquals("抱歉，指定的主题不存在或已被删除或正在被审核", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesWithAnEmoticonThenQuotesAPostAndSeesBothWhenThePageReloads() throws Exception {
        final ViewThreadActivity activity = open("5044");
        StubServer.login(activity, "bob", "bob123");
        final EditText content = (EditText) activity.findViewById(R.id.reply_content);
        // Tapping the reply-to-thread-starter label makes the reply target the thread starter.
        click(activity, "回复:楼主");
        content.setText("顶一下");
        activity.findViewById(R.id.emotion_btn).performClick();
        // The emoticon panel shows asynchronously. Its first shown GifImageView appends the code
        // [01] to the reply text.
        StubServer.waitUntil(() -> first(activity.getWindow().getDecorView(), GifImageView.class) != null);
        first(activity.getWindow().getDecorView(), GifImageView.class).performClick();
        StubServer.waitUntil(() -> content.getText().toString().equals("顶一下[01]"));
        activity.findViewById(R.id.send_reply).performClick();
        // Sending reloads the page, and the new reply appears as floor 2 along with the server's
        // success toast.
        StubServer.waitUntil(() -> StubServer.shows(activity, "2楼"));
        assertTrue(StubServer.shows(activity, "顶一下[01]"));
        assertEquals("非常感谢，回复发布成功", ShadowToast.getTextOfLatestToast());

        // click() takes the first shown view whose text is exactly 回复, a post's own reply button,
        // and the hint then names that post's author.
        click(activity, "回复");
        assertEquals("回复:alice", content.getHint().toString());
        content.setText("同意楼主");
        activity.findViewById(R.id.send_reply).performClick();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The wait is on the item count reaching 4 after the second reply.
        StubServer.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        list.scrollToPosition(2);
        StubServer.waitUntil(() -> StubServer.shows(activity, "3楼"));
        // Floor 3 must show the quote header of the post it quoted, with its own text.
        assertTrue(StubServer.shows(activity, "RE: \" alice 发表于"));
        assertTrue(StubServer.shows(activity, "同意楼主"));
    }

    @Test
    public void aGuestIsOfferedTheLoginScreenAndAnEmptyReplyIsRefused() throws Exception {
        final ViewThreadActivity activity = open("5043");
        // Logs out first, so the reply is sent as a guest.
        LoginRequest.LoginOut(activity);
        click(activity, "回复:楼主");
        activity.findViewById(R.id.send_reply).performClick();
        // A guest's send raises a dialog, and its positive button must open LoginActivity once the
        // looper runs.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        StubServer.login(activity, "alice", "alice123");
        activity.findViewById(R.id.send_reply).performClick();
        // Once logged in, the empty reply is refused with the too-short toast.
        StubServer.waitUntil(() -> "这么短真的合适吗".equals(ShadowToast.getTextOfLatestToast()));
        // The send button stays enabled after the refusal, so the user can try again.
        assertTrue(activity.findViewById(R.id.send_reply).isEnabled());
    }

    @Test
    public void favoursTheThreadFromItsMenuAndShowsTheServersAnswer() throws Exception {
        final ViewThreadActivity activity = open("5042");
        StubServer.login(activity, "alice", "alice123");
        click(activity, "更多");
        // The 更多 button opens a popup window, and add_fav is looked up in that popup's content.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_fav).performClick();
        StubServer.waitUntil(() -> "信息收藏成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
