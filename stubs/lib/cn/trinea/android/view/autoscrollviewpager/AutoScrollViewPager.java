// Stand-in for Trinea's cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager (jcenter-era, not served).
// A ViewPager that moves on to the next page every DEFAULT_INTERVAL ms once startAutoScroll is called;
// the duration factor slows the slide of those automatic page changes.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    public static final int DEFAULT_INTERVAL = 1500;

    private final DurationScroller mScroller = new DurationScroller(getContext());
    private double mAutoScrollFactor = 1.0;

    /**
     * The library stops auto-scrolling by default while the pager is touched; this task keeps
     * running.
     */
    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            mScroller.factor = mAutoScrollFactor;
            setCurrentItem(getCurrentItem() + 1, true);
            mScroller.factor = 1.0;
            postDelayed(this, DEFAULT_INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void startAutoScroll() {
        removeCallbacks(mScrollTask);
        postDelayed(mScrollTask, DEFAULT_INTERVAL);
    }

    public void setAutoScrollDurationFactor(double factor) {
        mAutoScrollFactor = factor;
    }

    /** The app's adapters are endless, so a border is never reached. */
    public void setSlideBorderMode(int mode) {
    }

    private static class DurationScroller extends Scroller {
        double factor = 1.0;

        DurationScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
