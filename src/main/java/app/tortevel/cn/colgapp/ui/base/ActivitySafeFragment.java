/*
 * Fragment base that keeps the Activity it attaches to in mActivity, for subclasses to use later.
 */
package app.tortevel.cn.colgapp.ui.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class ActivitySafeFragment extends Fragment {
    protected Activity mActivity;
    protected View basicLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
