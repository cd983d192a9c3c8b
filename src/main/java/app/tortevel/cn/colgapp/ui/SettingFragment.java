/*
 * Builds the settings screen, which holds one switch bound to the stored Wi-Fi mode through
 * UserSettingManager. The switch shows the inverse of the stored flag and writes the inverse back
 * on every toggle, so the stored value and the visible state stay opposite.
 */
package app.tortevel.cn.colgapp.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.UserSettingManager;

public class SettingFragment extends ActivitySafeFragment {
    Switch aSwitch;

    public static SettingFragment newInstance()
    {
        return new SettingFragment();
    }

    @Nullable
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            basicLayout=inflater.inflate(R.layout.setting_layout,container,false);

            aSwitch=(Switch)basicLayout.findViewById(R.id.wifi_mode_btn);

            // Only API levels above Lollipop get the custom track and thumb drawables; older
            // devices keep the platform look.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            {
                // Add below two lines to set custom Background to SWITCH
                aSwitch.setTrackResource(R.drawable.md_back_on);
                aSwitch.setThumbResource(R.drawable.swich_on);
            }

            // The mapping is inverted: a stored Wi-Fi mode of true leaves the switch unchecked,
            // and checking it stores false.
            aSwitch.setChecked(!UserSettingManager.getWifiMode(mActivity));
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    UserSettingManager.setWifiMode(mActivity,!isChecked);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return basicLayout;
    }


}
