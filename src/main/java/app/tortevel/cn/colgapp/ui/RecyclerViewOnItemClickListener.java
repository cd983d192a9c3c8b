/*
 * Callback for a tapped item, given its view and adapter position.
 */
package app.tortevel.cn.colgapp.ui;

import android.view.View;

public interface RecyclerViewOnItemClickListener {
    void onItemClick(View view, int position);
}
