/*
 * Drives the game lobby through Robolectric against the stub server. It covers the main tab's game
 * list and the intents its rows start, then GameDetailActivity's info, album, comments and about
 * tabs, posting a comment, and the download's progress, pause, resume, failure and install intent.
 * The @Before method starts the stub server for every test. open builds a detail screen and waits
 * until its apk size text is filled, and tab picks a child of the custom tab strip by index. The
 * download tests reopen the screen for the same gid to check that a paused or finished download
 * carries over to a new activity.
 */
package app.tortevel.cn.colgapp.ui.gamelobby;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.user.LoginActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11, the game lobby: the list, a game's detail with its tabs, the download and the install intent. */
@RunWith(RobolectricTestRunner.class)
public class GameLobbyTest {

    @Before
    public void server() throws Exception {
        // Every test needs the stub server running before its first screen sends a request.
        StubServer.start();
    }

    @Test
    public void lobbyListsTheGamesAndAGameShowsItsDetailAlbumCommentsAndAbout() throws Exception {
        final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Closes the first-run guide so the tab host can be used, then switches to tab index 2,
        // whose list is checked for the games below.
        main.findViewById(R.id.btn_end_guild).performClick();
        ((FragmentTabHost) main.findViewById(R.id.tabHost)).setCurrentTab(2);
        StubServer.waitUntil(() -> StubServer.shows(main, "地下城与勇士"));
        assertTrue(StubServer.shows(main, "DNF助手"));
        ListView list = (ListView) main.findViewById(R.id.listview);
        // The third row's install button starts the detail screen for gid 3 with startDL true. The
        // first row's logo opens gid 1, where startDL reads false even with true as its default,
        // so the extra is present and false.
        list.getChildAt(2).findViewById(R.id.game_install).performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("3", install.getStringExtra("gid"));
        assertTrue(install.getBooleanExtra("startDL", false));
        list.getChildAt(0).findViewById(R.id.game_logo_img).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("gid"));
        assertFalse(intent.getBooleanExtra("startDL", true));

        // open returns only once the size text is filled, so the name, size and description can be
        // checked at once.
        final GameDetailActivity detail = open(intent).get();
        assertTrue(StubServer.shows(detail, "随时随地查看角色"));
        assertEquals("DNF助手", ((TextView) detail.findViewById(R.id.game_name)).getText().toString());
        assertEquals("1 MB", ((TextView) detail.findViewById(R.id.game_apk_size)).getText().toString());
        final ViewPager album = (ViewPager) detail.findViewById(R.id.view_pager);
        // The album's adapter is waited for on its own before the tabs are used.
        StubServer.waitUntil(() -> album.getAdapter() != null);

