/*
 * Tab fragment whose view is a single container; child fragments are swapped into it with
 * replaceFragment.
 */
package app.tortevel.cn.colgapp.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;

/**
 * 标签页中的碎片容器：子碎片放入 R.layout.container_fragment 的 R.id.container
 */
public class BaseContainerFragment extends Fragment {
    protected View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused whenever the fragment's view is created again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.container_fragment, null);
        }
        return fragmentView;
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addToBackStack) {
            // With the back stack entry, Back brings the previous child back.
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container, fragment);
        transaction.commit();
        // Runs the commit immediately, so the new child exists when this method returns.
        getChildFragmentManager().executePendingTransactions();
    }
}
