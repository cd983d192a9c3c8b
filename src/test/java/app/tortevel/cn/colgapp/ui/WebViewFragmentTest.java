/*
 * Opens MainTabActivity, switches to tab 3, and checks that the toolbar title and the WebView
 * inside the fragment tagged 福利 have loaded the site's home page.
 */
package app.tortevel.cn.colgapp.ui;

import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12, the 福利 tab: WebViewFragment opens its page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void theWelfareTabOpensItsPage() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // btn_end_guild is clicked before the tab host is used, as the forum tab test also does.
        main.findViewById(R.id.btn_end_guild).performClick();
        ((FragmentTabHost) main.findViewById(R.id.tabHost)).setCurrentTab(3);
        // Idling the main looper lets the tab switch and the fragment creation finish.
        ShadowLooper.idleMainLooper();
        assertEquals("福利", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        // The fragment lives in listFragment's child fragment manager under its tab's tag.
        WebViewFragment fragment = (WebViewFragment) main.listFragment.getChildFragmentManager().findFragmentByTag("福利");
        WebView page = (WebView) fragment.getView();
        assertEquals("http://www.colg.cn/", shadowOf(page).getLastLoadedUrl());
    }
}
