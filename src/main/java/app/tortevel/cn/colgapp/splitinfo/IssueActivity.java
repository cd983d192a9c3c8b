package app.tortevel.cn.colgapp.splitinfo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.splitinfo.fragments.IssueInfoFragment;

public class IssueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_toolbar_with_fargament);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("发布信息");
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, IssueInfoFragment.newInstance()).commit();
    }
}
