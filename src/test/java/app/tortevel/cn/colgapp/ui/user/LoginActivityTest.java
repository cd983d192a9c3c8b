/*
 * Covers login, logout and what the screens show for the user, against StubServer, with newProcess
 * run before each test so UserInfoData's static instance starts empty. logIn is the shared driver,
 * also used by PMFragmentTest: it builds LoginActivity from a given Intent, fills both fields,
 * taps submit and polls until the activity finishes or an error toast shows. Robolectric shadows
 * record started activities, results and dialogs instead of running them, and the tests use that
 * record to check request codes, result codes and dialog flows.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.ui.MainTabActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: log in and out; the drawer header and the account tab show the user; the daily sign-in; user groups. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void guest() throws Exception {
        StubServer.start();
        newProcess();
    }

    /** A new process: the app's static user is empty again (what it keeps in its preferences stays). */
    public static void newProcess() throws Exception {
        // The private static _instance is cleared by reflection, with a null receiver because the
        // field is static.
        Field f = UserInfoData.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // Saved preferences are untouched, which is what lets the restart test find the login
        // again.
        f.set(null, null);
    }

    /** Fills in LoginActivity and taps 登录; returns it once it has finished or shown an error. */
    public static LoginActivity logIn(Intent intent, String name, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Clears earlier toasts, so a toast from a previous logIn is not taken for this attempt's
        // outcome.
        ShadowToast.reset();
        login.findViewById(R.id.login_submit).performClick();
        // && binds tighter than ||: either the activity is finishing (success), or there is a
        // toast other than the success text (an error). The success toast alone does not end the
        // wait.
        StubServer.waitUntil(() -> login.isFinishing()
                || ShadowToast.getLatestToast() != null && !"登陆成功".equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picasso has put the server's avatar in (not a drawable of the app's resources). */
    static boolean avatarLoaded(ImageView view) {
        // A drawable made from an app resource has a resource id; -1 means it came from elsewhere,
        // so a placeholder from resources does not count as loaded.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    @Test
    public void logsInFromTheDrawerWhoseHeaderThenShowsTheUser() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals("点击头像登录", text(main, R.id.drawer_user_name));
        assertEquals(View.GONE, main.findViewById(R.id.drawer_button_group).getVisibility());
        main.findViewById(R.id.drawer_login_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The drawer starts login for a result with request code 127.
        assertEquals(127, started.requestCode);

        LoginActivity login = logIn(started.intent, "alice", "alice123");
        assertTrue(login.isFinishing());
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertEquals(128, shadowOf(login).getResultCode());
        // Robolectric does not pass the result back by itself; receiveResult hands code 128 and
        // the login's result Intent to main's onActivityResult.
        shadowOf(main).receiveResult(started.intent, 128, shadowOf(login).getResultIntent());
        assertEquals("alice", text(main, R.id.drawer_user_name));
        assertEquals("我的积分:120", text(main, R.id.user_credit));
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawer_button_group).getVisibility());
        final ImageView avatar = (ImageView) main.findViewById(R.id.drawer_login_btn);
        // The avatar is fetched over the network, so the test waits for it rather than asserting
        // at once.
        StubServer.waitUntil(() -> avatarLoaded(avatar));
    }

    @Test
    public void logsInFromTheAccountTabWhichShowsTheCreditsThenLogsOut() throws Exception {
        final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // the guide ends once the home tab's strip has its pages (measured unbound, the strip throws)
        StubServer.waitUntil(() -> ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter() != null);
        // Ends the first-run guide, so the tab bar shows and tabs can be switched.
        main.findViewById(R.id.btn_end_guild).performClick();
        StubServer.waitUntil(() -> main.findViewById(R.id.tab_view).isShown());
        ((FragmentTabHost) main.findViewById(R.id.tabHost)).setCurrentTab(4);
        // Runs the tab switch's pending work, so the account fragment's views are in place for the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("帐号", text(main, R.id.toolbar_title));
        assertEquals(View.GONE, main.findViewById(R.id.user_info_area).getVisibility());
        assertEquals("登录", text(main, R.id.loginBtn));
        main.findViewById(R.id.loginBtn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        assertTrue(logIn(started, "bob", "bob123").isFinishing());
        // The logout label means the account tab has redrawn for the logged-in user.
        StubServer.waitUntil(() -> StubServer.shows(main, "点击注销"));
        assertEquals("bob", text(main, R.id.user_center_username));
        assertEquals("1002", text(main, R.id.uid_value));
        assertEquals("860", text(main, R.id.jifen_value));
        assertEquals("400", text(main, R.id.keyongjifen_value));
        assertEquals("12", text(main, R.id.weiwang_value));
        assertEquals("210", text(main, R.id.shuidi_value));
        assertEquals("25", text(main, R.id.cunzaigan_value));
        final ImageView avatar = (ImageView) main.findViewById(R.id.user_center_avatar);
        StubServer.waitUntil(() -> avatarLoaded(avatar));

        // While logged in, the same button logs out.
        main.findViewById(R.id.loginBtn).performClick();
        StubServer.waitUntil(() -> "登出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("登录", text(main, R.id.loginBtn));
        assertEquals(View.GONE, main.findViewById(R.id.user_info_area).getVisibility());
        assertFalse(UserInfoData.get_instance().isLoginSuccessful());
    }

    @Test
    public void aWrongOrEmptyPasswordShowsWhatIsWrong() throws Exception {
        LoginActivity login = logIn(new Intent(), "alice", "");
        // An empty password is refused with a prompt.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        login = logIn(new Intent(), "alice", "wrong");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // After a wrong password the login screen stays open and no user is logged in.
        assertFalse(login.isFinishing());
        assertFalse(UserInfoData.get_instance().isLoginSuccessful());
        // the forum down: its error page is no answer, and the login says so
        StubServer.start().down.set(1);
        login = logIn(new Intent(), "alice", "alice123");
        // With the request failing, a correct password still ends in a network error toast and the
        // screen stays open.
        assertEquals("网络出现问题", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theLoginSurvivesARestartRunsTheDailySignInAndLogoutClearsIt() throws Exception {
        logIn(new Intent(), "bob", "bob123");
        // Simulates a restart: the static user is emptied and the sign-in flag cleared, so the new
        // main screen restores bob and runs the sign-in again.
        newProcess();
        UserInfoData.hasSign = false;
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals("bob", text(main, R.id.drawer_user_name));
        assertEquals("我的积分:860", text(main, R.id.user_credit));
        // the sign-in of the day posts with the login's cookie; a guest's is refused
        StubServer.waitUntil(() -> UserInfoData.hasSign);

        // a screen made anew while logged in (as after a theme change) logs out; its avatar then logs in again
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.drawer_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm posts, so the drawer has updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("点击头像登录", text(main, R.id.drawer_user_name));
        assertEquals(View.GONE, main.findViewById(R.id.drawer_logout).getVisibility());
        assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.drawer_login_btn).performClick();
        // After logging out, tapping the avatar starts LoginActivity for a result again.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Another restart after logout must not bring the login back from storage.
        newProcess();
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals("点击头像登录", text(main, R.id.drawer_user_name));
        assertFalse(UserInfoData.get_instance().isLoginSuccessful());
    }

    @Test
    public void theThreadViewShowsUserGroupsAndAGuestsReplyOpensLogin() throws Exception {
        // jump_tid names the thread to open.
        final ViewThreadActivity thread = Robolectric.buildActivity(ViewThreadActivity.class,
                new Intent().putExtra("jump_tid", "5001")).setup().get();
        // alice's group title, from module=usergroups
        StubServer.waitUntil(() -> StubServer.shows(thread, "新手上路"));

        thread.findViewById(R.id.reply_btn).performClick();
        // A guest tapping send gets a dialog; its positive button must start LoginActivity for a
        // result.
        thread.findViewById(R.id.send_reply).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }
}
