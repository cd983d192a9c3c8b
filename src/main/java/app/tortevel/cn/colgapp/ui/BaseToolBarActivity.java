/*
 * Base activity for screens with a shared toolbar. A subclass assigns layoutView and then calls
 * InitToolbar. That makes the toolbar the action bar, puts the title in a custom text view, and
 * adds a back arrow that finishes the activity.
 */
package app.tortevel.cn.colgapp.ui;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.util.CommonUtil;

public class BaseToolBarActivity extends ActionBarActivity {
    protected View layoutView;
    protected Toolbar toolbar;
    protected void InitToolbar(String title) {
        // Looked up inside layoutView, which must be assigned before this call; if the layout has
        // no toolbar view, the whole setup is skipped.
        toolbar = (Toolbar) layoutView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            CommonUtil.ApplyToolBarTextColor(this, toolbar);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(title);
            // The built-in title is emptied so that only the custom toolbar_title text appears.
            getSupportActionBar().setTitle("");
            int res = R.drawable.arrow_left;
            if (CommonUtil.isNightTheme(this)) {
                res = R.drawable.night_arrow_left;
            }
            CommonUtil.setupStatusBar(this, toolbar);
            toolbar.setNavigationIcon(res);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

}
