/*
 * Shows one news category as a vertical list of image rows, followed by a single load-more footer,
 * and opens an article when a row is clicked. onCreateView inflates the layout once, then BindData
 * wires a NewsListBean into the adapter and asks the base class for page 1. Later pages are
 * requested when the footer row is bound. The adapter reads the same dataSource bean that
 * getRequestUrl and cleanDatasource use, and row clicks reach onItemClick through the holder's
 * stored position, which indexes that bean's list.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.BaseListBean;
import app.tortevel.cn.colgapp.beans.NewsListBean;
import app.tortevel.cn.colgapp.data.NewsListItemData;
import app.tortevel.cn.colgapp.effect.NewsItemImageTransformationForMIUI;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.RecyclerViewOnItemClickListener;
import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.MIUIUtils;
import app.tortevel.cn.colgapp.util.SystemParam;

import com.squareup.picasso.Picasso;

/**
 * activity list
 */
@SuppressLint("ValidFragment")
public class NewsEventListFragment extends BaseRecyclerViewFragment implements RecyclerViewOnItemClickListener {
    private LinearLayoutManager mLayoutManager;
    /**
     * Supplies the screen width and height passed to the MIUI image transformation; it is created
     * in onCreateView before BindData, so it exists before any row is bound.
     */
    private SystemParam systemParam;

    /**
     * Stores the id in the base class field, which getRequestUrl passes to HttpJumper for every
     * page; the no-argument constructor leaves category at whatever the base class holds.
     */
    public NewsEventListFragment(String categoryId) {
        category = categoryId;
    }

    public NewsEventListFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call and later calls return the cached one, so Init,
        // BindData and the first page load run once per fragment instance and loaded rows are
        // kept.
        if (fragmentView == null) {
            // 初始化视图对象
            fragmentView = inflater.inflate(R.layout.news_event_list, container, false);
            Init();
            systemParam = new SystemParam(getActivity());
            BindData();
        }
        return fragmentView;
    }

    protected void BindData() {
        // The adapter keeps this same bean reference, so items the base class adds to dataSource
        // later are visible to it without handing over a new list.
        dataSource = new NewsListBean();
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.news_event_recycler_view);          //初始化RecyclerView组件
        mLayoutManager = new LinearLayoutManager(getActivity());                                //实例化一个布局管理器
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);                            //设置布局管理器的摆放方向为垂直
        recyclerView.setHasFixedSize(true);
        adapter = new EventNewsAdapter(dataSource);                                                 //实例化一个新闻通栏适配器
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        // The first page is requested through the base class; until the list is filled, the
        // adapter's count is 1 and only the footer row shows.
        LoadPage(1);                                                                               //初始化加载视图显示第一页
    }
    //List View Adapter
    private class EventNewsAdapter extends RecyclerView.Adapter<EventNewsAdapter.ViewHolder> {

        /**
         * Same object as the fragment's dataSource, cast to its concrete type so its list can be
         * read.
         */
        private NewsListBean bean;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView img;
            private TextView title;
            private TextView date;
            private TextView peoNum;
            /**
             * List index captured at bind time and read when the row is clicked; it must be reset
             * on every bind because holders are reused for other rows.
             */
            private int position = 0;

            public ViewHolder(View view) {
                super(view);
                img = (ImageView) view.findViewById(R.id.eventImg);
                title = (TextView) view.findViewById(R.id.eventTitle);
                date = (TextView) view.findViewById(R.id.postData);
                peoNum = (TextView) view.findViewById(R.id.peoNum);
            }

            /**
             * Each call installs a new listener that replaces the previous one, and a null
             * listener leaves any earlier one in place.
             */
            public void setListener(RecyclerViewOnItemClickListener mListener) {
                if (mListener != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mListener.onItemClick(itemView, position);
                        }
                    });
                }
            }

            public void setPosition(int position) {
                this.position = position;
            }
        }

        public EventNewsAdapter(BaseListBean datas) {
            this.bean = (NewsListBean) datas;
        }

        @Override
        public EventNewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            // The footer gets the pager's load-more view; every other type, which for ordinary
            // rows is the row's own index, gets the article item layout.
            if (viewType == loadMoreViewMark)                                                       //创建分页组件Item布局类型
                vh = new ViewHolder(manager.inflateLoadMoreView(getActivity().getLayoutInflater()));
            else                                                                                    //创建通栏Item布局类型
                vh = new ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.news_event_item, parent, false));
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binding the footer means the end of the list was reached, so it doubles as the
            // next-page trigger. Status is set to loading before the request so that later binds
            // of the footer fail the isLoading check, and nothing is requested once noMore is set.
            if (holder.getItemViewType() == loadMoreViewMark) {                                     //如果是分页组件则拉取下一页内容
                if (!manager.isNoMore()&&!manager.isLoading()) {
                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    LoadNextPage();
                }
            } else if (position < bean.getList().size()) {
                // Reached only for indexes inside the list, so get cannot run past its end.
                NewsListItemData item = bean.getList().get(position);
                holder.title.setText(item.title);
                holder.date.setText(item.date);
                // On MIUI the picture goes through a transformation sized to the screen; elsewhere
                // Picasso loads it unchanged.
                if(MIUIUtils.isMIUI()) {
                    Picasso.with(getActivity()).load(item.image).transform(new NewsItemImageTransformationForMIUI(systemParam.getScreenWidth(), systemParam.getScreenHeight())).into(holder.img);
                }else{
                    Picasso.with(getActivity()).load(item.image).into(holder.img);
                }
                // Position and listener are set again on each bind because a recycled holder may
                // have shown a different row.
                holder.setPosition(position);
                holder.setListener(NewsEventListFragment.this);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            int length = bean.getList().size();
            // Ordinary rows use their own index as the view type, and only index size, the slot
            // right after the last item, becomes the footer: with 3 items, positions 0 to 2 return
            // 0 to 2 and position 3 returns loadMoreViewMark.
            type = position;
            if (length == position)
                type = loadMoreViewMark;
            return type;
        }

        @Override
        public int getItemCount() {
            // One slot more than the list holds the footer, so an empty list still shows the
            // footer and can start loading.
            return bean.getList().size() + 1;
        }
    }

    @Override
    public void InitToolBarIcon() {

    }

    @Override
    public String getRequestUrl() {
        // The page number is read from the bean, so the address follows whichever page the base
        // class has moved dataSource to.
        return HttpJumper.GET_NEWS_LIST_PAGE_URL(category, dataSource.getCurrentPage());
    }

    @Override
    public void cleanDatasource() {
        ((NewsListBean)dataSource).getList().clear();
    }

    @Override
    public void onItemClick(View v, int position) {
        // position is the list index the holder stored at bind time.
        NewsListItemData itemData=((NewsListBean)dataSource).getList().get(position);
        Intent intent = new Intent(getActivity(), NewsContentActivity.class);
        // NewsContentActivity receives the article id and date under these two keys.
        intent.putExtra("article_id", itemData.article_id);
        intent.putExtra("date", itemData.date);
        startActivity(intent);
    }
}
