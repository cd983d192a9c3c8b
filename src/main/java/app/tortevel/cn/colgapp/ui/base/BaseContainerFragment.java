package app.tortevel.cn.colgapp.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.tortevel.cn.colgapp.R;

/**
 * 标签页中的碎片容器：子碎片放入 R.layout.container_fragment 的 R.id.container
 */
public class BaseContainerFragment extends Fragment {
    protected View fragmentView;

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }
}
