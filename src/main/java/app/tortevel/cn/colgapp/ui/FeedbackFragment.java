/*
 * Fragment that shows a static feedback screen: it inflates one layout into the inherited
 * basicLayout field and returns it, with no listeners or logic of its own.
 */
package app.tortevel.cn.colgapp.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;

public class FeedbackFragment extends ActivitySafeFragment {
    public static FeedbackFragment newInstance(){
        return new FeedbackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout= inflater.inflate(R.layout.feed_back_layout,container,false);
        return basicLayout;
    }
}
