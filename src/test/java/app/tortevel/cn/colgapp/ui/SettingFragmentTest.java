/*
 * Robolectric tests of settings with StubServer. Each test starts from a new process state and the
 * smallest font size. The first turns on no-image mode from the drawer's settings and checks that
 * an article's image shows a load button until tapped. The second presses the day/night button and
 * checks the restarted activity. The third picks a font size in a thread's dialog, waits for the
 * post text to grow, and checks that the font window marks the same row. title() reads the toolbar
 * title.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.homepage.NewsContentActivity;
import app.tortevel.cn.colgapp.ui.user.LoginActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12, settings: no-image mode from the drawer, the day/night button, the font size dialog and window of a thread. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Before
    public void server() throws Exception {
        StubServer.start();
        LoginActivityTest.newProcess();
        // Stored before each test so the font test starts from the smallest size and any larger
        // choice makes the text grow.
        UserInfoData.SET_USER_FONT_SIZE(UserInfoData.FONT_SIZE_TYPE.FONT_SIZE_MIN, RuntimeEnvironment.getApplication());
    }

    static String title(MainTabActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void noImageModeFromTheDrawerLeavesAnArticlesImageToATap() throws Exception {
        LoginActivityTest.logIn(new Intent(), "alice", "alice123");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.drawer_setting_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("设置", title(main));
        Switch noImage = (Switch) main.findViewById(R.id.wifi_mode_btn);
        assertFalse(noImage.isChecked());
        // The switch is clicked, not set, so its listener stores the mode that the article screen
        // then reads.
        noImage.performClick();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsContentActivity.class).putExtra("article_id", "120");
        final NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        final TextView content = (TextView) article.findViewById(R.id.content_text);
        // Waits for the span, then sleeps and idles so that any load the span started has had time
        // to run; the drawable must still be the load button.
        StubServer.waitUntil(() -> ImageViewerTest.image(content) != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // getCreatedFromResId tells which resource made the drawable; here it is the load button
        // while no-image mode holds the picture back.
        assertEquals(R.drawable.btn_load_img, shadowOf(ImageViewerTest.image(content).getDrawable()).getCreatedFromResId());
        ImageViewerTest.image(content).onClick();
        // After the tap the drawable no longer comes from a resource (-1), so the picture has been
        // loaded.
        StubServer.waitUntil(() -> shadowOf(ImageViewerTest.image(content).getDrawable()).getCreatedFromResId() == -1);
    }

    @Test
    public void theDayNightButtonSwitchesTheThemeAndRestarts() throws Exception {
        MainTabActivity day = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Button button = (Button) day.findViewById(R.id.nigh_mode_btn);
        assertEquals("日间模式", button.getText().toString());
        // The button finishes this activity and starts MainTabActivity again; that started intent
        // builds the night instance below.
        button.performClick();
        assertTrue(day.isFinishing());
        Intent restart = shadowOf(day).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());

        MainTabActivity night = Robolectric.buildActivity(MainTabActivity.class, restart).setup().get();
        assertEquals("夜间模式", ((Button) night.findViewById(R.id.nigh_mode_btn)).getText().toString());
        // The night theme colours the toolbar title #CCCCCC.
        assertEquals(Color.parseColor("#CCCCCC"), ((TextView) night.findViewById(R.id.toolbar_title)).getCurrentTextColor());
    }

    @Test
    public void theFontSizeWindowEnlargesTheTextOfAThreadsPosts() throws Exception {
        Intent intent = new Intent().putExtra("tid", "5001").putExtra("title", "心情咖啡屋");
        final ViewThreadActivity activity = Robolectric.buildActivity(ViewThreadActivity.class, intent).setup().get();
        StubServer.waitUntil(() -> StubServer.shows(activity, "1楼"));
        final float size = ((TextView) activity.findViewById(R.id.webview)).getTextSize();
        // The font dialog is reached through the dropdown menu's popup and its change_font entry.
        activity.findViewById(R.id.dropdown_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.change_font).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Clicks row 3 by position and id. The dialog closes on the choice, and the post text must
        // grow beyond the size measured above.
        choices.performItemClick(choices.getChildAt(3), 3, 3);
        assertFalse(dialog.isShowing());
        StubServer.waitUntil(() -> ((TextView) activity.findViewById(R.id.webview)).getTextSize() > size);

        // A new FontSizeSelectionWindow is popped over the post view, with null as its second
        // argument, only to read its list. Row 3, 超大, must show as checked, matching the choice
        // made in the dialog.
        new FontSizeSelectionWindow(activity).popWindow(activity.findViewById(R.id.webview), null);
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.font_setting_list);
        CheckedTextView chosen = (CheckedTextView) rows.getAdapter().getView(3, null, rows);
        assertEquals("超大", chosen.getText().toString());
        assertTrue(chosen.isChecked());
    }
}
