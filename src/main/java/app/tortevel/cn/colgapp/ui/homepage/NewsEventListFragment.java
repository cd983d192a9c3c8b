/*
 * Loads the event list in one request and shows it in a two-column grid of cards. loadData sends
 * the request; on a non-null reply it switches to the UI thread, hides the progress bar, parses
 * the DATA array into a new list and gives the grid a new adapter. The adapter sizes each card
 * from the screen width, binds title, awards, cover and remaining days, and a tap opens the forum
 * thread when a thread id can be parsed from the URL, otherwise the browser. Loading runs in
 * onCreateView when autoLoad was set, or when the pager calls loadData through
 * iViewpagerLoadOnFocus.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.NewsEventData;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.ColgRealmParser;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class NewsEventListFragment extends ActivitySafeFragment implements iViewpagerLoadOnFocus
{
    EventNewsAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    LinearLayout progressBar;
    GridView gridView;
    ArrayList<NewsEventData> list;
    /**
     * Set via setIsAutoLoad before the view is created; onCreateView and isLoadOnFocusEnable both
     * read it.
     */
    boolean autoLoad = false;
    /**
     * Filled with the display size in onCreateView and read by getView to size each card.
     */
    Point size = new Point();

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.basicLayout = inflater.inflate(R.layout.news_event_list, container, false);
        if(this.autoLoad)
        {
            loadData();
        }

        // Measured after loadData is started; getView only reads size once the reply has built the
        // adapter.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        return basicLayout;
    }


    @Override
    public void loadData()
    {
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getEventListAdd(), new ColgNetwork.NetworkCallback()
        {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject)
            {
                // A null reply changes nothing, so the progress bar stays visible.
                if (jsonObject != null)
                {
                    // The parsing and all view changes run on the UI thread.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressBar = (LinearLayout) basicLayout.findViewById(R.id.progress_bar);
                            progressBar.setVisibility(View.GONE);
                            // Each load builds a new list and a new adapter instead of updating
                            // the old ones.
                            list = new ArrayList<NewsEventData>();
                            JsonArray datas = JsonUtil.getJsonArrayIfExists(jsonObject,"DATA");
                            for(int i=0; i<datas.size();i++){
                                JsonObject obj = datas.get(i).getAsJsonObject();
                                NewsEventData ed= new NewsEventData();
                                ed.copyFromJson(obj);
                                list.add(ed);
                            }
                            gridView = (GridView) basicLayout.findViewById(R.id.gridview);
                            gridView.setVisibility(View.VISIBLE);
                            adapter = new EventNewsAdapter();
                            gridView.setAdapter(adapter);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isLoadOnFocusEnable()
    {
        return this.autoLoad;
    }

    @Override
    public void setIsAutoLoad(boolean param)
    {
        this.autoLoad = param;
    }

    private class EventNewsAdapter extends BaseAdapter
    {
        public EventNewsAdapter()
        {
        }

        /**
         * Called by getView for both new and reused cells, so every bind sets a fresh click
         * listener for that cell's position.
         */
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            NewsEventData item = list.get(position);
            holder.title.setText(item.short_title);
            holder.date.setText(item.awards);
            Picasso.with(getActivity()).load(item.cover_image).into(holder.img);
            holder.end_date.setText(item.residual_days);

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NewsEventData itemData= list.get(position);
                    // A null tid means the URL is not a forum thread link, so the browser opens it
                    // instead.
                    String tid = ColgRealmParser.parseTid(itemData.url);
                    if (tid == null)
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemData.url));
                        startActivity(browserIntent);
                    } else
                    {
                        Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                        intent.putExtra("jump_tid", tid);
                        // A negative request code makes this behave like startActivity, with no
                        // result delivered.
                        startActivityForResult(intent, -1);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

        }

        @Override
        public int getCount()
        {
            // The adapter is only created after list is filled, so list is set whenever this is
            // called.
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates and looks up child views only for a new cell; reused cells get their
            // ViewHolder back from the tag.
            if(convertView == null)
            {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.news_event_item, parent,false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);

                int width = size.x;
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                // Each card is half the screen width minus 20 px, e.g. 1080 px gives 520 px. The
                // cast relies on inflating with the grid as parent, which gives AbsListView layout
                // params.
                params.width = width/2 - 20;
                convertView.setLayoutParams(params);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            onBindViewHolder(viewHolder, position);

            return convertView;
        }


        public class ViewHolder
        {
            private int position = 0;
            View itemView;
            private ImageView img;
            private TextView title;
            private TextView date;
            private TextView end_date;

            public ViewHolder(View view)
            {
                itemView = view;
                img = (ImageView) view.findViewById(R.id.eventImg);
                title = (TextView) view.findViewById(R.id.eventTitle);
                date = (TextView) view.findViewById(R.id.event_summary);
                end_date = (TextView) view.findViewById(R.id.event_end_date);

            }

        }

    }
}
