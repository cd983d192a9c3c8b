/*
 * Shows a vertical list of news entries whose first row is a full-width headline image and whose
 * extra last row loads the next page. BindData builds the adapter over a NewsListBean shared with
 * the base class and asks for page 1. Binding the trailing row calls LoadNextPage while the
 * inherited pull-load manager is neither loading nor exhausted. Tapping the headline or an item
 * row goes through onItemClick, which opens the article view for the entry at that position.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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
import app.tortevel.cn.colgapp.ui.customui.SpacesItemDecoration;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.MIUIUtils;

import com.squareup.picasso.Picasso;

/**
 * Suppressed because of the two-argument constructor; a fragment recreated by the system comes
 * back through the no-argument constructor, without category and pid.
 */
@SuppressLint("ValidFragment")
public class NewsHeadLineListFragment extends BaseRecyclerViewFragment implements RecyclerViewOnItemClickListener{

    private LinearLayoutManager mLayoutManager;

    public NewsHeadLineListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in the inherited field, so a later call returns the same view
        // and its list instead of inflating a new one.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.news_common_list, container, false);
        }
        return fragmentView;
    }

    public NewsHeadLineListFragment(String category, String pid) {
        this.category = category;
        this.pid = pid;
    }

    @Override
    protected void BindData() {
        // Each call starts from an empty bean and a new adapter, then requests page 1 through the
        // inherited loader.
        dataSource = new NewsListBean();
        recyclerView = (RecyclerView)fragmentView.findViewById(R.id.news_common_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.addItemDecoration(new SpacesItemDecoration(7));
        adapter = new HeadlineNewsAdapter(dataSource);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        LoadPage(1);
    }

    @Override
    public void InitToolBarIcon() {
        super.InitToolBarIcon();
    }

    /**
     * Empties the shared list in place, so the adapter, which holds the same bean, sees the
     * cleared data.
     */
    @Override
    public void cleanDatasource() {
        ((NewsListBean)dataSource).getList().clear();
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is the adapter position stored in the ViewHolder at bind time and indexes the
        // bean's list directly, so the headline at 0 opens the first entry.
        NewsListItemData dat = ((NewsListBean)dataSource).getList().get(position);
        Intent showNewsDetail = new Intent(getActivity(), NewsContentActivity.class);
        showNewsDetail.putExtra("article_id", dat.article_id);
        showNewsDetail.putExtra("date", dat.date);
        // Started from the activity, so the result with request code 0 goes to the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(showNewsDetail, 0);
        // Must follow the start call to apply the slide animation to this transition.
        getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    /**
     * Rows are the bean's entries plus one trailing load-more row; getItemViewType decides how
     * each position is typed.
     */
    private class HeadlineNewsAdapter extends RecyclerView.Adapter<HeadlineNewsAdapter.ViewHolder>{

        private NewsListBean bean;

        @Override
        public HeadlineNewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            // The load-more row comes from the inherited pull-load manager, whose status drives
            // the bind logic below.
            if (viewType == loadMoreViewMark) {
                View view = manager.inflateLoadMoreView(getActivity().getLayoutInflater());
                vh = new ViewHolder(view);
            } else if (viewType == IsFirstView){
                // On MIUI the headline image gets an explicit pixel width equal to the display
                // width; elsewhere it matches the parent and keeps its aspect ratio through
                // adjustViewBounds.
                if (MIUIUtils.isMIUI()) {
                    ImageView view = new ImageView(NewsHeadLineListFragment.this.getActivity());
                    WindowManager wm = getActivity().getWindowManager();
                    int width = wm.getDefaultDisplay().getWidth();

                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setMaxWidth(width);
                    view.setLayoutParams(params);
                    vh = new ViewHolder(view);
                } else {
                    ImageView view = new ImageView(NewsHeadLineListFragment.this.getActivity());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setAdjustViewBounds(true);
                    view.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(params);
                    vh = new ViewHolder(view);
                }
            } else {
                // Ordinary item rows, which carry the title, date, comment-count and thumbnail
                // views the holder looks up.
                View v = NewsHeadLineListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.news_common_item, parent, false);
                vh = new ViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(HeadlineNewsAdapter.ViewHolder holder, int position) {
            int itemSize = bean.getList().size();
            if (holder.getItemViewType() == loadMoreViewMark) {
                // Status is set to loading before the request, so binding this row again while the
                // request runs does not start another page.
                if (!manager.isNoMore() && !manager.isLoading()) {
                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    LoadNextPage();
                }
            } else if (holder.getItemViewType() == IsFirstView && itemSize > 0) {
                ImageView view = ((ImageView)holder.itemView);
                NewsListItemData dat = bean.getList().get(position);
                Picasso.with(getActivity()).load(dat.image).transform(new NewsItemImageTransformationForMIUI(systemParam.getScreenWidth(), systemParam.getScreenHeight())).into(view);
                holder.setPosition(position);
                holder.setListener(NewsHeadLineListFragment.this);
            } else if (position < bean.getList().size()){
                NewsListItemData dat = bean.getList().get(position);
                holder.title.setText(dat.title);
                // create_time must be a decimal string of a long; Long.parseLong throws
                // NumberFormatException otherwise.
                holder.date.setText(CommonUtil.DateStringFromNow(Long.parseLong(dat.create_time)));
                holder.peoNum.setText(String.valueOf(dat.comment_nums));
                Picasso.with(getActivity()).load(dat.image).into(holder.img);
                // Stores the bound position so a tap reports this row to onItemClick.
                holder.setPosition(position);
                holder.setListener(NewsHeadLineListFragment.this);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // first item is the headline image, the extra last item is the load-more view
            int viewType = position;
            int len = bean.getList().size();
            if (position == 0) {
                if (len > 0)
                    viewType = IsFirstView;
            } else if (len == position) {
                viewType = loadMoreViewMark;
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            return bean.getList().size() + 1;
        }

        public HeadlineNewsAdapter(BaseListBean datas) {
            this.bean = (NewsListBean)datas;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Position of the last bind, read by the click listener; it stays 0 until setPosition
             * is called.
             */
            private int position = 0;
            private ImageView img;
            private TextView title;
            private TextView date;
            private TextView peoNum;


            public ViewHolder(View view) {
                super(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                // These lookups return null on the headline image view, hence the null checks
                // before setting the font.
                img = (ImageView) view.findViewById(R.id.titleImg);
                title = (TextView) view.findViewById(R.id.newsTitle);
                date = (TextView)view.findViewById(R.id.postData);
                peoNum = (TextView)view.findViewById(R.id.commentNum);
                Typeface font = Typeface.createFromAsset(NewsHeadLineListFragment.this.getActivity().getAssets(), "fonts/MicrosoftYaHeiGB.ttf");
                if (date != null)
                    date.setTypeface(font);
                if (title != null)
                    title.setTypeface(font);
                if (peoNum != null)
                    peoNum.setTypeface(font);
            }

            /**
             * Replaces the click listener set in the constructor; a null listener leaves the
             * previous one in place.
             */
            public void setListener(final RecyclerViewOnItemClickListener mListener) {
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
