package app.tortevel.cn.colgapp.ui.user.FragmentContainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.BaseContainerFragment;

public class LoginContainerFragment extends BaseContainerFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.container_fragment, null);
        }
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            replaceFragment(new UserCenter(), false);
        }
    }
}
