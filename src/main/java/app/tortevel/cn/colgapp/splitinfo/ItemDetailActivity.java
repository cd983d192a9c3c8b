/*
 * Shows one item's detail: takes the id and type extras from the launching intent and passes them
 * to ItemDetailFragment, under a toolbar whose back arrow finishes the activity.
 */
package app.tortevel.cn.colgapp.splitinfo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.splitinfo.fragments.ItemDetailFragment;

public class ItemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.is_toolbar_with_fargament);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("详情");
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing extra arrives as null and is passed on unchanged.
        String id = getIntent().getStringExtra("id");
        String type = getIntent().getStringExtra("type");
        getSupportFragmentManager().beginTransaction().replace(R.id.container, ItemDetailFragment.newInstance(id, type)).commit();
    }
}
