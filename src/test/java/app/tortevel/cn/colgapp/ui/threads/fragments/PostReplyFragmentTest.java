/*
 * Builds PostReplyFragment from newInstance's four strings in a bare FragmentActivity, with no
 * StubServer started, and checks that the fourth string shows as the quote and that post_new_reply
 * refuses a one-character reply.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The older reply window: opens on the quoted post and refuses a reply that is too short. */
@RunWith(RobolectricTestRunner.class)
public class PostReplyFragmentTest {

    @Test
    public void showsTheQuoteAndRefusesAShortReply() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The last argument is the quoted text that appears in R.id.quote_text.
        PostReplyFragment fragment = PostReplyFragment.newInstance("171", "5001", "9001", "楼上说得对");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the add at once, so the fragment's views can be found on the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("楼上说得对", ((TextView) activity.findViewById(R.id.quote_text)).getText().toString());
        // The separator line is shown because a quote is present.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line).getVisibility());

        ((EditText) activity.findViewById(R.id.content_text)).setText("顶");
        // post_new_reply returns false for the one-character "顶" and shows the toast checked
        // below.
        assertFalse(fragment.post_new_reply());
        assertEquals("这么短真的合适吗", ShadowToast.getTextOfLatestToast());
    }
}
