/*
 * Fetches the favorite threads with a GET request and lists each one as a title and time row that
 * opens the thread when tapped. Once the view exists, loadFavorite sends the request with the
 * cookie from UserSettingManager. The callback fills favBean, then on the UI thread either creates
 * FavAdapter and attaches it or refreshes the existing one. FavAdapter reads rows straight from
 * favBean, and FavViewHolder binds each FavThreadData to the item layout.
 */
package app.tortevel.cn.colgapp.ui.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.FavBean;
import app.tortevel.cn.colgapp.data.FavThreadData;
import app.tortevel.cn.colgapp.ui.LoadingScreenView;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FavoriteThreadFragment extends ActivitySafeFragment {


    /**
     * Set in onCreateView, but its adapter and layout manager are attached only after the first
     * response arrives, so until then the list shows nothing.
     */
    RecyclerView recyclerView;

    public static FavoriteThreadFragment newInstance(){
        return new FavoriteThreadFragment();
    }

    /**
     * Null until the first response; this null check decides between wiring up the list and only
     * refreshing it.
     */
    FavAdapter adapter ;
    LoadingScreenView loadingScreenView;
    /**
     * Shared by the network callback, which fills it, and FavAdapter, which reads it; created on
     * the first response and reused so a reload refills the same bean.
     */
    FavBean favBean;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // basicLayout and mActivity are inherited from ActivitySafeFragment.
        basicLayout = inflater.inflate(R.layout.favorite_thread_layout,container,false);
        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);
        loadingScreenView = LoadingScreenView.getInstance(R.layout.loading_screen,inflater,container);
        return basicLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreate because the callback needs recyclerView,
        // which exists only after onCreateView.
        loadFavorite();
    }

    void loadFavorite(){
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getMyFavThreadAddr(), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                if(favBean == null){
                    favBean = new FavBean();
                }
                favBean.loadFavThreadData(jsonObject);
                // The bean is filled before posting, and all RecyclerView work is posted to the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter == null){
                            adapter = new FavAdapter();

                            recyclerView.setAdapter(adapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
                        }
                        else{
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        },UserSettingManager.getCookie(mActivity));
    }


    class FavAdapter extends RecyclerView.Adapter<FavViewHolder>{

        @Override
        public FavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mActivity.getLayoutInflater().inflate(R.layout.favorite_item,parent,false);
            return new FavViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FavViewHolder holder, int position) {
            holder.setupData(favBean.getFavThreadDatas().get(position));
        }

        @Override
        public int getItemCount() {
            // Returns 0 while nothing is loaded, so the list binds no rows before favBean is
            // filled.
            return favBean != null && favBean.getFavThreadDatas() != null ? favBean.getFavThreadDatas().size() : 0 ;
        }

    }

    class FavViewHolder extends RecyclerView.ViewHolder {

        public FavViewHolder(View itemView) {
            super(itemView);
        }

        public void setupData(final FavThreadData favThreadData){
            TextView favCont = (TextView) itemView.findViewById(R.id.favorite_content);
            TextView favDate = (TextView) itemView.findViewById(R.id.favorite_time);

            // dateline is given in seconds
            Timestamp timestamp = new Timestamp(Long.parseLong(favThreadData.dateline));
            // Formats to the minute in the device's default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The Timestamp was built from the seconds value as if it were milliseconds, so
            // multiplying getTime() by 1000 gives real milliseconds: a dateline of "1500000000"
            // becomes 1500000000000 ms.
            Date d = new Date(timestamp.getTime() * 1000);

            favCont.setText(favThreadData.title);
            favDate.setText(simpleDateFormat.format(d));

            // A new listener replaces the old one on each bind, so a recycled row opens the thread
            // it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                    intent.putExtra("jump_tid",favThreadData.id);
                    // A negative request code starts the activity without a result being delivered
                    // back to onActivityResult.
                    mActivity.startActivityForResult(intent,-1);
                }
            });
        }


    }

}
