/*
 * Shows one forum's thread list, fetched page by page with the forum id from the fragment
 * arguments, in a RecyclerView with pull-to-refresh and an endless "load more" row. refresh()
 * requests a page and builds a ThreadListBean on the first response, or appends to it on later
 * ones; the adapter then reads that bean together with the fold flags to map rows onto thread
 * data. When the forum has more than ThreadListBean.MAX_FOLD_COUNT top threads, the extra ones
 * collapse behind a fold row that fold() and unfold() toggle. Binding the last row calls
 * loadNextPage(), which feeds back into refresh() until maxPage is reached.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.ThreadListBean;
import app.tortevel.cn.colgapp.data.ThreadListData;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.RecyclerViewOnItemClickListener;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.customui.SuperSwipeRefreshLayout;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;

import java.util.HashMap;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

/**
 * Acts as its own pull-refresh listener and as the item click listener for thread rows; the fold
 * row gets the separate foldClick listener.
 */
public class ThreadListFragment extends ActivitySafeFragment implements SuperSwipeRefreshLayout.OnPullRefreshListener, RecyclerViewOnItemClickListener {
    ImprovedSwipeLayout swipeRefreshLayout;
    View loadingScreen;
    RecyclerView recyclerView;
    /**
     * The negative view-type marks keep these row kinds apart; the adapter returns them from
     * getItemViewType and switches on them when creating and binding holders.
     */
    static final int loadMoreThreadsMark = -1;
    /**
     * Static, so it is shared by every instance; it maps a thread's typeid to its tag text and is
     * filled from the first page of a forum.
     */
    public static HashMap<String, String> threadTypeMap;
    static final int foldItemMark = -2;
    static final int normalThreadMark = -4;
    static final int topThreadMark = -3;
    ThreadListAdapter adapter;
    /**
     * The page most recently requested; a failed load-more moves it back one page so the next bind
     * of the load-more row asks for the same page again.
     */
    int currentCachePage;
    String fid;
    ImageView dropdownArrow;
    int foldItemIndex;
    /**
     * The fold row's click toggles between the collapsed and expanded top-thread states.
     */
    RecyclerViewOnItemClickListener foldClick = new RecyclerViewOnItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            if (isFolded) {
                unfold();
            } else {
                fold();
            }
        }
    };
    /**
     * Starts folded, so only MAX_FOLD_COUNT top threads are shown until the fold row is tapped.
     */
    boolean isFolded = true;
    /**
     * Set only after the first page reports more top threads than MAX_FOLD_COUNT; while false,
     * every fold adjustment in the adapter is skipped.
     */
    boolean canFold = false;
    ThreadListBean threadListBean;
    TextView tv;
    int currentThreadSize;
    /**
     * Passed to ColgNetwork as the request timeout.
     */
    int timeout = 8500;
    static final int moreThreadIncSize = 5;
    /**
     * Page count worked out from the forum's total thread count; loadNextPage stops at this value.
     */
    int maxPage;
    FloatingActionButton fab;
    /**
     * The top edge and adapter position of the first visible child, recorded when the scroll state
     * changes, so scrollToLastPosition can restore the list.
     */
    int lastOffset;
    int lastPosition;



    public static ThreadListFragment newInstances(String fid) {
        ThreadListFragment fragment = new ThreadListFragment();
        // Clears the shared tag map so tags from a previously shown forum are not used before the
        // new forum's first page arrives.
        threadTypeMap = null;
        Bundle bundle = new Bundle();
        bundle.putString("fid", fid);
        fragment.setArguments(bundle);
        return fragment;
    }

    PullLoadMoreManager manager;




    static final String fidMark="fid";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle
            savedInstanceState) {

        // The real content stays hidden, and a loading screen is added to the container, until the
        // first page has been bound.
        basicLayout = inflater.inflate(R.layout.thread_list_fragment, container, false);
        basicLayout.setVisibility(View.GONE);
        loadingScreen = inflater.inflate(R.layout.loading_screen, container, false);
        container.addView(loadingScreen);
        fab = (FloatingActionButton) basicLayout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spins the button through one full turn and starts a full reload from page 1.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 360);
                valueAnimator.start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        fab.setRotation(value);
                    }
                });
                onRefresh();
            }
        });
        return basicLayout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentThreadSize = 5;
        manager = new PullLoadMoreManager();
        if (getArguments() != null) {
            fid = getArguments().getString("fid");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);
        swipeRefreshLayout = (ImprovedSwipeLayout) basicLayout.findViewById(R.id.swipe_container);
        ((SuperSwipeRefreshLayout) swipeRefreshLayout).setOnPullRefreshListener(this);
        // Dims the button to half opacity while the user touches or drags the list and restores it
        // on release; returning false lets the list and swipe layout still handle the touch.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        fab.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        fab.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        fab.setAlpha(1f);
                        break;
                }
                return false;
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager
                .VERTICAL, false));
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color
                .holo_red_light, android.R.color.holo_orange_light, android.R.color
                .holo_green_light);
        swipeRefreshLayout.setOnTouchListener(onTouchListener);
        recyclerView.setOnTouchListener(onTouchListener);
        //刷新
        refresh(1);

    }

    @Override
    public void onResume() {
        super.onResume();
        swipeRefreshLayout = (ImprovedSwipeLayout) basicLayout.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);
        // Wraps the adapter in an alpha fade-in animator and forwards getItemViewType, so the
        // wrapper reports the custom view types rather than its own.
        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(adapter, 0.1f) {
            ThreadListAdapter wrapped = adapter;
            @Override
            public int getItemViewType(int position) {
                return wrapped.getItemViewType(position);
            }
        };
        alphaInAnimationAdapter.setDuration(300);
        recyclerView.setAdapter(alphaInAnimationAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                View v = null;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                v=lm.getChildAt(0);
                if (v == null) return;
                // Only the first attached child is sampled, so the saved position is the top
                // visible row and its pixel offset.
                lastOffset = v.getTop();
                lastPosition = lm.getPosition(v);
            }
        });
    }

    @Override
    public void onItemClick(View v, int position) {
        // position is the data index stored in the holder, not the adapter row, so it indexes the
        // thread list directly. The forum name is sent as the title.
        Intent intent = new Intent(getActivity(), ViewThreadActivity.class);
        intent.putExtra("tid", threadListBean.getThreadListDatas().get(position).tid);
        intent.putExtra("title", threadListBean.getForumData().name);
        intent.putExtra("message", threadListBean.getThreadListDatas().get(position).message);
        intent.putExtra("subject", threadListBean.getThreadListDatas().get(position).subject);
        // A negative request code means no result is returned to the activity.
        getActivity().startActivityForResult(intent, -1);
    }
    public void scrollToLastPosition(){
        if(recyclerView!=null){
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(lastPosition,lastOffset);
        }
    }

    /**
     * The row layout is: top threads (folded or not), then an optional fold row, then normal
     * threads, then a single load-more row at the end.
     */
    class ThreadListAdapter extends RecyclerView.Adapter<ThreadViewHolder> {
        /**
         * Recomputed on every getItemViewType call from the current data size and fold state.
         */
        int loadMorePosition;

        @Override
        public ThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            ThreadViewHolder vh;
            // Only the fold row gets foldClick; it also stores the arrow view that fold() and
            // unfold() rotate.
            if (viewType == foldItemMark) {
                v = mActivity.getLayoutInflater().inflate(R.layout.thread_list_drop_down_item, parent, false);
                dropdownArrow = (ImageView) v.findViewById(R.id.dropdown_arrow);
                vh = new ThreadViewHolder(v);
                vh.setOnItemClickListener(foldClick);
            } else {
                if (viewType == loadMoreThreadsMark) {
                    v = manager.inflateLoadMoreView(getActivity().getLayoutInflater());
                } else if (viewType == topThreadMark) {
                    v = getActivity().getLayoutInflater().inflate(R.layout.top_thread_view, parent, false);
                } else {
                    v = getActivity().getLayoutInflater().inflate(R.layout.thread_list_item_view, parent, false);
                }
                vh = new ThreadViewHolder(v);
                // The fragment handles clicks on thread rows and the load-more row.
                vh.setOnItemClickListener(ThreadListFragment.this);
            }
            return vh;
        }


        @Override
        public int getItemViewType(int position) {
            int topThreadIndex = threadListBean.getTopThreadCount();
            loadMorePosition = threadListBean.getThreadListDatas().size();
            // Fold handling applies only when folding is enabled and there are at least
            // MAX_FOLD_COUNT top threads.
            if (canFold && topThreadIndex >= ThreadListBean.MAX_FOLD_COUNT) {
                if (isFolded) {
                    // Folded: the hidden top threads are removed and the fold row is added.
                    // Example with 20 items, 5 top threads and MAX_FOLD_COUNT 3: 20 - 2 + 1 = 19,
                    // the last row of 20.
                    loadMorePosition = loadMorePosition - (threadListBean.getTopThreadCount() - ThreadListBean.MAX_FOLD_COUNT) + 1;
                    if (position == ThreadListBean.MAX_FOLD_COUNT) {
                        return foldItemMark;
                    }
                } else {
                    // Unfolded: the fold row sits right after all the top threads, which pushes
                    // the load-more row one further down.
                    loadMorePosition++;
                    if (position == topThreadIndex) {
                        return foldItemMark;
                    }
                }
            }
            int type;
            // Any other row is a thread, typed by whether its data entry is a top thread.
            if (position == loadMorePosition) {
                type = loadMoreThreadsMark;
            } else {
                int dataRealPosition = getDataRealPosition(position);
                ThreadListData data = threadListBean.getThreadListDatas().get(dataRealPosition);
                type = data.isTopThread() ? topThreadMark : normalThreadMark;
            }
            return type;

        }


        @Override
        public void onBindViewHolder(ThreadViewHolder holder, int position) {
            // Binding the load-more row is what triggers paging, so scrolling to the end fetches
            // the next page once per loading cycle.
            if (holder.getItemViewType() == loadMoreThreadsMark) {
                if (!manager.isLoading()) {
                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            } else if (holder.getItemViewType() != foldItemMark) {
                // The data index is stored on the holder so a later click reports it rather than
                // the adapter row.
                holder.position = getDataRealPosition(position);
                holder.setUpData(threadListBean.getThreadListDatas().get(holder.position));
            }
        }

        // Maps an adapter position to an index in the thread data, accounting for folded top threads and the fold item
        int getDataRealPosition(int position) {
            if (canFold) {
                if (isFolded) {
                    // Skips the hidden top threads and the fold row. With 5 top threads and
                    // MAX_FOLD_COUNT 3, row 4 maps to data index 4 + 1 = 5, the first normal
                    // thread.
                    if (position >= ThreadListBean.MAX_FOLD_COUNT) position += (threadListBean.getTopThreadCount() - ThreadListBean.MAX_FOLD_COUNT - 1);
                } else {
                    // Rows after the fold row shift back by one to skip it.
                    if (position > threadListBean.getTopThreadCount()) position--;
                }
            }
            return position;
        }

        @Override
        public int getItemCount() {
            int i;
            if (threadListBean != null) {
                // The extra 1 is the load-more row.
                i = threadListBean.getThreadListDatas().size() + 1;
                // Folded removes the hidden top threads and adds the fold row (21 - 5 + 3 + 1 = 20
                // in the example above); unfolded just adds the fold row.
                if (canFold) if (isFolded) i = i - threadListBean.getTopThreadCount() + ThreadListBean.MAX_FOLD_COUNT + 1; else i++;
            } else {
                i = 0;
            }
            return i;
        }


    }

    class ThreadViewHolder extends RecyclerView.ViewHolder {

        TextView subject;
        TextView date;
        TextView thread_summary;
        TextView reply_num;
        TextView author;
        RecyclerViewOnItemClickListener listener;
        /**
         * Holds a data index, set when the row is bound; the click listener reads it when the
         * click happens.
         */
        public int position;
        TextView tag;

        public void setOnItemClickListener(RecyclerViewOnItemClickListener listener) {
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener and position are read when the click happens, so the holder
                    // reports whatever it was last bound to.
                    ThreadViewHolder.this.listener.onItemClick(itemView, position);
                }
            });
        }

        public ThreadViewHolder(View itemView) {
            super(itemView);

        }

        public void setUpData(ThreadListData data) {

            subject = (TextView) itemView.findViewById(R.id.thread_title);
            thread_summary = (TextView) itemView.findViewById(R.id.thread_summary);
            reply_num = (TextView) itemView.findViewById(R.id.reply_num);
            author = (TextView) itemView.findViewById(R.id.author);
            date = (TextView) itemView.findViewById(R.id.date);
            subject.setText(data.subject);
            // Top-thread rows fill in only the subject.
            if (!data.isTopThread()) {
                author.setText(data.author);
                if (data.message != null) {
                    // Turns literal backslash-n sequences in the summary into <br>. The
                    // replacement is written back into the shared data object.
                    data.message = data.message.replace("\\r\\n", "<br>").replace("\\n", "<br>");
                    thread_summary.setText(data.message);
                } else {
                    thread_summary.setText("");
                }

                reply_num.setText(data.replies);
                date.setText(data.dateline);
                tag = (TextView) itemView.findViewById(R.id.tag);
                // Tags are shown in brackets only when a type map exists. Without one the tag view
                // is hidden.
                if (threadTypeMap != null) {
                    String tagString = threadTypeMap.get(data.typeid);
                    if (tagString != null)
                        tag.setText("[" + tagString + "]");
                } else {
                    tag.setVisibility(View.GONE);
                }
            }
        }


    }

    @Override
    public void onRefresh() {
        // Dropping both the data and the adapter sends the next response down the first-load path,
        // which rebuilds the adapter.
        threadListBean = null;
        recyclerView.removeAllViews();
        adapter = null;
        refresh(1);
    }

    @Override
    public void onPullDistance(int distance) {
        // The blue channel cycles with the pull distance; for example, 300 gives 45.
        int color = distance % 255;
        if (tv != null) tv.setBackgroundColor(Color.rgb(125, 125, color));
    }

    @Override
    public void onPullEnable(boolean enable) {
        // Switches the hint between "release to refresh" and "pull down to refresh", depending on
        // whether the pull has gone far enough.
        if (tv != null) tv.setText(enable ? "松开刷新" : "下拉刷新");
    }

    public void refreshPage() {
        // Reloads the current page with the load-more row set to its loading state.
        manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
        refresh(currentCachePage);
    }

    void refresh(int page) {
        currentCachePage = page;
        // Loading page 1 collapses the top threads first, so a fresh list always starts folded.
        if (currentCachePage == 1 && !isFolded) {
            fold();
        }
        String url = HttpJumper.GET_THREAD_LIST_PAGE_URL(fid, currentCachePage + "");
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                // The refresh spinner is stopped on the UI thread whether or not the request
                // succeeded.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                if (jsonObject != null) {
                    // Only the first response creates the bean, the tag map and the page count;
                    // later responses are appended on the UI thread below.
                    if (threadListBean == null) {
                        threadListBean = new ThreadListBean(jsonObject);
                        threadTypeMap = threadListBean.getTypeMap();
                        ToastUtil.showMessage(jsonObject, getActivity());
                        // For example, 47 threads with 20 per page gives 2.35, which rounds up to
                        // 3 pages.
                        double mMaxPage = Double.parseDouble(threadListBean.getForumData()
                                .threads)/ HttpJumper.basicThreadsShownNum;
                        maxPage = (int) Math.ceil(mMaxPage);
                        if (threadListBean.getTopThreadCount() > ThreadListBean.MAX_FOLD_COUNT) canFold = true;
                    }
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first load creates and wraps the adapter and replaces the
                                // loading screen with the content. Later loads append threads and
                                // mark load-more as complete.
                                if (adapter == null) {
                                    adapter = new ThreadListAdapter();
                                    AlphaInAnimationAdapter alphaInAnimationAdapter = new
                                            AlphaInAnimationAdapter(adapter, 0.1f) {
                                        ThreadListAdapter wrapped = adapter;
                                        @Override
                                        public int getItemViewType(int position) {
                                            return wrapped.getItemViewType(position);
                                        }
                                    };
                                    alphaInAnimationAdapter.setDuration(300);
                                    recyclerView.setAdapter(alphaInAnimationAdapter);
                                    recyclerView.setHasFixedSize(true);
                                    if (basicLayout.getVisibility() == View.GONE){
                                        basicLayout.setVisibility(View.VISIBLE);
                                        loadingScreen.setVisibility(View.GONE);
                                    }
                                } else {
                                    threadListBean.loadMoreThreads(jsonObject);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.complete);
                                }

                            }
                        });
                    }
                } else {
                    // On a failed request the user gets a network error toast ("网络出现问题").
                    ToastUtil.showMessage("网络出现问题", getActivity());
                    if (threadListBean != null) {
                        // Only when data already exists: the page number steps back and the status
                        // resets, so the load-more row can retry the same page.
                        currentCachePage--;
                        manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.complete);
                    }
                }
            }
        }, UserSettingManager.getCookie(getActivity()), timeout);
    }


    void loadNextPage() {
        currentCachePage++;
        //仅对最后一页进行判断
        if (currentCachePage > maxPage) {
            currentCachePage = maxPage;
            manager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        } else {
            refresh(currentCachePage);
        }

    }


    void fold() {
        isFolded = true;
        dropdownArrow.setRotation(0);
        if (threadListBean != null) {
            // The number of top threads hidden behind the fold row, which is also the difference
            // in item count between the two states.
            final int range = threadListBean.getTopThreadCount() - ThreadListBean.MAX_FOLD_COUNT;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the RecyclerView so the removal notice is handled on a later pass
                    // of its message queue; the adapter already reports the folded count.
                    recyclerView.getAdapter().notifyItemRangeRemoved(ThreadListBean.MAX_FOLD_COUNT, range);
                }
            });
        }
    }

    void unfold() {
        final int range = threadListBean.getTopThreadCount() - ThreadListBean.MAX_FOLD_COUNT;
        isFolded = false;
        dropdownArrow.setRotation(180);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Inserts the hidden top threads back at MAX_FOLD_COUNT; because isFolded is
                // already false, the adapter's counts match the insertion.
                recyclerView.getAdapter().notifyItemRangeInserted(ThreadListBean.MAX_FOLD_COUNT, range);
            }
        });
    }


}
