/*
 * Opens a news screen with a themed toolbar and one list fragment. onCreate applies the theme,
 * inflates the layout, sets the toolbar title and back arrow, then swaps in a fragment from
 * NewsCategoryFragmentFactory and turns on its auto-load flag.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;
import app.tortevel.cn.colgapp.util.CommonUtil;

public class HeadLineActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it sets is in place when the layout inflates.
        CommonUtil.applyTheme(this);
        setContentView(R.layout.news_tmp_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView titlePname = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titlePname.setText("资讯");

        setSupportActionBar(toolbar);
        // The toolbar's own text view shows the heading, so the action bar title is blanked to
        // avoid showing it twice.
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
                onBackPressed();
            }
        });

        FragmentTransaction transition = getSupportFragmentManager().beginTransaction();

        BaseRecyclerViewFragment fragment = (BaseRecyclerViewFragment) NewsCategoryFragmentFactory.getFragment("1", "1");

        transition.replace(R.id.container, fragment);
        transition.commit();

        // commit only schedules the transaction, so this flag is set before the fragment's
        // lifecycle callbacks run.
        fragment.setIsAutoLoad(true);
    }
}
