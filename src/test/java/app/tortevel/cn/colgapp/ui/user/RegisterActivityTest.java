/*
 * Loads the registration screen through Robolectric and reads the URL its web view last loaded
 * from the view's shadow, expecting the forum's register address.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Registration: the forum's own registration page. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void showsTheForumsRegistrationPage() {
        // setup() takes the activity through create, start and resume, so the page load has been
        // issued before the check.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The cast assumes the WebView is the first child of the content frame, that is, set as
        // the activity's whole content view.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://bbs.colg.cn/member.php?mod=register", shadowOf(page).getLastLoadedUrl());
    }
}
