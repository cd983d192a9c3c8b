/*
 * Adds NewsCommentFragment to a loaded article screen for aid 100 and gives it the activity's
 * newsCommentBean through setupDatas. The test checks that the fragment then holds five
 * hot-comment views and that its all-comments button starts NewsCommentActivity.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hot-comments block nothing places, put into the article screen whose activity it expects; it lists the hot comments and leads to all comments. */
@RunWith(RobolectricTestRunner.class)
public class NewsCommentFragmentTest {

    @Test
    public void opensInTheArticleScreenAndLeadsToAllComments() throws Exception {
        StubServer.start();
        NewsContentActivity activity = NewsContentActivityTest.open("100");
        NewsCommentFragment fragment = new NewsCommentFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Running the pending transaction makes the fragment's view exist before its text and
        // children are checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(StubServer.shows(activity, "查看全部评论"));
        fragment.setupDatas("100", activity.newsCommentBean);
        assertEquals(5, ((ViewGroup) fragment.getView().findViewById(R.id.news_main_comments)).getChildCount());

        fragment.getView().findViewById(R.id.news_comment_all_btn).performClick();
        assertEquals(NewsCommentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
