/*
 * Shows the signed-in user's avatar, name and credit values, plus one button that switches between
 * a login handler and a logout handler. onCreateView binds all views, then either fills them from
 * the UserInfoData singleton through showInfo or puts the screen in the logged-out state.
 * setCenterStatus is the one place that restyles the button, shows or hides the info area and
 * swaps its click listener, so both login paths end by calling it. showInfo uses the bound views,
 * so it only works after onCreateView.
 */
package app.tortevel.cn.colgapp.ui.user.FragmentContainer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.effect.CircleTransform;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.user.LoginActivity;
import app.tortevel.cn.colgapp.util.ToastUtil;

import com.squareup.picasso.Picasso;

public class UserCenter extends ActivitySafeFragment {

    TextView tvJifen;
    TextView tvUID;
    TextView tvCunzaigan;
    TextView tvShuidi;
    TextView tvKeyongjifen;
    TextView tvWeiwang;
    ImageView usrAvatar;
    TextView usrName;
    Button btn;
    RelativeLayout usrInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated on every call and stored in the inherited basicLayout field, and
        // each call rebinds all view fields to the new layout.
        basicLayout = inflater.inflate(R.layout.user_center_new, container, false);
        usrName = (TextView) basicLayout.findViewById(R.id.user_center_username);
        tvJifen = (TextView) basicLayout.findViewById(R.id.jifen_value);
        tvUID = (TextView) basicLayout.findViewById(R.id.uid_value);
        tvCunzaigan = (TextView) basicLayout.findViewById(R.id.cunzaigan_value);
        tvShuidi = (TextView) basicLayout.findViewById(R.id.shuidi_value);
        tvKeyongjifen = (TextView) basicLayout.findViewById(R.id.keyongjifen_value);
        tvWeiwang = (TextView) basicLayout.findViewById(R.id.weiwang_value);
        usrAvatar = (ImageView) basicLayout.findViewById(R.id.user_center_avatar);
        btn = (Button) basicLayout.findViewById(R.id.loginBtn);
        usrInfo = (RelativeLayout) basicLayout.findViewById(R.id.user_info_area);

        // One of the two branches always sets the button's label and listener, so the button is
        // not left without a handler after creation.
        if (UserInfoData.get_instance().isLoginSuccessful())
            showInfo();
        else setCenterStatus(true);
        return basicLayout;
    }

    public void showInfo() {
        UserInfoData userinfo = UserInfoData.get_instance();
        if (userinfo.isLoginSuccessful()) {
            // The avatar loads only for a non-empty URL; otherwise the image view keeps its
            // current drawable. A loaded image passes through CircleTransform before display.
            if (userinfo.member_avatar != null && !userinfo.member_avatar.equals("") && usrAvatar!=null)
                Picasso.with(getActivity()).load(userinfo.member_avatar).transform(new CircleTransform()).into(usrAvatar);

            // Unlike the avatar, these text views are used without null checks, so onCreateView
            // must already have bound them.
            usrName.setText(userinfo.member_username);
            tvJifen.setText(userinfo.credits.integral);
            tvKeyongjifen.setText(userinfo.extcredit1.val);
            tvWeiwang.setText(userinfo.extcredit2.val);
            tvCunzaigan.setText(userinfo.extcredit7.val);
            tvShuidi.setText(userinfo.extcredit3.val);
            tvUID.setText(userinfo.member_uid);

            setCenterStatus(false);
            usrInfo.setVisibility(View.VISIBLE);
        }
    }

    void login() {
        // Clicks arrive on the UI thread, where runOnUiThread runs the task at once. startActivity
        // returns without waiting for LoginActivity, so the button is disabled only briefly and
        // re-enabled below.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(false);
            }
        });
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(true);
            }
        });
    }
    void logout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(false);
            }
        });
        // Only the toast depends on the server call's result; the local logged-out state below is
        // applied whether or not the call succeeded.
        if (LoginRequest.LoginOut(getActivity())) {
            ToastUtil.showMessage("登出成功", getActivity());
        }
        // Clears the static sign flag that UserCenterFragment reads to decide the sign button's
        // state.
        UserInfoData.hasSign = false;
        usrAvatar.setImageResource(R.drawable.user_center_avatar);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(true);
            }
        });
        setCenterStatus(true);
    }
    /**
     * true shows the login style and hides the info area; false shows the logout style and the
     * info area. Each call installs a new listener in place of the previous one, so after logout
     * the next click calls login, and after login it calls logout.
     */
    void setCenterStatus(boolean isLoginBtn) {
        if (isLoginBtn) {
            btn.setText("登录");
            btn.setBackgroundResource(R.drawable.login_btn_bg);
            btn.setTextColor(Color.parseColor("#1597ee"));
            usrInfo.setVisibility(View.GONE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        } else {
            btn.setText("点击注销");
            btn.setBackgroundResource(R.drawable.logout_btn_bg);
            btn.setTextColor(Color.parseColor("#f32424"));
            usrInfo.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }
    }


}
