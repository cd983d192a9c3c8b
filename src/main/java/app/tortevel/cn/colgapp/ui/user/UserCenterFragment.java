/*
 * Hosts the user screen: a login/logout button, a sign button, a UserCenterUpFragment header and a
 * container for UserCenterDownFragment. On first view creation, GetWidgetObject binds the button
 * and container and puts the screen in the logged-out state. If the user is already logged in,
 * ShowInfo then switches the screen to the logged-in state. ShowInfo and ExitClickListen move
 * between the two states. Only ShowInfo installs the logout listener, and it does so after both
 * child fragment fields are set.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.httpRequest.LoginRequest;
import app.tortevel.cn.colgapp.ui.base.BaseFragment;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;

public class UserCenterFragment extends BaseFragment {
    private final String TAG = "UserCenterFragment";

    private Button btn;
    private UserCenterDownFragment downFragment;
    private UserCenterUpFragment upFragment;
    /**
     * Holds the downFragment view group found in the layout. The onCreateView parameter of the
     * same name shadows this field.
     */
    private ViewGroup container;


    @Override
    public void InitToolBarIcon() {

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached, and later calls return it without checking login
        // state again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.user_center, container, false);
            GetWidgetObject();
            if (UserInfoData.get_instance().isLoginSuccessful())
                ShowInfo();
        }
        return fragmentView;
    }

    public void ShowInfo() {
        SwitchToLogout();
        FragmentManager fragmentManager = getChildFragmentManager();
        // The header fragment is looked up by id, not created here. commitAllowingStateLoss lets
        // the transaction run even after state has been saved. The new down fragment fills itself
        // in its own onCreateView once the transaction runs, while the header is refreshed
        // directly below.
        upFragment = (UserCenterUpFragment) fragmentManager.findFragmentById(R.id.upFragment);
        fragmentManager.beginTransaction()
                .replace(R.id.downFragment, downFragment = new UserCenterDownFragment())
                .commitAllowingStateLoss();
        upFragment.ShowInfo();
        container.setVisibility(View.VISIBLE);
    }

    /**
     * ShowInfo must have run first, since downFragment is only assigned there.
     */
    public void Hide() {
        getChildFragmentManager().beginTransaction()
                .hide(downFragment).commit();
    }

    private void SwitchToLogin() {
        btn.setText("登录");
        container.setVisibility(View.GONE);
        // One TypedValue is reused. Each resolveAttribute call overwrites it, so its data must be
        // read before the next lookup.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.login_btn_bg, typedValue, true);
        btn.setBackgroundColor(typedValue.data);
        btn.setOnClickListener(new LoginListen());
        getActivity().getTheme().resolveAttribute(R.attr.login_btn_text, typedValue, true);
        btn.setTextColor(typedValue.data);
        Button sign = (Button) fragmentView.findViewById(R.id.sign_btn);
        sign.setVisibility(View.GONE);
    }

    private void SwitchToLogout() {
        btn.setText("注销");
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.logout_btn_bg, typedValue, true);
        btn.setBackgroundColor(typedValue.data);
        btn.setOnClickListener(new ExitClickListen());
        getActivity().getTheme().resolveAttribute(R.attr.login_btn_text, typedValue, true);
        btn.setTextColor(typedValue.data);
        Button sign = (Button) fragmentView.findViewById(R.id.sign_btn);
        sign.setVisibility(View.VISIBLE);
        // UserInfoData.hasSign decides how the sign button looks, and logout resets it to false.
        if (UserInfoData.hasSign) {
            sign.setEnabled(false);
            sign.setBackgroundColor(Color.LTGRAY);
            sign.setTextColor(Color.WHITE);
            sign.setText("今日已签到");
        } else {
            CommonUtil.buttonEffect(sign);
            sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }


    private void GetWidgetObject() {
        btn = (Button) fragmentView.findViewById(R.id.btn);
        container=(ViewGroup)fragmentView.findViewById(R.id.downFragment);
        // A fresh view always starts in the logged-out state, and onCreateView switches it
        // afterwards when the user is logged in.
        SwitchToLogin();
    }

    class LoginListen implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DisabledBtn();
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
            EnableBtn();
        }
    }

    private void EnableBtn() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(true);
            }
        });
    }

    private void DisabledBtn() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(false);
            }
        });
    }

    class ExitClickListen implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DisabledBtn();
            // The children are cleared and the screen switches to logged out even when the server
            // logout reports failure. Only the toast depends on the result.
            if (LoginRequest.LoginOut(getActivity())) {
                ToastUtil.showMessage("登出成功", getActivity());
            }
            upFragment.Clean();
            downFragment.Clean();
            container.setVisibility(View.GONE);
            UserInfoData.hasSign = false;
            SwitchToLogin();
            EnableBtn();
        }
    }
}
