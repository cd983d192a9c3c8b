/*
 * Shows the user's UID and credit values from the UserInfoData singleton, or zeros when nobody is
 * logged in. The inflated view is cached, so widgets are bound and filled only on the first
 * onCreateView. Later refreshes need an explicit ShowInfo or Clean call.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.UserInfoData;

public class UserCenterDownFragment extends Fragment {
    private TextView uid, integralVal, availableIntegral, prestigeVal, waterVal, existVal;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the bound fields valid across repeated onCreateView calls,
        // but the values shown are not reloaded then.
        if (view == null) {
            view = inflater.inflate(R.layout.user_center_down_fragment, container, false);
            GetWidget();
            ShowInfo();
        }
        return view;
    }


    public void ShowInfo(){
        UserInfoData userinfo = UserInfoData.get_instance();
        if (userinfo.isLoginSuccessful()) {
            uid.setText(userinfo.member_uid);
            integralVal.setText(userinfo.credits.integral);
            availableIntegral.setText(userinfo.extcredit1.val);
            prestigeVal.setText(userinfo.extcredit2.val);
            waterVal.setText(userinfo.extcredit3.val);
            existVal.setText(userinfo.extcredit7.val);
        } else {
            Clean();
        }

    }

    /**
     * Called by UserCenterFragment on logout. GetWidget must have run first, or the fields are
     * still null.
     */
    public void Clean(){
        uid.setText("0");
        integralVal.setText("0");
        availableIntegral.setText("0");
        prestigeVal.setText("0");
        waterVal.setText("0");
        existVal.setText("0");
    }

    private void GetWidget() {
        uid = (TextView) view.findViewById(R.id.uidVal);
        integralVal = (TextView) view.findViewById(R.id.integralVal);


        availableIntegral = (TextView) view.findViewById(R.id.availableIntegral);

        prestigeVal = (TextView) view.findViewById(R.id.prestigeVal);

        waterVal = (TextView) view.findViewById(R.id.waterVal);
        existVal = (TextView) view.findViewById(R.id.existVal);
    }
}
