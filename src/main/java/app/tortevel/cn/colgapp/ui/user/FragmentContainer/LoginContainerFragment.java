package app.tortevel.cn.colgapp.ui.user.FragmentContainer;

import android.os.Bundle;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.BaseContainerFragment;

public class LoginContainerFragment extends BaseContainerFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            replaceFragment(new UserCenter(), false);
        }
    }
}
