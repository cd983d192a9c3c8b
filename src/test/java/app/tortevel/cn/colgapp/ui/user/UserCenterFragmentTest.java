/*
 * Drives the account fragment through one guest, user and guest cycle against the in-process stub
 * server. As a guest, the test checks the login button and that clicking it starts LoginActivity.
 * It then logs in through LoginRequest, hosts a fresh fragment to see the account, and logs out
 * from it. The state shared across these steps is the UserInfoData singleton, which setup clears
 * so every run starts logged out.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.StubServer;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;

import static app.tortevel.cn.colgapp.ui.news.NewsSliderPagerMainFragmentTest.host;
import static app.tortevel.cn.colgapp.ui.user.LoginActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older 帐号 tab: a guest gets the login button; a user sees name and credits, and logs out there. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

    @Before
    public void guest() throws Exception {
        // The stub server has to be up before any request is made, because both the login and the
        // account data come from it.
        StubServer.start();
        // Clearing the stored user makes the first hosted fragment show the guest view, whatever
        // earlier tests left behind.
        UserInfoData.get_instance().deleteUserInfo();
    }

    @Test
    public void guestLogsInFromItAndAUserSeesTheAccountAndLogsOut() throws Exception {
        FragmentActivity guest = host(new UserCenterFragment());
        assertEquals("登录", text(guest, R.id.btn));
        assertEquals(View.GONE, guest.findViewById(R.id.downFragment).getVisibility());
        guest.findViewById(R.id.btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // The empty callback ignores the result, and the next line polls the singleton's login
        // flag instead, since the request finishes asynchronously.
        new LoginRequest(guest).Login("alice", "alice123", 0, "", (flag, info) -> { });
        StubServer.waitUntil(() -> UserInfoData.get_instance().isLoginSuccessful());
        // A new fragment is created after login so that it starts from the logged-in state.
        FragmentActivity user = host(new UserCenterFragment());
        // The account figures arrive from the stub server after the view exists, so the test waits
        // until 1001 is on screen before asserting.
        StubServer.waitUntil(() -> StubServer.texts(user).contains("1001"));
        assertEquals("alice", text(user, R.id.userName));
        assertEquals("注销", text(user, R.id.btn));
        assertEquals(View.VISIBLE, user.findViewById(R.id.sign_btn).getVisibility());

        // Logout happens in place: the same fragment shows a toast and switches back to the guest
        // view without being hosted again.
        user.findViewById(R.id.btn).performClick();
        assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
        assertEquals("当前未登录", text(user, R.id.userName));
        assertEquals("登录", text(user, R.id.btn));
        assertEquals(View.GONE, user.findViewById(R.id.downFragment).getVisibility());
    }
}
