package app.tortevel.cn.colgapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v4.view.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

/**
 * 首页与论坛的标签栏：标题取自 PagerAdapter.getPageTitle
 */
public class PagerSlidingTabStrip extends TabPageIndicator {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the tabs come from the server: until then the strip has no pager, and a layout pass must not fail
    ViewPager viewPager;

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        super.setViewPager(view);
    }

    /**
     * A call made before setViewPager is dropped, not queued, so call it again once the pager is
     * set.
     */
    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            super.setCurrentItem(item);
        }
    }
}
