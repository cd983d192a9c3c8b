package app.tortevel.cn.colgapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tortevel.cn.colgapp.ui.MainTabActivity;

/**
 * The program's start: the stand-in server, then the launcher activity in Robolectric, and what its screen shows.
 * Run with: mvn -B test -Dtest=ColgAppStart
 */
@RunWith(RobolectricTestRunner.class)
public class ColgAppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        try { StubServer.waitUntil(() -> StubServer.texts(activity).size() > 20); } catch (AssertionError e) { }
        Thread.sleep(1000);
        StubServer.waitUntil(() -> true);
        System.out.println("---- the screen of " + activity.getClass().getSimpleName() + " ----");
        for (String text : StubServer.texts(activity)) {
            System.out.println(text);
        }
    }
}
