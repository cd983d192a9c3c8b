/*
 * Shows one category's news as a paged vertical RecyclerView. The inherited base supplies
 * dataSource, recyclerView, adapter, manager, pid, category and the paging calls; this class
 * supplies the layout, the request URL, list clearing and item binding. BindData creates a
 * NewsListBean shared with the adapter, wires the RecyclerView and asks for page 1. The adapter
 * always reports one more row than the list holds, and binding that last load-more row starts the
 * next page unless a load is running or no more pages exist. Item taps come back to onItemClick,
 * which opens NewsContentActivity.
 */
package app.tortevel.cn.colgapp.ui.homepage;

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
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.RecyclerViewOnItemClickListener;
import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;
import app.tortevel.cn.colgapp.ui.customui.SpacesItemDecoration;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;

import com.squareup.picasso.Picasso;

@SuppressLint("ValidFragment")
public class NewsCommonListFragment extends BaseRecyclerViewFragment implements RecyclerViewOnItemClickListener
{
    private LinearLayoutManager mLayoutManager;

    /**
     * Stores the category and pid in inherited fields; the no-argument constructor leaves them as
     * the base class sets them.
     */
    public NewsCommonListFragment(String categoryID, String pid)
    {
        this.pid = pid;
        this.category = categoryID;
    }

    public NewsCommonListFragment()
    {

    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates only once, so later onCreateView calls return the same view tree.
        if (null == fragmentView)
        {
            fragmentView = inflater.inflate(R.layout.news_common_list, container, false);
        }
        return fragmentView;
    }

    @Override
    protected void BindData()
    {
        // The adapter gets this same bean, so pages loaded into dataSource and clears done by
        // cleanDatasource are what it displays.
        dataSource = new NewsListBean();
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.news_common_recycler_view);

        /*  设置布局间隔
           ** size : 为设置间隔值
        ***/
        recyclerView.addItemDecoration(new SpacesItemDecoration(7));
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        adapter = new CommonNewsAdapter(dataSource);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(mLayoutManager);
        // Starts the first fetch; getRequestUrl then reads the bean's current page.
        LoadPage(1);
    }

    @Override
    public void InitToolBarIcon()
    {
        super.InitToolBarIcon();
    }

    @Override
    public String getRequestUrl()
    {
        // The page number comes from the bean, so the URL reflects whatever page is set when the
        // base class asks for it.
        return HttpJumper.GET_NEWS_LIST_PAGE_URL(this.pid, this.dataSource.getCurrentPage());
    }

    /**
     * Empties the shared list in place, so the adapter keeps its reference to the same list.
     */
    @Override
    public void cleanDatasource()
    {
        ((NewsListBean) dataSource).getList().clear();
    }




    private class CommonNewsAdapter extends RecyclerView.Adapter<CommonNewsAdapter.ViewHolder>
    {
        private NewsListBean bean;


        public CommonNewsAdapter(BaseListBean datas)
        {
            this.bean = (NewsListBean) datas;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            CommonNewsAdapter.ViewHolder vh;
            // getItemViewType returns loadMoreViewMark only for the row after the last item; that
            // row uses the manager's load-more view, whose item fields stay unused because
            // onBindViewHolder never touches them.
            if(viewType == loadMoreViewMark)
            {
                vh = new ViewHolder(manager.inflateLoadMoreView(getActivity().getLayoutInflater()));
            } else
            {
                vh = new ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.news_common_item, parent, false));
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            // 加载下一页
            if(holder.getItemViewType()==loadMoreViewMark)
            {
                // This guard stops repeated requests when the footer is bound again while a page
                // is loading or after the last page; the status is set to loading before the
                // request starts.
                if(!manager.isNoMore()&&!manager.isLoading())
                {
                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    LoadNextPage();
                }
            }
            else if (position < bean.getList().size())
            {
                NewsListItemData item = bean.getList().get(position);
                holder.title.setText(item.title);
                // create_time must hold a numeric timestamp; any other text makes Long.parseLong
                // throw NumberFormatException.
                holder.date.setText(CommonUtil.DateStringFromNow(Long.parseLong(item.create_time)));

                holder.peoNum.setText(String.valueOf(item.comment_nums));

                Picasso.with(getActivity()).load(item.image).into(holder.img);

                // The bound position is kept in the holder and read later by the click listener.
                holder.setPosition(position);
                holder.setListener(NewsCommonListFragment.this);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Ordinary rows get their own position as view type, e.g. with 10 items positions 0 to
            // 9 are types 0 to 9 and position 10 becomes loadMoreViewMark.
            int type = position;
            int length = bean.getList().size();
            if(length == position)
            {
                type = loadMoreViewMark;
            }

            return type;
        }

        @Override
        public int getItemCount()
        {
            // One extra row for the footer; an empty list still has one row, whose binding starts
            // a page load.
            return bean.getList().size() + 1;
        }


        public class ViewHolder extends RecyclerView.ViewHolder
        {
            private int position = 0;

            private ImageView img;
            private TextView title;
            private TextView date;
            private TextView peoNum;

            public ViewHolder(View view)
            {
                super(view);

                img = (ImageView) view.findViewById(R.id.titleImg);
                title = (TextView) view.findViewById(R.id.newsTitle);
                date = (TextView) view.findViewById(R.id.postData);
                peoNum = (TextView) view.findViewById(R.id.commentNum);
            }

            public void setListener(final RecyclerViewOnItemClickListener mListener)
            {
                if (mListener != null)
                {
                    itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Reports the position stored at the latest bind.
                            mListener.onItemClick(itemView, position);
                        }
                    });
                }
            }

            public void setPosition(int position)
            {
                    this.position = position;
            }
        }
    }

    @Override
    public void onItemClick(View v, int position)
    {
        // The position indexes the same list the adapter shows, because the adapter's bean is
        // dataSource.
        NewsListItemData item = ((NewsListBean)dataSource).getList().get(position);

        //发送新闻详细页逻辑代码
        Intent intent = new Intent(getActivity(), NewsContentActivity.class);
        // NewsContentActivity receives the article id and date under these keys.
        intent.putExtra("article_id", item.article_id);
        intent.putExtra("date",item.date);

        startActivity(intent);
    }

}
