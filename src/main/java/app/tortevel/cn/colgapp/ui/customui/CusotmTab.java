/*
 * Horizontal tab bar built from titles, one equal-width TextView per title. A click shows the
 * matching fragment through FragmentChanger, recolours the tabs, then forwards the click to an
 * optional listener. dispatchDraw underlines the selected tab in blue.
 */
package app.tortevel.cn.colgapp.ui.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 游戏详情的标签栏：点击标签显示对应碎片
 */
public class CusotmTab extends LinearLayout implements View.OnClickListener {
    private static final int SELECTED_COLOR = Color.parseColor("#2196F3");
    private FragmentChanger fragmentChanger;
    private View.OnClickListener onTabClickListener;
    private int currentIndex;
    private Paint paint = new Paint();

    public CusotmTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        paint.setColor(SELECTED_COLOR);
    }

    public void setTabs(String[] titles) {
        removeAllViews();
        // 12dp of vertical padding in pixels; for example, density 2 gives 24.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            // The tag holds the index that onClick reads back.
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 splits the bar evenly between tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Resets the highlight to the first tab but does not call FragmentChanger.
        select(0);
    }

    public void setFragments(FragmentChanger fragmentChanger) {
        this.fragmentChanger = fragmentChanger;
    }

    public void setOnTabClickListener(View.OnClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (fragmentChanger != null) {
            // The fragment is switched before the colours change, and the outer listener is called
            // last.
            fragmentChanger.showFragment(index);
        }
        select(index);
        if (onTabClickListener != null) {
            onTabClickListener.onClick(v);
        }
    }

    private void select(int index) {
        currentIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == index ? SELECTED_COLOR : Color.GRAY);
        }
        // Redraws so the underline moves to the new tab.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getChildAt(currentIndex);
        if (tab != null) {
            // A 6-pixel bar along the bottom edge under the selected tab; nothing is drawn when no
            // tab exists at currentIndex, such as before setTabs.
            canvas.drawRect(tab.getLeft(), getHeight() - 6, tab.getRight(), getHeight(), paint);
        }
    }
}
