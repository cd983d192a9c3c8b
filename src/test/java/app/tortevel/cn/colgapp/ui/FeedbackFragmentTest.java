/*
 * Robolectric tests of feedback in MainTabActivity, with StubServer running and
 * LoginActivityTest.newProcess called before each test. The first logs in, taps the drawer's
 * feedback button and reads the static fields on FeedbackAgent. The second shows the feedback
 * fragment through showFragment, then checks that back removes it and returns to the home list.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.user.LoginActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12, feedback: the drawer hands the user's contact to Umeng's feedback; showFragment(TAG_FEEDBACK) shows FeedbackFragment. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        LoginActivityTest.newProcess();
    }

    @Test
    public void theDrawerStartsUmengsFeedbackWithTheUsersContact() throws Exception {
        LoginActivityTest.logIn(new Intent(), "alice", "alice123");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The start count is static and survives across tests, so it is compared with its value
        // before the tap, not with 1.
        int starts = FeedbackAgent.feedbackStarts;
        main.findViewById(R.id.drawer_feedback_btn).performClick();
        assertEquals(starts + 1, FeedbackAgent.feedbackStarts);
        // The contact holds the logged-in user's forum account under the key plain.
        assertEquals("论坛帐号:alice", FeedbackAgent.sentUserInfo.getContact().get("plain"));
        assertTrue(FeedbackAgent.welcomeInfo.startsWith("亲爱的沃特碧你好"));
    }

    @Test
    public void showFragmentOfFeedbackShowsFeedbackFragmentUntilBack() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        // The fragment change is checked only after the main looper is idled, which runs the
        // pending work.
        main.showFragment(MainTabActivity.TAG_FEEDBACK);
        ShadowLooper.idleMainLooper();
        assertEquals("反馈", title.getText().toString());
        Fragment feedback = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(feedback instanceof FeedbackFragment);
        assertTrue(feedback.isVisible());

        // Back leaves the feedback fragment: it is no longer added, the title returns to the home
        // text and listFragment is visible again.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("首页", title.getText().toString());
        assertFalse(feedback.isAdded());
        assertTrue(main.listFragment.isVisible());
    }
}
