// Stand-in for baoyz PullRefreshLayout 1.2.0's com.baoyz.widget.PullRefreshLayout (jcenter-era, not served).
// Built on SwipeRefreshLayout, which draws the material style; setRefreshing is inherited.
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullRefreshLayout extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The app asks for 0 (STYLE_MATERIAL), the one style SwipeRefreshLayout has. */
    public void setRefreshStyle(int type) {
    }
}
