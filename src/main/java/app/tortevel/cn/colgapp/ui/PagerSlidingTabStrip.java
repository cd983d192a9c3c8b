package app.tortevel.cn.colgapp.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TabPageIndicator;

/**
 * 首页与论坛的标签栏：标题取自 PagerAdapter.getPageTitle
 */
public class PagerSlidingTabStrip extends TabPageIndicator {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
