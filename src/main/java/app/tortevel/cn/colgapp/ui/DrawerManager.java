/*
 * Builds and wires the navigation drawer of the activity that the host interface returns.
 * setupDrawer fills in the version, the day/night button and either the logged-in controls or a
 * login button, then installs a listener that fades the content as the drawer slides. The
 * navigation buttons ask the host to show a screen by passing a TAG constant to showFragment.
 * logout resets the views, logs out and calls setupDrawer again to rebuild the drawer. setupDrawer
 * must run before onBackPressed, drawerBtnTapped or the lock methods, because they use
 * drawerLayout and only setupDrawer assigns it.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.effect.CircleTransform;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.ui.user.LoginActivity;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.ViewHelper;

import com.squareup.picasso.Picasso;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class DrawerManager {
    /**
     * The activity is fetched once here and cached, so the host must be able to return it when the
     * manager is constructed.
     */
    public DrawerManager(DrawerManagerFragmentInterface instance){
        this.instance = instance;
        this.attachedActivity = instance.getAttachedActivity();
    }
    String listFid;
    String text;
    DrawerLayout drawerLayout;
    DrawerManagerFragmentInterface instance;
    AppCompatActivity attachedActivity;
    /**
     * Implemented by the host, which supplies the activity, switches the visible screen for a TAG
     * value and restarts the activity.
     */
    public interface DrawerManagerFragmentInterface{
        public AppCompatActivity getAttachedActivity();
        public void showFragment(int tag);
        public void restartActivity();
    }
    /**
     * Screen ids passed to showFragment, whose meaning the host decides; setupDrawer passes
     * TAG_PM, TAG_FAV, TAG_NOTE and TAG_SETTING.
     */
    static final int TAG_MAIN = 0;
    static final int TAG_PM = 2;
    static final int TAG_FAV = 4;
    static final int TAG_NOTE = 3;
    static final int TAG_SETTING = 5;
    static final int TAG_FEEDBACK = 6;
    static final int TAG_BETA = 7;
    void setupDrawer() {
        // Every view below is looked up through the activity, so its content view must already be
        // set.
        drawerLayout = (DrawerLayout) attachedActivity.findViewById(R.id.drawer_layout);
        TextView versionText = (TextView) drawerLayout.findViewById(R.id.version_text);
        try {
            // Reads the versionName of the running package. On NameNotFoundException the text view
            // keeps whatever text the layout gave it.
            String version = attachedActivity.getPackageManager().getPackageInfo(attachedActivity.getPackageName(), 0).versionName;
            versionText.setText(version + "版本");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //绑定登录后和登录前的事件
        RelativeLayout loginArea = (RelativeLayout) attachedActivity.findViewById(R.id.login_area);

        //设置用户名
        TextView tv = (TextView) loginArea.findViewById(R.id.drawer_user_name);
        LinearLayout layout = (LinearLayout) attachedActivity.findViewById(R.id.drawer_button_group);

        ImageView loginBtn = (ImageView) attachedActivity.findViewById(R.id.drawer_login_btn);
        ImageButton logoutBtn = (ImageButton) attachedActivity.findViewById(R.id.drawer_logout);
        // Hidden up front for both branches; the logged-in branch shows it again.
        layout.setVisibility(View.GONE);
        UserInfoData user = UserInfoData.get_instance();
        Button btn = (Button) attachedActivity.findViewById(R.id.nigh_mode_btn);
        // The label names the current theme. The click only asks the host to restart the activity,
        // and any theme switch happens there.
        if (CommonUtil.isNightTheme(attachedActivity)) {
            btn.setText("夜间模式");
        } else {
            btn.setText("日间模式");
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.restartActivity();
            }
        });
        // Logged-in branch: shows the user name, the button group and the logout button, wires
        // each button, and fills in the credits and the avatar.
        if (user.isLoginSuccessful()) {
            //登录成功
            tv.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            View pmButtn = attachedActivity.findViewById(R.id.drawer_pm_btn);
            pmButtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.showFragment(TAG_PM);
                }
            });
            View favBtn = attachedActivity.findViewById(R.id.drawer_fav_btn);
            favBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.showFragment(TAG_FAV);
                }
            });
            View noteBtn = attachedActivity.findViewById(R.id.drawer_note_btn);
            noteBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            instance.showFragment(TAG_NOTE);
                        }
                    }
            );
            View feedbackBtn = attachedActivity.findViewById(R.id.drawer_feedback_btn);
            feedbackBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            umengFeedback();
                        }
                    }
            );
            View settingBtn = attachedActivity.findViewById(R.id.drawer_setting_btn);
            settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    instance.showFragment(TAG_SETTING);
                }
            });
            logoutBtn.setVisibility(View.VISIBLE);
            logoutBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logging out needs confirmation; the negative button only closes the
                            // dialog.
                            new AlertDialog.Builder(attachedActivity).
                                    setTitle("是否登出").
                                    setPositiveButton("确定",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    logout();
                                                    dialog.dismiss();
                                                }
                                            }).
                                    setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                        }
                    }
            );
            View betaBtn = attachedActivity.findViewById(R.id.drawer_beta_btn);
            betaBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After confirmation, opens the beta download page through an
                            // ACTION_VIEW intent, which the system hands to a browser.
                            new AlertDialog.Builder(attachedActivity).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("前往", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://bbs.exampleforum.example/app/get_beta_client.php"));
                                    attachedActivity.startActivity(browserIntent);

                                }
                            }).setMessage("某些情况下,可能需要卸载并重新安装Exampleforum客户端,才可以切换到内测通道").show();
                        }
                    });

            TextView creditText = (TextView) attachedActivity.findViewById(R.id.user_credit);
            creditText.setText("我的积分:" + user.credits.integral);
            // The login ImageView doubles as the avatar, cropped to a circle by CircleTransform.
            Picasso.with(attachedActivity).load(user.member_avatar).transform(new CircleTransform()).into(loginBtn);
            String username = user.member_username;
            tv.setText(username);
        } else {
            //未登录
            layout.setVisibility(View.GONE);
            loginBtn.setVisibility(View.VISIBLE);
            logoutBtn.setVisibility(View.GONE);
            resetLoginBtn();
            loginBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startLogin();
                        }
                    }
            );

        }

        // Runs in both branches. setDrawerListener keeps a single listener, so rebuilding the
        // drawer replaces the old listener instead of stacking a second one.
        addDrawerListener();
    }

    void startLogin() {
        Intent intent = new Intent(attachedActivity, LoginActivity.class);
        // Request code 127 identifies this login result in the activity's onActivityResult.
        // overridePendingTransition follows startActivityForResult so that it applies to this
        // transition.
        attachedActivity.startActivityForResult(intent, 127);
        attachedActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    void addDrawerListener() {
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The first child of a DrawerLayout is the main content view.
                View mContent = drawerLayout.getChildAt(0);
                float scale = 1 - slideOffset;
                // The value is 2.0 when the drawer is closed (offset 0), 1.4 at offset 0.5 and 0.8
                // when fully open. It drops below 1 only once the offset passes about 0.83.
                float rightScale = 0.8f + scale * 1.2f;
                ViewHelper.setAlpha(mContent, rightScale);
                mContent.invalidate();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onUpdateBadgeView();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
    }

    public void onUpdateBadgeView() {
        attachedActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserInfoData user = UserInfoData.get_instance();
                if (user.isLoginSuccessful() && UserInfoData.notice != null) {


                }
            }
        });
    }

    /**
     * Returns true when it used the Back press to close an open left drawer, telling the caller to
     * skip its own handling; it returns false otherwise.
     */
    public boolean onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    void resetLoginBtn() {
        ImageView avatar = (ImageView) attachedActivity.findViewById(R.id.drawer_login_btn);
        TypedValue outValue = new TypedValue();
        // Resolves the theme attribute to a drawable resource id, so the placeholder avatar
        // follows the active theme.
        attachedActivity.getTheme().resolveAttribute(R.attr.drawer_head, outValue, true);
        avatar.setImageResource(outValue.resourceId);
    }

    void logout() {
        // Closes the drawer and resets the views to the logged-out look before the session is
        // cleared.
        drawerLayout.closeDrawers();
        LinearLayout layout = (LinearLayout) attachedActivity.findViewById(R.id.drawer_button_group);
        layout.setVisibility(View.GONE);
        RelativeLayout loginArea = (RelativeLayout) attachedActivity.findViewById(R.id.login_area);
        loginArea.setVisibility(View.VISIBLE);
        resetLoginBtn();
        TextView tv = (TextView) loginArea.findViewById(R.id.drawer_user_name);
        tv.setText(R.string.drawer_login_hint);
        // LoginOut runs before setupDrawer, so the rebuild's login check sees the state that
        // LoginOut leaves behind.
        LoginRequest.LoginOut(attachedActivity);
        // Rewires the whole drawer, including a fresh drawer listener, for the new login state.
        setupDrawer();
        ImageButton logoutBtn = (ImageButton) attachedActivity.findViewById(R.id.drawer_logout);
        logoutBtn.setVisibility(View.GONE);
        ToastUtil.showMessage("登出成功", attachedActivity);

    }

    /**
     * Opens the feedback screen with a welcome message and a contact entry under the key "plain".
     * The entry labels the forum account with the user name, or with a fixed not-logged-in label
     * when no one is logged in. A null user info object or contact map is replaced with a new,
     * empty one.
     */
    private void umengFeedback() {
        try {
            final FeedbackAgent agent = new FeedbackAgent(attachedActivity);
            agent.setWelcomeInfo("亲爱的沃特碧你好，欢迎在此提出宝贵的意见和建议以及反馈BUG");
            UserInfo info = agent.getUserInfo();
            if (info == null) {
                info = new UserInfo();
            }

            Map<String, String> contact = info.getContact();
            UserInfoData userInfoData = UserInfoData.get_instance();
            String username;
            if (userInfoData.isLoginSuccessful()) {
                username = userInfoData.member_username;
            } else {
                username = "未登录用户";
            }
            if (contact == null) {
                contact = new HashMap<String, String>();
            }
            String contact_info = "论坛帐号:" + username;
            contact.put("plain", contact_info);
            info.setContact(contact);
            agent.setUserInfo(info);
            agent.updateUserInfo();
            // updateUserInfo is called once more on a new thread, and the feedback screen opens
            // without waiting for that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    agent.updateUserInfo();
                }
            }).start();
            agent.startFeedbackActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the left drawer: it closes the drawer if it is open and opens it otherwise.
     */
    public void drawerBtnTapped() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
    public void setDrawerLockMode(int mode){
        drawerLayout.setDrawerLockMode(mode);
    }

    public void unlockDrawer(){
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    public void lockDrawer(){
        // Closes the left drawer, then locks it closed so the user cannot swipe it open until
        // unlockDrawer is called.
        drawerLayout.closeDrawer(Gravity.LEFT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
