/*
 * Screen that hosts IssueInfoFragment in the shared toolbar-plus-container layout, with a back
 * arrow that finishes the activity.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.splitinfo.fragments.IssueInfoFragment;

public class IssueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_toolbar_with_fargament);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null only after setSupportActionBar above.
        getSupportActionBar().setTitle("发布信息");
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs on every create, including recreation, so a new fragment replaces any restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, IssueInfoFragment.newInstance()).commit();
    }
}
