/*
 * Tests the article screen against the stub server, with the user logged out and the font size at
 * its minimum before each test. It covers content, the image and its viewer, the comment count and
 * its link, the video, the quick comment, the font menu and QQ share. open waits until both the
 * hot comments and the content are visible. image returns the content's single ClickableImageSpan
 * or null, menu opens the toolbar's more menu and returns a view from the latest popup, and
 * pending counts how often a runnable waits in the main looper's queue.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.tauth.Tencent;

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
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.ui.ImageViewer;
import app.tortevel.cn.colgapp.ui.VideoActivity;
import app.tortevel.cn.colgapp.ui.customui.ClickableImageSpan;

import static app.tortevel.cn.colgapp.ui.homepage.HomeTabHostFragmentTest.tap;
import static app.tortevel.cn.colgapp.ui.ViewThreadActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3, an article: content with images, hot comments, quick comment, font size, QQ share, video. */
@RunWith(RobolectricTestRunner.class)
public class NewsContentActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        LoginRequest.LoginOut(RuntimeEnvironment.getApplication());
        // Starting from the minimum size means any other font choice must make the text larger,
        // which the menu test relies on.
        UserInfoData.SET_USER_FONT_SIZE(UserInfoData.FONT_SIZE_TYPE.FONT_SIZE_MIN, RuntimeEnvironment.getApplication());
    }

    static NewsContentActivity open(String aid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsContentActivity.class).putExtra("article_id", aid);
        final NewsContentActivity activity = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> activity.findViewById(R.id.scroll_comments).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    static ClickableImageSpan image(TextView content) {
        CharSequence text = content.getText();
        ClickableImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ClickableImageSpan.class);
        // Returns null unless there is exactly one span, so no image and several images both count
        // as not ready.
        return spans.length == 1 ? spans[0] : null;
    }

    static View menu(NewsContentActivity activity, int id) {
        find(activity.findViewById(R.id.toolbar), "更多").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void anArticleShowsItsContentImageAndHotCommentsAndOpensAllCommentsAndItsVideo() throws Exception {
        final NewsContentActivity activity = open("100");
        assertTrue(StubServer.shows(activity, "DNF国服新版本前瞻"));
        assertTrue(StubServer.shows(activity, "COLG编辑"));
        assertTrue(StubServer.shows(activity, "2016-06-01 12:00"));
        final TextView content = (TextView) activity.findViewById(R.id.content_text);
        assertTrue(content.getText().toString().contains("正文内容，详见官网公告。"));
        // Waits until the span's drawable is a loaded bitmap. Clicking it shows the image viewer
        // fragment, and back hides it again.
        StubServer.waitUntil(() -> image(content) != null && image(content).getDrawable() instanceof BitmapDrawable);
        image(content).onClick();
        ImageViewer viewer = (ImageViewer) activity.getSupportFragmentManager().findFragmentById(R.id.img_viewer);
        assertTrue(viewer.isShowImg());
        activity.onBackPressed();
        assertFalse(viewer.isShowImg());

        // With comments present the hint is hidden. Tapping the count of 23 opens all comments for
        // the same aid.
        assertEquals(View.GONE, activity.findViewById(R.id.comment_hint).getVisibility());
        assertEquals("23", ((TextView) activity.findViewById(R.id.news_comment_num)).getText().toString());
        Intent comments = tap(activity, activity.findViewById(R.id.news_comment_num));
        assertEquals(NewsCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("100", comments.getStringExtra("aid"));

        Intent video = tap(activity, ((ViewGroup) activity.findViewById(R.id.video_img_view)).getChildAt(0));
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://www.colg.cn/video/demo.mp4", video.getStringExtra("url"));

        // With checkActivities on, starting an activity no app can resolve fails instead of being
        // recorded, so the in-article link ends in the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onUrlClickListener.onUrlClick("/index/detail/101");
        assertEquals("没有可以打开此链接的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theQuickCommentAsksToLogInRefusesAShortOneAndPostsAndCounts() throws Exception {
        final NewsContentActivity activity = open("101");
        final TextView count = (TextView) activity.findViewById(R.id.news_comment_num);
        assertFalse(activity.findViewById(R.id.reply_content).isShown());
        // The comment bar's button hides the bar and shows the reply box. Sending while logged out
        // shows a dialog, which is dismissed before logging in.
        activity.findViewById(R.id.comment_bar).findViewById(R.id.news_comment_all_btn).performClick();
        assertTrue(activity.findViewById(R.id.reply_content).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.comment_bar).getVisibility());
        activity.findViewById(R.id.send_reply).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        StubServer.login(activity, "bob", "bob123");
        EditText edit = (EditText) activity.findViewById(R.id.reply_content);
        // Sending an empty box after login gives the too-short toast, and the count stays as it
        // was.
        activity.findViewById(R.id.send_reply).performClick();
        assertEquals("这么短真的合适吗", ShadowToast.getTextOfLatestToast());
        final int before = Integer.parseInt(count.getText().toString());
        edit.setText("写得很好，支持");
        activity.findViewById(R.id.send_reply).performClick();
        // A successful post raises the shown count by one, such as 23 to 24, and empties the box.
        StubServer.waitUntil(() -> count.getText().toString().equals("" + (before + 1)));
        assertEquals("发表成功 积分+2", ShadowToast.getTextOfLatestToast());
        // After the post, exactly one hot-comments scroll runnable waits in the queue.
        assertEquals("one scroll of the hot comments at a time", 1, pending(activity.runnable));
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void theMenuChangesTheFontSizeAndSharesToQQ() throws Exception {
        final NewsContentActivity activity = open("100");
        TextView content = (TextView) activity.findViewById(R.id.content_text);
        float size = content.getTextSize();
        menu(activity, R.id.change_font).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = ((AlertDialog) dialog).getListView();
        // Picks the fourth choice, at position 3. The dialog closes as soon as a choice is made.
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        assertFalse(dialog.isShowing());
        assertTrue(content.getTextSize() > size);

        menu(activity, R.id.share).performClick();
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.share_qq).performClick();
        // The Tencent class the tests run with keeps the last share and its target in static
        // fields, which are read back to check the title and targetUrl.
        assertEquals("qq", Tencent.lastShareTarget);
        assertEquals("DNF国服新版本前瞻", Tencent.lastShare.getString("title"));
        assertEquals("http://www.colg.cn/index/detail/100", Tencent.lastShare.getString("targetUrl"));
        StubServer.waitUntil(() -> "share ok".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** How many times the main looper holds the runnable. */
    static int pending(Runnable runnable) {
        int n = 0;
        // Walks the queue's message chain by reflection through the mMessages and next fields. It
        // counts each message whose callback is this very runnable, so a runnable posted twice
        // counts as 2.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == runnable) {
                n++;
            }
        }
        return n;
    }
}
