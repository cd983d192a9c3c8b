/*
 * The detector decides, once per gesture, whether the drag is mainly vertical. After one
 * horizontal-dominant scroll step, canScroll stays false until ACTION_UP resets it, so a child
 * such as a ViewPager keeps the rest of that gesture.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 仅在检测到竖直滑动时才拦截触摸事件的 ScrollView。
 * 横向滑动不会被拦截，使内部的viewpager与ScrollView都可用。
 */

public class CustomScrollView extends ScrollView {
    //自定义滑动监听器
    View.OnTouchListener mGestureListener;
    //用于判断滑动方向的手势检测器
    private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector());
    //是否出现了垂直滑动
    private boolean canScroll = true;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //释放手指后回归原位
        if (event.getAction() == MotionEvent.ACTION_UP) {
            canScroll = true;
        }
        // Intercepts only when ScrollView itself wants to and the detector's onScroll returns
        // true. Events with no scroll, such as the down event, make the detector return false, so
        // children still receive them.
        return super.onInterceptTouchEvent(event) && mGestureDetector.onTouchEvent(event);
    }

    // We can return true if we are interested in the gesture
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: a first move with distanceX=10 and distanceY=3 sets false. Later vertical
            // moves in the same gesture are then still not intercepted.
            if (canScroll) {
                //如果距离X>距离Y，说明横滑位移长
                if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                    canScroll = true;
                } else {
                    canScroll = false;
                }
            }
            return canScroll;
        }
    }
}
