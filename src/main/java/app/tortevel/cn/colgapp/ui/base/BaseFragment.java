/*
 * Fragment base that holds its view and makes subclasses set toolbar icons.
 */
package app.tortevel.cn.colgapp.ui.base;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    protected View fragmentView;

    public abstract void InitToolBarIcon();
}
