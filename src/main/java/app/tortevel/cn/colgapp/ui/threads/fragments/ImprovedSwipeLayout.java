/*
 * Controls when the pull-to-refresh gesture may start. Refresh starts only when canChildScrollUp
 * returns false. On API 14 and up that needs a RecyclerView set through setRecyclerView, the list
 * scrolled to its top, and setCanRefresh(true). Below API 14 the base class decides.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/***
 * SwipeRefreshLayout that only allows refreshing when the attached RecyclerView is at its top
 * and refreshing has been enabled.
 */
public class ImprovedSwipeLayout extends SwipeRefreshLayout {

    RecyclerView recyclerView;
    boolean canRefresh = false;

    public ImprovedSwipeLayout(Context context) {
        super(context);
    }

    public ImprovedSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return super.canChildScrollUp();
        } else {
            // canScrollVertically(-1) is true while the list can still move toward its top, so the
            // gesture scrolls the list instead of refreshing. With no RecyclerView set, refresh is
            // blocked the same way.
            if (recyclerView == null || recyclerView.canScrollVertically(-1)) {
                //上滑
                return true;
            }
            // At the top, refresh is allowed only if canRefresh is true; it starts false, so
            // refresh stays off until the host enables it.
            return !canRefresh;
        }
    }

}
