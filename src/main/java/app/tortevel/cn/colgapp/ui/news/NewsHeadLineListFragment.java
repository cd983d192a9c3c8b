/*
 * Shows one news category as a vertical list whose first entry is drawn as a large stand-alone
 * picture, followed by ordinary title, date and image rows and a single load-more footer.
 * onCreateView builds the view once, and BindData attaches a NewsListBean to the adapter and
 * requests page 1 through the base class. Further pages are requested when the footer is bound.
 * The header, the rows and onItemClick all index the same dataSource list by position, so item 0
 * is both the header picture and the first article, and clicks open NewsContentActivity through
 * the hosting activity.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.MIUIUtils;
import app.tortevel.cn.colgapp.util.SystemParam;

import com.squareup.picasso.Picasso;

/**
 * 文章新闻列表Fragment
 */
@SuppressLint("ValidFragment")
public class NewsHeadLineListFragment extends BaseRecyclerViewFragment implements RecyclerViewOnItemClickListener {
    private LinearLayoutManager mLayoutManager;
    /**
     * Supplies the screen size for the MIUI header transformation; it is created before Init and
     * BindData, so it exists before the header binds.
     */
    private SystemParam systemParam;

    public NewsHeadLineListFragment() {
    }

    /**
     * 新闻分类构造方法
     */
    public NewsHeadLineListFragment(String category) {
        // Stored in the base class field and passed to HttpJumper by getRequestUrl for every page
        // request.
        this.category = category;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view and starts loading; later calls return the cached
        // view with its adapter and data intact.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.news_common_list, container, false);
            systemParam = new SystemParam(getActivity());
            Init();
            BindData();
        }
        return fragmentView;
    }

    protected void BindData() {
        // The adapter holds this same bean, so items the base class adds later reach it without a
        // new adapter.
        dataSource = new NewsListBean();
        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.news_common_recycler_view);        //初始化RecyclerView组件
        mLayoutManager = new LinearLayoutManager(getActivity());                                      //实例化一个布局管理器
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);                                  //设置布局管理器的摆放方向为垂直
        recyclerView.setHasFixedSize(true);
        adapter = new HeadlineNewsAdapter(dataSource);                                             //实例化一个新闻通栏适配器
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        // The first page is requested through the base class, and the current page of dataSource
        // then feeds getRequestUrl.
        LoadPage(1);                                                                                 //初始化加载视图显示第一页
    }

    @Override
    public void InitToolBarIcon() {
        super.InitToolBarIcon();
    }

    //    获取请求Url地址
    @Override
    public String getRequestUrl() {
        // The page number comes from dataSource, so the address follows the page the base class is
        // on.
        return HttpJumper.GET_NEWS_LIST_PAGE_URL(category, dataSource.getCurrentPage());
    }

    //    清空数据适配器
    @Override
    public void cleanDatasource() {
        ((NewsListBean) dataSource).getList().clear();
    }

    @Override
    public void onItemClick(View v, int position) {
        NewsListItemData itemData = ((NewsListBean) dataSource).getList().get(position);
        Intent intent = new Intent(getActivity(), NewsContentActivity.class);
        intent.putExtra("article_id", itemData.article_id);
        intent.putExtra("date", itemData.date);
        // Started from the activity, so any result is delivered to the hosting activity's
        // onActivityResult and not to this fragment's.
        this.getActivity().startActivityForResult(intent, 0);
    }

    //RecyclerView适配器
    private class HeadlineNewsAdapter extends RecyclerView.Adapter<HeadlineNewsAdapter.ViewHolder> {

        private NewsListBean bean;

        public HeadlineNewsAdapter(BaseListBean datas) {
            this.bean = (NewsListBean) datas;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            // There are three layouts: the pager's load-more view for the footer, a bare ImageView
            // for the header, and the article item layout for any other type, which for ordinary
            // rows is their index.
            if (viewType == loadMoreViewMark)                                                       //创建分页组件Item布局类型
                vh = new ViewHolder(manager.inflateLoadMoreView(getActivity().getLayoutInflater()));
            else if (viewType == IsFirstView) {    //创建头部大图Item布局类型
                // On MIUI the header is fixed to the display width, and elsewhere it matches the
                // parent. In both cases adjustViewBounds keeps the picture's aspect ratio, with
                // height capped at 800 dp converted to pixels.
                if (MIUIUtils.isMIUI()) {
                    ImageView img = new ImageView(getActivity());
                    WindowManager wm = getActivity().getWindowManager();
                    int width = wm.getDefaultDisplay().getWidth();
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    img.setAdjustViewBounds(true);
                    img.setMaxWidth(width);
                    img.setMaxHeight(CommonUtil.dip2px(getActivity(), 800));
                    img.setLayoutParams(params);
                    // The holder's findViewById lookups find nothing inside a bare ImageView with
                    // no id, so the header is bound through itemView instead of the img field.
                    vh = new ViewHolder(img);
                } else {
                    ImageView img = new ImageView(getActivity());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    img.setAdjustViewBounds(true);
                    img.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    img.setMaxHeight(CommonUtil.dip2px(getActivity(), 800));
                    img.setLayoutParams(params);
                    vh = new ViewHolder(img);
                }
            } else//创建正常Item条目布局类型
                vh = new ViewHolder(getActivity().getLayoutInflater().inflate(R.layout.news_common_item, parent, false));
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int itemSize = bean.getList().size();
            if (holder.getItemViewType() == loadMoreViewMark) {                                     //如果是分页组件则拉取下一页内容
                // The footer bind is the next-page trigger. Setting loading first lets the
                // isLoading check stop further footer binds from requesting again, and noMore
                // stops requests after the last page.
                if (!manager.isNoMore() && !manager.isLoading()) {
                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    LoadNextPage();
                }
            } else if (holder.getItemViewType() == IsFirstView && itemSize > 0) {                 //如果是头部指示器则填充Holder控件
                ImageView view = (ImageView) holder.itemView;
                NewsListItemData item = bean.getList().get(position);
                // 判断是否为MIUI系统，决定是否使用图片变换
                if (MIUIUtils.isMIUI()) {
                    // Only the header uses the screen-sized transformation; ordinary rows load
                    // their picture unchanged.
                    Picasso.with(getActivity()).load(item.image).transform(new NewsItemImageTransformationForMIUI(systemParam.getScreenWidth(), systemParam.getScreenHeight())).into(view);
                } else {
                    Picasso.with(getActivity()).load(item.image).into(view);
                }
                // Clicking the header opens item 0, the same article its picture came from.
                holder.setPosition(position);
                holder.setListener(NewsHeadLineListFragment.this);
            } else if (position < bean.getList().size()) {                                  //如果是正常条目，则填充对应控件
                NewsListItemData item = bean.getList().get(position);
                holder.title.setText(item.title);
                holder.date.setText(item.date);
                Picasso.with(getActivity()).load(item.image).into(holder.img);
                holder.setPosition(position);
                holder.setListener(NewsHeadLineListFragment.this);
            }
        }

        /**
         * 返回视图Item的类型标记
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            int length = bean.getList().size();
            type = position;
            // Position 0 is the header whenever the list has items; with 3 items, positions 0 to 3
            // return IsFirstView, 1, 2 and loadMoreViewMark. With an empty list, position 0
            // returns its own index, 0, without reaching the footer check.
            if (position == 0) {
                if (length > 0)
                    type = IsFirstView;
            } else if (length == position)
                type = loadMoreViewMark;
            return type;
        }

        @Override
        public int getItemCount() {
            // One extra slot after the last article holds the footer.
            return bean.getList().size() + 1;
        }


        /**
         * 自定义ViewHolder
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView img;
            private TextView title, date, peoNum;
            /**
             * List index set on each bind and read when the row is clicked.
             */
            private int position = 0;

            public ViewHolder(View view) {
                super(view);
                // An empty listener makes the row clickable from creation, and setListener
                // replaces it once the row is bound.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                img = (ImageView) view.findViewById(R.id.titleImg);
                title = (TextView) view.findViewById(R.id.newsTitle);
                date = (TextView) view.findViewById(R.id.postData);
                peoNum = (TextView) view.findViewById(R.id.commentNum);
            }

            /**
             * A new listener replaces the earlier one on every bind, while a null listener leaves
             * the current one in place.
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
    }
}
