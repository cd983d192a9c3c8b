package app.tortevel.cn.colgapp;

import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.ui.MainTabActivity;

/**
 * The program's start: the stand-in server, then the launcher activity in Robolectric, past the first-run guide,
 * and what its screen shows once the server's answers have landed. Run with: mvn -B test -Dtest=ColgAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class ColgAppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // setup() runs the activity through create, start and resume before the guide button
        // exists to click.
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        activity.findViewById(R.id.btn_end_guild).performClick();
        // 摘要 appears only after the server's answers have been bound to the screen.
        StubServer.waitUntil(() -> StubServer.shows(activity, "摘要"));
        // The tab count is read from the framework's tabs widget, after the waiting is done.
        System.out.println("---- " + activity.getClass().getSimpleName() + ": "
                + ((TabWidget) activity.findViewById(android.R.id.tabs)).getTabCount() + " tabs ----");
        for (String text : StubServer.texts(activity)) {
            System.out.println(text);
        }
    }
}
