// Stand-in for jess-anders two-way-gridview's com.jess.ui.TwoWayGridView (a library project, not served).
// A horizontally scrolling row built from the adapter's views; it reads no custom attributes.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class TwoWayGridView extends HorizontalScrollView {

    private final LinearLayout mRow;

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        addView(mRow);
    }

    /**
     * Every item is built once, with no recycling, and later adapter changes are ignored.
     */
    public void setAdapter(ListAdapter adapter) {
        mRow.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            mRow.addView(adapter.getView(i, null, mRow));
        }
    }
}
