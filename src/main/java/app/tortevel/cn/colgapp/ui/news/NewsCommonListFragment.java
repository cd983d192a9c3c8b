/*
 * Shows one category's news list as a vertical RecyclerView with an extra "load more" row after
 * the last article. The category id from the constructor and the data source's current page build
 * each request URL, and the first page is requested once the adapter is attached. When the
 * load-more row is bound and the manager is neither loading nor out of pages, the next page is
 * requested. Tapping an article opens NewsContentActivity with the article id and date as extras.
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
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.RecyclerViewOnItemClickListener;
import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;
import app.tortevel.cn.colgapp.util.HttpJumper;

import com.squareup.picasso.Picasso;

@SuppressLint("ValidFragment")
public class NewsCommonListFragment extends BaseRecyclerViewFragment	implements RecyclerViewOnItemClickListener {

	/**
	 * Keeps the category id that getRequestUrl puts into every page request.
	 */
	public NewsCommonListFragment(String categoryId)
	{
		this.category = categoryId;
	}
	private LinearLayoutManager mLayoutManager;
	public NewsCommonListFragment() {}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once and kept in fragmentView, so a returning fragment reuses its
		// adapter and data instead of reloading page 1.
		if(fragmentView == null)
		{
			fragmentView = inflater.inflate(R.layout.news_common_list, container, false);
			Init();
			BindData();
		}
		return fragmentView;
	}
	protected void BindData()
	{
		// The adapter holds this same NewsListBean instance, so whatever is in its list is what
		// the RecyclerView shows, and cleanDatasource clears the rows too.
		dataSource = new NewsListBean();
		recyclerView = (RecyclerView)fragmentView.findViewById(R.id.news_common_recycler_view);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setHasFixedSize(true);
		adapter = new CommonNewsAdapter(dataSource);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(mLayoutManager);
		// Page 1 is requested only after the adapter is attached, so it has a target for its rows.
		LoadPage(1);
	}

	@Override
	public void InitToolBarIcon() {
		super.InitToolBarIcon();
	}

	@Override
	public String getRequestUrl() {
		return  HttpJumper.GET_NEWS_LIST_PAGE_URL(category, dataSource.getCurrentPage());
	}

	@Override
	public void cleanDatasource() {
		((NewsListBean)dataSource).getList().clear();
	}

	@Override
	public void onItemClick(View v, int position)
	{
		// The position comes from ViewHolder.setPosition. Only article rows get a click listener,
		// so at bind time it indexed a real list entry.
		NewsListItemData itemData = ((NewsListBean)dataSource).getList().get(position);
		Intent intent = new Intent(getActivity(), NewsContentActivity.class);
		intent.putExtra("article_id", itemData.article_id);
		intent.putExtra("date", itemData.date);
		startActivity(intent);
	}

	//Adapter
	private class CommonNewsAdapter extends RecyclerView.Adapter<CommonNewsAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder{
			private ImageView img;
			private TextView title;
			private TextView date;
			private TextView peoNum;
			/**
			 * Holders are recycled, so each bind sets this again, and the click handler reads it
			 * when the click happens, not when it was created.
			 */
			private int position = 0;
			public ViewHolder(View view) {
				super(view);
				img = (ImageView)view.findViewById(R.id.titleImg);
				title = (TextView)view.findViewById(R.id.newsTitle);
				date = (TextView)view.findViewById(R.id.postData);
				peoNum = (TextView)view.findViewById(R.id.commentNum);
			}
			public void setListener(final RecyclerViewOnItemClickListener mListener)
			{
				if(mListener != null)
				{
					// setOnClickListener replaces any earlier listener, so binding the same holder
					// again does not stack handlers.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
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

		private NewsListBean bean;
		public CommonNewsAdapter(BaseListBean datas) {
			bean = (NewsListBean)datas;
		}
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ViewHolder vh;
			if(viewType == loadMoreViewMark)
			{
				vh = new ViewHolder(manager.inflateLoadMoreView(getActivity().getLayoutInflater()));
			}else {
				vh = new ViewHolder(getActivity().getLayoutInflater().
						inflate(R.layout.news_common_item, parent, false));
			}
			return vh;
		}
		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if(holder.getItemViewType() == loadMoreViewMark)
			{
				// The status is set to loading before LoadNextPage, so the footer being bound
				// again while a request is running does not start a second one. Nothing happens
				// once the manager reports no more pages.
				if(!manager.isNoMore() && !manager.isLoading())
				{
					manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
					LoadNextPage();
				}
			}else {
				// The footer is the only row at or past the list size and is handled above; this
				// check keeps the list access in range.
				if(position < bean.getList().size()) {
					NewsListItemData item = bean.getList().get(position);
					holder.title.setText(item.title);
					holder.date.setText(item.date);
					Picasso.with(getActivity()).load(item.image).into(holder.img);
					holder.setPosition(position);
					holder.setListener(NewsCommonListFragment.this);
				}
			}
		}

		@Override
		public int getItemViewType(int position) {
			// Article rows use their own position as the type. Only the position equal to the list
			// size becomes the footer: with 10 articles, positions 0 to 9 are articles and 10 is
			// the load-more row.
			int type = position;
			int length = bean.getList().size();
			if(length == position)
			{
				type = loadMoreViewMark;
			}
			return type;
		}
		@Override
		public int getItemCount() {
			// The extra row is the load-more footer, so an empty list still shows one row.
			return bean.getList().size()+1;
		}
	}

}
