/*
 * Checks the private-message screens reached from MainTabActivity's drawer, logged in as alice,
 * against StubServer. The @Before simulates a fresh process, logs in through LoginActivity, builds
 * the main screen, opens the PM entry and waits until a conversation partner shows; every test
 * starts from that screen, held in main. row finds the item view showing a text so open can tap a
 * conversation. Failures are injected by setting StubServer's down counter to 1, which the tests
 * later wait to see back at 0.
 */
package app.tortevel.cn.colgapp.ui.pm;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivityTest;
import app.tortevel.cn.colgapp.ui.news.NewsSliderPagerMainFragmentTest;
import app.tortevel.cn.colgapp.ui.user.LoginActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: private messages from the drawer: the list, a conversation page by page, a new PM. */
@RunWith(RobolectricTestRunner.class)
public class PMFragmentTest {
    MainTabActivity main;

    @Before
    public void alicesPMs() throws Exception {
        StubServer.start();
        // Clears the static user, so the login below really goes through LoginActivity.
        LoginActivityTest.newProcess();
        LoginActivityTest.logIn(new Intent(), "alice", "alice123");
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.drawer_pm_btn).performClick();
        assertEquals("私信", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        // The conversation list loads asynchronously, so setup only ends once a known partner is
        // on screen.
        StubServer.waitUntil(() -> StubServer.shows(main, "colg"));
    }

    /** The visible list row (or one of its children) showing the text. */
    public static View row(View view, String text) {
        // A hidden view hides its whole subtree, so off-screen pages and gone views never match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the whole text, not a substring.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                View found = row(child, text);
                if (found != null) {
                    // Inside a RecyclerView the item view is returned, not the inner TextView, so
                    // performClick reaches the row's listener; for RecyclerView > LinearLayout >
                    // TextView("bob") the result is the LinearLayout. Outside any RecyclerView the
                    // matching TextView itself comes back.
                    return view instanceof RecyclerView ? child : found;
                }
            }
        }
        return null;
    }

    void open(String partner) {
        // performClick returns true only if a listener handled the tap; if no row shows the
        // partner, row returns null and this throws.
        assertTrue(row(main.findViewById(R.id.drawer_layout), partner).performClick());
    }

    @Test
    public void listsTheConversationsAndReadsOneLatestPageFirst() throws Exception {
        assertTrue(StubServer.shows(main, "bob"));
        open("bob");
        // 13 messages, 10 a page: page 0 is the latest page
        StubServer.waitUntil(() -> StubServer.shows(main, "第13条私信"));
        // The oldest message belongs to the earlier page, so it must not be shown yet.
        assertFalse(StubServer.shows(main, "第1条私信"));
        // Searching from the reply button's parent limits findViewById to the conversation view's
        // subtree.
        final RecyclerView list = (RecyclerView) ((View) main.findViewById(R.id.pm_reply_btn).getParent())
                .findViewById(R.id.recycler);
        // scrolled to its end, the list loads the earlier page; a load that fails is asked for again from its row
        StubServer.start().down.set(1);
        // The scroll sits inside the poll, so it is repeated until the failed load leaves its
        // retry row on screen.
        StubServer.waitUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return StubServer.shows(main, "网络超时，点击重试");
        });
        // Tapping the retry row asks for the failed page again, now that no request is set to
        // fail.
        ViewThreadActivityTest.click(main, "网络超时，点击重试");
        StubServer.waitUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return StubServer.shows(main, "第1条私信");
        });
    }

    @Test
    public void aListThatFailsToLoadShowsItsLoadingScreenInItsOwnPlaceOnly() throws Exception {
        // Leaves the PM screen, so the next drawer tap loads it anew while one request is set to
        // fail.
        main.onBackPressed();
        StubServer.start().down.set(1);
        main.findViewById(R.id.drawer_pm_btn).performClick();
        // Waits until that failing request has been used up.
        StubServer.waitUntil(() -> StubServer.start().down.get() == 0);
        assertTrue(StubServer.shows(main, "载入中"));
        StubServer.waitUntil(() -> ViewThreadActivityTest.find(main.findViewById(R.id.toolbar), "写私信") != null);
        ViewThreadActivityTest.click(main, "写私信");
        StubServer.waitUntil(() -> main.findViewById(R.id.target_name_text) != null);
        // Opening the new-PM box must not keep showing the failed list's loading text, which
        // belongs to the list's place only.
        assertFalse(StubServer.shows(main, "载入中"));
    }

    @Test
    public void theScreenMadeAgainKeepsOneListAndAListWithoutAnUpdateShowsTheCachedOne() throws Exception {
        // Hosts a PMFragment in a plain activity, so recreate exercises the fragment's own restore
        // path.
        final ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PMFragment(), "pm").commit();
        // Runs the posted commit and the fragment's child transactions before the activity is made
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int lists = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().findFragmentByTag("pm")
                .getChildFragmentManager().getFragments()) {
            lists += f instanceof PMListFragment ? 1 : 0;
        }
        // After recreate exactly one PMListFragment must be a child; restoring plus creating one
        // anew would give 2.
        assertEquals(1, lists);
        StubServer.waitUntil(() -> StubServer.shows(controller.get(), "bob"));

        // Built after this test's lists have loaded; a list made with newInstance(false) must
        // still show bob.
        final FragmentActivity cached = NewsSliderPagerMainFragmentTest.host(PMListFragment.newInstance(false));
        StubServer.waitUntil(() -> StubServer.shows(cached, "bob"));
    }

    @Test
    public void theToolbarsWritePMOpensTheNewPMBox() throws Exception {
        // The write-PM action appears in the toolbar only after the fragment sets up its menu, so
        // the test waits for it.
        StubServer.waitUntil(() -> ViewThreadActivityTest.find(main.findViewById(R.id.toolbar), "写私信") != null);
        ViewThreadActivityTest.click(main, "写私信");
        StubServer.waitUntil(() -> main.findViewById(R.id.target_name_text) != null);
        // Opened from the toolbar, the new PM has no recipient filled in.
        assertEquals("", ((EditText) main.findViewById(R.id.target_name_text)).getText().toString());
    }

    @Test
    public void sendsAPMToAUserByNameWhichThenShowsInTheConversation() throws Exception {
        open("colg");
        StubServer.waitUntil(() -> StubServer.shows(main, "欢迎加入COLG！"));
        main.findViewById(R.id.pm_reply_btn).performClick();
        StubServer.waitUntil(() -> main.findViewById(R.id.target_name_text) != null);
        EditText target = (EditText) main.findViewById(R.id.target_name_text);
        // Opened from a conversation, the reply box is prefilled with that partner's name.
        assertEquals("colg", target.getText().toString());
        String text = "你好，colg";
        ((EditText) main.findViewById(R.id.content_text)).setText(text);

        target.setText("nobody");
        main.findViewById(R.id.pm_send_btn).performClick();
        StubServer.waitUntil(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the unknown-user error the send button is still shown, so the box stays open with
        // the typed text.
        assertTrue(main.findViewById(R.id.pm_send_btn).isShown());

        target.setText("colg");
        main.findViewById(R.id.pm_send_btn).performClick();
        // Only the success toast means the PM went out to a real user.
        StubServer.waitUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // back in the conversation (the new-PM box, which also holds the text, is gone)
        StubServer.waitUntil(() -> main.findViewById(R.id.pm_send_btn) == null && StubServer.shows(main, text));
    }
}