        // Tab 1 lists the server's comments. Tab 2 swaps the container's fragment for
        // GameAboutFragment, and idling the main looper lets that change run so the comments' text
        // is gone.
        tab(detail, 1).performClick();
        StubServer.waitUntil(() -> StubServer.shows(detail, "欢迎反馈"));
        assertTrue(StubServer.shows(detail, "下载速度很快"));
        tab(detail, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(StubServer.shows(detail, "欢迎反馈"));
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GameAboutFragment);
    }

    @Test
    public void aLoggedInUserPostsACommentThatTheCommentsTabThenLists() throws Exception {
        // Logs bob in through LoginActivityTest's helpers, so the posted comment carries his name,
        // which is checked at the end.
        LoginActivityTest.newProcess();
        LoginActivityTest.logIn(new Intent(), "bob", "bob123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("gid", "2");
        final GameDetailActivity detail = open(intent).get();
        // the album's pictures come though the memory is collected while they load
        final ViewPager album = (ViewPager) detail.findViewById(R.id.view_pager);
        StubServer.waitUntil(() -> album.getAdapter() != null);
        // Forcing a collection while the album's images load checks that they still arrive. A
        // created-from resource id of -1 means the drawable was not built from a resource, so the
        // first page shows a loaded image.
        System.gc();
        StubServer.waitUntil(() -> shadowOf(((ImageView) album.getChildAt(0)).getDrawable()).getCreatedFromResId() == -1);
        tab(detail, 1).performClick();
        StubServer.waitUntil(() -> StubServer.shows(detail, "暂无评论"));

        final EditText edit = (EditText) detail.findViewById(R.id.reply_content);
        edit.setText("工具箱什么时候更新");
        detail.findViewById(R.id.send_reply).performClick();
        // The wait for the success toast comes before the list check, because the box is emptied
        // and the list reloaded only after the post returns.
        StubServer.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // the box is emptied, then the reloaded list shows the comment
        StubServer.waitUntil(() -> edit.length() == 0 && StubServer.shows(detail, "工具箱什么时候更新")
                && !StubServer.shows(detail, "暂无评论"));
        assertTrue(StubServer.shows(detail, "bob"));
    }

    @Test
    public void theDownloadShowsProgressPausesAndResumesLaterThenOffersTheInstall() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("gid", "3");
        // A copy of the intent with startDL true starts the download at once, so the install
        // button stays hidden. The progress button must read a percent from 1% to 99%, which the
        // pattern [1-9][0-9]?% matches.
        ActivityController<GameDetailActivity> first = open(new Intent(intent).putExtra("startDL", true));
        final TextView progressBtn = (TextView) first.get().findViewById(R.id.downloadbtn);
        assertEquals(View.GONE, first.get().findViewById(R.id.game_download_btn).getVisibility());
        StubServer.waitUntil(() -> progressBtn.getText().toString().matches("[1-9][0-9]?%"));
        // The click pauses the download. The sleep and one second of main looper time let the last
        // progress update land before the paused fraction is read, so a progress of 0.42 gives 42.
        progressBtn.performClick();
        assertTrue(first.get().isPaused());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int paused = (int) (first.get().getProgress() * 100);
        assertTrue(paused < 100);
        // Destroying the first screen and opening the same gid again checks that the paused point
        // carries over. The new progress button must show the same percent, and a click resumes
        // the download until the install button appears.
        first.pause().stop().destroy();

        final GameDetailActivity detail = open(intent).get();
        final View installBtn = detail.findViewById(R.id.game_download_btn);
        final TextView resumeBtn = (TextView) detail.findViewById(R.id.downloadbtn);
        assertEquals(paused + "%", resumeBtn.getText().toString());
        resumeBtn.performClick();
        StubServer.waitUntil(() -> installBtn.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, resumeBtn.getVisibility());
        // The finished file lies under the external storage directory, named after the game. Byte
        // i must equal (byte)(i*7+3), so byte 0 is 3, byte 1 is 10 and byte 36 is 255, cast to -1.
        File apk = new File(Environment.getExternalStorageDirectory(), "ADownLoadTest/地下城与勇士.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        assertEquals(3145728, bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            assertEquals((byte) (i * 7 + 3), bytes[i]);
        }
        // The install button starts an ACTION_VIEW intent with the package archive type and the
        // path of that same file.
        installBtn.performClick();
        Intent install = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        // A third screen for the same gid finds the file complete and shows the install button
        // straight away, with no progress button.
        GameDetailActivity again = open(intent).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.game_download_btn).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.downloadbtn).getVisibility());
    }

    @Test
    public void aDownloadThatCannotReachTheServerSaysSoAndCanBeStartedAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetailActivity.class).putExtra("gid", "1");
        final GameDetailActivity detail = open(intent).get();
        final View installBtn = detail.findViewById(R.id.game_download_btn);
        final View progressBtn = detail.findViewById(R.id.downloadbtn);
        StubServer.waitUntil(() -> ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter() != null);
        // Points http.proxyPort at a port that was bound and then closed, so nothing listens there
        // and the download cannot connect. The finally block restores the old value even if the
        // wait fails.
        String proxyPort = System.getProperty("http.proxyPort");
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            installBtn.performClick();
            StubServer.waitUntil(() -> "错误出现，请重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // After the error the screen falls back to the progress button. Clicking it starts the
        // download again, which ends with a file of 1572864 bytes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, installBtn.getVisibility());
        assertEquals(View.VISIBLE, progressBtn.getVisibility());

        progressBtn.performClick();
        StubServer.waitUntil(() -> installBtn.getVisibility() == View.VISIBLE);
        assertEquals(1572864, new File(Environment.getExternalStorageDirectory(), "ADownLoadTest/DNF助手.apk").length());
    }

    /**
     * Sets up the detail screen for the intent and returns once the apk size text is non-empty.
     * Callers keep the controller so they can pause, stop and destroy the screen later.
     */
    static ActivityController<GameDetailActivity> open(Intent intent) throws Exception {
        final ActivityController<GameDetailActivity> controller = Robolectric.buildActivity(GameDetailActivity.class, intent).setup();
        StubServer.waitUntil(() -> ((TextView) controller.get().findViewById(R.id.game_apk_size)).length() > 0);
        return controller;
    }

    /**
     * Returns the i-th child of the custom tab strip. In these tests, 1 is the comments tab and 2
     * is the about tab.
     */
    static View tab(GameDetailActivity detail, int i) {
        return ((ViewGroup) detail.findViewById(R.id.customTab)).getChildAt(i);
    }
}
