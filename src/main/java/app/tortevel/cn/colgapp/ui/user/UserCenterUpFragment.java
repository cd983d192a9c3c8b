/*
 * Shows the logged-in user's avatar and name from UserInfoData, or a placeholder text and the
 * no_avatar image when nobody is logged in. The view is cached and its widgets bound once. Content
 * is set only when the host calls ShowInfo or Clean.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;

import com.squareup.picasso.Picasso;

public class UserCenterUpFragment extends Fragment {
    private View view;
    private TextView userName;
    private ImageView userIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.user_center_up_fragment, container, false);
            GetWidget();
        }
        return view;
    }

    public void ShowInfo() {
        UserInfoData userinfo = UserInfoData.get_instance();
        if (userinfo.isLoginSuccessful()) {
            // The avatar URL goes to Picasso without an empty check and without a circle
            // transform.
            Picasso.with(getActivity()).load(userinfo.member_avatar).into(userIcon);
            userName.setText(userinfo.member_username);
        } else {
            Clean();
        }
    }

    public void Clean() {
        userName.setText("当前未登录");
        userIcon.setImageResource(R.drawable.no_avatar);
    }


    private void GetWidget() {
        userIcon = (ImageView) view.findViewById(R.id.userIcon);
        userName = (TextView) view.findViewById(R.id.userName);
    }
}
