/*
 * Pull-to-refresh layout that enables refreshing at construction and binds itself to a
 * RecyclerView child as soon as one is added.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.ui.threads.fragments.ImprovedSwipeLayout;

/** The thread list's pull to refresh: refreshes when its list is at the top and hands the pull on to an OnPullRefreshListener. */
public class SuperSwipeRefreshLayout extends ImprovedSwipeLayout {

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCanRefresh(true);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Catches children added by XML inflation as well as from code, since both end in this
        // addView overload.
        if (child instanceof RecyclerView)
            setRecyclerView((RecyclerView) child);
    }

    public void setOnPullRefreshListener(final OnPullRefreshListener listener) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only onRefresh is forwarded from the base layout's listener.
                listener.onRefresh();
            }
        });
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }
}
