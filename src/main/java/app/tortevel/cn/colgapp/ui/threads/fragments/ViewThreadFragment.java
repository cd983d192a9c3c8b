/*
 * Shows one forum thread as a scrolling list of posts that are fetched page by page and held in a
 * single ViewThreadBean. onViewCreated works out the first page from an optional post id and calls
 * loadPage, whose network callback either builds the bean and adapter (initPage) or merges the
 * page into the existing bean (morePageLoaded). Binding the footer row fetches the next page.
 * Pulling down either reloads page 1 or fetches the previous page behind a top loader row. Each
 * post holder shows the author, the quoted text, the HTML body with images from ImageHolder,
 * comments and videos. currentCachePage, maxPage, jumpToPage and onPullDownPageRefreshing are
 * shared by the loading and binding code, and lastPosition and lastOffset are saved per thread
 * when the user leaves.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.ViewThreadBean;
import app.tortevel.cn.colgapp.data.CommentData;
import app.tortevel.cn.colgapp.data.PostMsgData;
import app.tortevel.cn.colgapp.data.ThreadData;
import app.tortevel.cn.colgapp.data.UserGroupData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.data.VideoData;
import app.tortevel.cn.colgapp.effect.RoundedTransformation;
import app.tortevel.cn.colgapp.ui.IOnImageBrowse;
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.ImageViewer;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.VideoActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.base.ActivitySafeFragment;
import app.tortevel.cn.colgapp.ui.customui.ClickableURLSpan;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.ColgRealmParser;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.recyclerview.animators.adapters.ScaleInAnimationAdapter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ViewThreadFragment extends ActivitySafeFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set on the way out in onBackPressed and reported by each holder's isThreadCanceled, so image
     * work started through ImageHolder can see that the thread is being left.
     */
    boolean threadCanceled = false;

    /**
     * Negative view-type marks for the bottom loader row and the top loader row; ordinary rows use
     * their own non-negative position as their type, so these two can never clash with a post row.
     */
    static final int loadMoreViewMark = -1;
    static final int onTopViewMark = -2;
    /**
     * Argument keys for the thread id and the post id; newInstance writes them and onCreate reads
     * them back.
     */
    static final String tidMark = "tid";
    static final String  postNumMark = "pid";

    /**
     * Accumulates every page loaded so far; the adapter, title view and page counters all read
     * from it, and onRefresh sets it to null before a full reload from page 1.
     */
    ViewThreadBean viewThreadBean;
    Point screenSize;
    int maxPage,maxPostNum;
    /**
     * Page most recently requested; loadNextPage and loadPreviousPage step it by one, and it is
     * passed to the activity's page indicator after each load.
     */
    int currentCachePage;
    String postId;
    String tid;
    private View titleLayout;
    /**
     * Static, so every fragment instance shares one user-group table; newInstance creates it and
     * sends its request only the first time it is still null.
     */
    static UserGroupData userGroupData;
    /**
     * Cleared after the first successful load that has no explicit target position, so the saved
     * scroll position is restored only once.
     */
    boolean firstLoad = true;
    PostViewAdapter adapter;
    /**
     * True while the top loader row occupies adapter position 0, which shifts every post row down
     * by one in onBindViewHolder and getItemCount.
     */
    boolean onPullDownPageRefreshing;
    boolean notFirstPage;
    /**
     * While true, morePageLoaded hides the progress bar and scrolls to the start of the page that
     * has just arrived; it is cleared after that scroll.
     */
    boolean jumptoPreviousPage;
    PullLoadMoreManager pullDownManager,pullUpManager;
    RecyclerView recyclerView;
    ImprovedSwipeLayout swipeRefreshLayout;
    /**
     * First visible adapter position and its top offset, updated on each scroll state change and
     * stored per thread in onBackPressed.
     */
    int lastPosition;
    int lastOffset;
    ImageViewer imageViewer;
    ImageHolder imageHolder;
    ViewThreadActivity parentActivity;
    ScrollViewOffsetListener scrollViewOffsetListener;
    ArrayList<String> viewHistory;
    LinearLayout progressBar;
    View loadingScreen;
    boolean jumpToPage;
    int fontSize;
    /**
     * Passed as the timeout argument to every request made in loadPage.
     */
    int timeout = 8000;

    /**
     * Creates the two loader managers and the image holder, then reads the thread id and post id
     * from the arguments; the screen size is only measured when arguments are present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pullUpManager = new PullLoadMoreManager();
        pullDownManager = new PullLoadMoreManager();
        imageHolder = new ImageHolder(mActivity);
        if (getArguments() != null) {
            tid = getArguments().getString(tidMark);
            postId = getArguments().getString(postNumMark);
            screenSize = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
        checkFontSize();
    }

    /**
     * Scales the user's chosen size by 2.6 and truncates it; for example a stored size of 6 gives
     * 15.6, which becomes 15. Both the quote view and the message view use this value.
     */
    void checkFontSize(){
        fontSize = (int) (2.6*UserInfoData.getCurrentSize(mActivity));
    }

    /**
     * 使用tid和pid初始化该fragment
     * @param tid   tid
     * @param postNum   pid
     * @return  该fragment
     */
    public static ViewThreadFragment newInstance(String tid, String postNum) {
        // The thread id and post id are only stored here and are read in onCreate. The shared
        // user-group request is started early so group names are likely to be available by the
        // time posts are bound.
        ViewThreadFragment fragment = new ViewThreadFragment();
        Bundle bundle = new Bundle();
        bundle.putString(tidMark, tid);
        bundle.putString(postNumMark,postNum);
        fragment.setArguments(bundle);
        if(userGroupData == null){
            userGroupData = new UserGroupData();
            userGroupData.sendReqToServer();
        }
        return fragment;
    }

    /**
     * The real layout stays hidden and a loading screen is added straight to the container; the
     * first successful load in loadPage swaps them. The image viewer is a child fragment looked up
     * from the inflated layout.
     */
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        basicLayout = inflater.inflate(R.layout.view_thread_fragment, container, false);
        basicLayout.setVisibility(View.GONE);
        loadingScreen = inflater.inflate(R.layout.loading_screen,null);
        container.addView(loadingScreen);
        basicLayout.setBackgroundColor(Color.WHITE);
        progressBar = (LinearLayout) basicLayout.findViewById(R.id.view_thread_progressbar);
        imageViewer = (ImageViewer)getChildFragmentManager().findFragmentById(R.id.img_viewer);
        return basicLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (ImprovedSwipeLayout) basicLayout.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) basicLayout.findViewById(R.id.recycler);

        // The swipe layout is given the list so it can judge when the list is at its top.
        swipeRefreshLayout.setRecyclerView(recyclerView);
        // Dropping a holder's drawable map when it is recycled keeps images from one post from
        // being reused for another.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                PostViewHolder v = (PostViewHolder)holder;
                v.clearDrawableCache();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        LinearLayoutManager llm = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        notFirstPage = true;
        int page = 1,pos = 0;
        // A post id selects both a page and a row. For "23", page = ceil(2.3) = 3 and pos = 23
        // modulo HttpJumper.basicPostsShownNum. A remainder of 0 is replaced by that count so the
        // last post on a page does not map to 0, which loadPage treats as no target.
        if(postId != null){
            int postF = Integer.parseInt(postId);
            double dp =  postF/ 10.0;
            pos = postF % HttpJumper.basicPostsShownNum;
            if(pos == 0){
                pos = HttpJumper.basicPostsShownNum;
            }
            page = (int)Math.ceil(dp);
        }
        loadPage(page,pos);
    }

    /**
     * Records the first visible child's adapter position and its top edge relative to the list
     * padding each time the scroll state changes; these are the values that scrollToLastPosition
     * and onBackPressed use.
     */
    @Override
    public void onResume() {
        super.onResume();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                View topView = lm.getChildAt(0);
                lastOffset = topView.getTop() - recyclerView.getPaddingTop();
                lastPosition = lm.getPosition(topView);
            }
        });
    }

    /**
     * mActivity is what the network callback checks to detect that the fragment has gone.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Nulls the activity and the image holder; getDrawable checks for the null holder so later
     * image requests from spans return nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        imageHolder.clearHolder();
        imageHolder = null;
    }

    /**
     * Restores the view to the stored position and pixel offset; it does nothing before
     * onViewCreated has created the list.
     */
    public void scrollToLastPosition(){
        if(recyclerView != null) {
            LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
            llm.scrollToPositionWithOffset(lastPosition, lastOffset);
        }
    }

    /**
     * Steps to the following page unless the thread has one page or the step passes maxPage. In
     * that case it steps back and marks the footer as having no more. For example, with maxPage 3
     * and currentCachePage 3 the counter goes to 4, is reset to 3, and no request is sent.
     */
    void loadNextPage(){
        currentCachePage++;
        if(maxPage == 1 || currentCachePage > maxPage) {
            currentCachePage = maxPage;
            pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        }
        else
            loadPage(currentCachePage);
    }

    /**
     * Steps back one page. Going below 1 resets the counter to 1 without a request; otherwise
     * jumpToPage makes morePageLoaded scroll to the start of the page that was fetched.
     */
    void loadPreviousPage(){
        currentCachePage--;
        System.out.println("current page "+currentCachePage);
        if(currentCachePage < 1) {
            currentCachePage = 1;
        }
        else {
            jumpToPage = true;
            loadPage(currentCachePage);
        }
    }

    /**
     * Recomputes the size and rebinds every row; before the first page has built the adapter there
     * is nothing to redraw.
     */
    public void notifyFontSizeChanged(){
        if(adapter != null) {
            checkFontSize();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** adapter for RecyclerView */
    class PostViewAdapter extends RecyclerView.Adapter<PostViewHolder>{

        /**
         * Keeps no state of its own; all data comes from the fragment's viewThreadBean and flags.
         */
        public PostViewAdapter(){
        }

        /**
         * The two negative marks get the views owned by the pull-up and pull-down managers; every
         * other type inflates a normal post row.
         */
        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if(viewType == loadMoreViewMark){
                view = pullUpManager.inflateLoadMoreView(mActivity.getLayoutInflater());
            }
            else if(viewType == onTopViewMark){
                view = pullDownManager.inflateLoadMoreView(mActivity.getLayoutInflater());
            }
            else {
                view = mActivity.getLayoutInflater().inflate(R.layout.view_thread_item, parent, false);
            }
            return new PostViewHolder(view);
        }

        /**
         * Binding the footer is what triggers paging: unless the manager already reports no more,
         * it is set to loading and loadNextPage is called. The top loader row only shows a loading
         * state when the current page is not 1.
         */
        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            if(holder.getItemViewType() == loadMoreViewMark){
                if(!pullUpManager.isNoMore()) {
                    pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            }
            else if(holder.getItemViewType() == onTopViewMark && currentCachePage != 1){
                pullDownManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
            }
            else
            try {
                // While the top loader sits at position 0, each post row is one position further
                // down, so the index is shifted back by one before the data lookup.
                if (onPullDownPageRefreshing) {
                    position --;
                }
                // Clamps the index to 0 through total minus 1 so an out-of-range row binds to the
                // first or last post instead of failing the lookup.
                int maxIndex = viewThreadBean.getThreadTotalSize()-1;
                if(position >= maxIndex){
                    position = maxIndex;
                }
                if(position < 0) {
                    position = 0;
                }
                // getPagePosition returns the page list that holds this overall index, and the
                // remainder selects the post inside it; for example, if the page size were 10,
                // index 23 would be item 3 of the third cached page.
                ArrayList<PostMsgData> msgList = viewThreadBean.getPagePosition(position);
                PostMsgData data = msgList.get(position % HttpJumper.basicPostsShownNum);
                holder.setupAuthorInfo(data);
                // The first element is the quoted text, or null when there is none; the second is
                // the reply body without the quote.
                String[] str = findQuoteStringAndSplit(data.message);
                String queText = data.message;
                TextView view =(TextView)holder.itemView.findViewById(R.id.quote_view);
                view.setTextSize(fontSize);
                // With a quote, the header line shows the trimmed quote and the quote button gets
                // only the reply part; without one, the header is hidden and the full message is
                // used.
                if(str != null && str[0] != null) {
                    view.setText("RE: \" "+ CommonUtil.trim(str[0]) +" \"");
                    view.setVisibility(View.VISIBLE);
                    queText = str[1];
                }
                else {
                    view.setVisibility(View.GONE);
                }
                holder.setQueteListener(queText, data);
                // Posts longer than 24000 characters get a fixed notice instead of being parsed as
                // HTML.
                if(isPostTooLong(data)){
                    holder.setupMessage(null);
                }
                else holder.setupMessage(str[1]);
                // Only the post flagged "1" in its first field shows the thread's video
                // thumbnails.
                if(data.first.equals("1")){
                    holder.setupVideoData();
                }
                // Comments are keyed by post id; posts with no entry leave the comment list as it
                // is in the layout.
                HashMap<String,ArrayList<CommentData>> map = viewThreadBean.getCommentDataHashMap();
                if( map != null){
                    ArrayList<CommentData> commentArrayList = map.get(data.pid);
                    if(commentArrayList != null){
                        holder.setupCommentData(commentArrayList);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Returns the position itself for ordinary rows. Position 0 becomes the top loader mark
         * while a previous page is loading, and the position just after the last post becomes the
         * bottom loader mark.
         */
        @Override
        public int getItemViewType(int position) {
            int type = position;
            if(position == 0 && onPullDownPageRefreshing)
                type = onTopViewMark;
            if(position == viewThreadBean.getThreadTotalSize()){
                type = loadMoreViewMark;
            }
            return type;
        }

        /**
         * Post count plus one footer row, or plus two while the top loader is shown; for example,
         * 30 cached posts give 31 rows, or 32 while pulling down. It returns 0 until the first
         * page is loaded.
         */
        @Override
        public int getItemCount() {
            if(viewThreadBean == null)
                return 0;
            return viewThreadBean.getThreadTotalSize()+(onPullDownPageRefreshing ? 2 : 1);
        }
    }

    /**
     * 判断帖子内容是否过长
     * @param data 条目
     * @return 内容超过24000字符时返回true
     */
    boolean isPostTooLong(PostMsgData data){
        return data.message.length() > 24000;
    }

    /**
     * Builds a fresh bean from the first page received and attaches a new adapter. The adapter is
     * wrapped in a scale-in animation wrapper whose view types are taken from the inner adapter so
     * onCreateViewHolder still receives the loader marks.
     */
    void initPage(int page,JsonObject jsonObject){
        viewThreadBean = new ViewThreadBean();
        viewThreadBean.loadThreadAtPage(page,jsonObject);
        adapter = new PostViewAdapter();
        ScaleInAnimationAdapter s = new ScaleInAnimationAdapter(adapter) {
            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }
        };
        s.setDuration(200);
        recyclerView.setAdapter(s);
        // Also fills the header with the thread's subject, reply count and tag, and links the
        // header's movement to list scrolling.
        recyclerView.setHasFixedSize(true);
        setupTitleView();
    }

    /**
     * Places adapter position HttpJumper.basicPostsShownNum at the very top of the list with no
     * offset.
     */
    void jumpToOffset(){
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(HttpJumper.basicPostsShownNum,0);
    }

    /**
     * Adds the page to the bean, creating the bean if onRefresh cleared it, then redraws every
     * row.
     */
    void morePageLoaded(int page,JsonObject jsonObject){
        if(viewThreadBean == null) {
            viewThreadBean = new ViewThreadBean();
            viewThreadBean.loadThreadAtPage(page,jsonObject);
        }else
            viewThreadBean.loadThreadAtPage(page,jsonObject);
        recyclerView.getAdapter().notifyDataSetChanged();
        if(jumpToPage){
            progressBar.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // getPageIndex gives the page's slot among the cached pages, so slot times page size
            // is the adapter position of its first post; slot 2 scrolls to twice
            // HttpJumper.basicPostsShownNum.
            int index = viewThreadBean.getPageIndex(page);
            layoutManager.scrollToPositionWithOffset(index*HttpJumper.basicPostsShownNum,0);
            jumpToPage = false;
        }
    }

    /**
     * Loads a page with no target row, so no scroll is done unless it is the first load, and puts
     * the footer back to idle.
     */
    void loadPage(final int page){
        loadPage(page,0);
        pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.idle);
    }
    /**
     * Fetches one page of the thread as JSON with the user's cookie and handles the reply in the
     * callback. position, when non-zero, is the adapter row to scroll to after a successful load.
     */
    void loadPage(final int page, final int position){
        currentCachePage = page;
        String url = HttpJumper.GET_VIEW_THREAD_LIST_URL(tid,""+page);
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                // The fragment has been detached, so only the refresh gesture and the progress bar
                // are reset.
                if(mActivity == null){
                    swipeRefreshLayout.setCanRefresh(true);
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                if(jsonObject == null){
                    swipeRefreshLayout.setCanRefresh(true);
                    progressBar.setVisibility(View.GONE);
                    setLoadingScreenText("有错误出现了，回去吧");
                    return;
                }
                // A "result" of "timeout" asks the user whether to retry. Retry re-requests the
                // same page and row. Declining turns the footer into an error row whose click
                // re-requests the same page and row.
                String errorCode = JsonUtil.getStringIfExists(jsonObject,"result");
                if(errorCode != null && errorCode.equals("timeout")){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            new AlertDialog.Builder(mActivity).setNegativeButton("否",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            pullUpManager.setStatusError(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    loadPage(page,position);
                                                }
                                            });
                                        }
                                    })
                                    .setPositiveButton("重试",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    loadPage(page,position);
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setTitle("连接超时，是否重试").show();
                        }
                    });
                }
                else {
                    // A "Message" object in the reply is shown as a toast, using its "messagestr"
                    // text or a fallback, and the activity is closed.
                    JsonObject msg = JsonUtil.getJsonObjectIfExists(jsonObject, "Message");
                    if(msg != null){
                        String msgVal = JsonUtil.getStringIfExists(msg,"messagestr");
                        if(msgVal == null) msgVal = "有错误出现";
                        ToastUtil.showMessage(msgVal,mActivity);
                        mActivity.finish();
                    }
                    else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first successful page builds the adapter; every later page
                                // is merged into the existing bean.
                                if (adapter == null)
                                    initPage(page, jsonObject);
                                else morePageLoaded(page, jsonObject);
                                if (basicLayout.getVisibility() == View.GONE) {
                                    basicLayout.setVisibility(View.VISIBLE);
                                    loadingScreen.setVisibility(View.GONE);
                                }
                                if (jsonObject.has("Message")) {
                                    setLoadingScreenText("囧");
                                    ToastUtil.showMessage(jsonObject, mActivity);
                                } else {
                                    // Reaching page 1 tells onRefresh that a pull-down should
                                    // reload the whole thread rather than fetch an earlier page.
                                    if (currentCachePage == 1) {
                                        pullDownManager.setReachTopMark(true);
                                    } else pullDownManager.setReachTopMark(false);
                                    // Page and post totals are re-read from the bean after each
                                    // load, and the top loader is removed by clearing its flag.
                                    maxPage = viewThreadBean.getMaxPage();
                                    maxPostNum = viewThreadBean.getMaxPostNum();
                                    onPullDownPageRefreshing = false;
                                    swipeRefreshLayout.setCanRefresh(true);
                                    ViewThreadActivity viewThreadActivity = (ViewThreadActivity) mActivity;
                                    if (viewThreadActivity != null) {
                                        viewThreadActivity.setPageNum(currentCachePage, maxPage);
                                    }
                                    // An explicit row from the post id takes priority; otherwise
                                    // the first load restores the position last saved for this
                                    // thread id.
                                    if (position != 0) {
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                        layoutManager.scrollToPositionWithOffset(position, 0);
                                    } else if (firstLoad) {
                                        firstLoad = false;
                                        lastPosition = UserSettingManager.getThreadKeeper().getCachePosition(tid);
                                        lastOffset = UserSettingManager.getThreadKeeper()
                                                .getCacheOffset(tid);
                                        scrollToLastPosition();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        },UserSettingManager.getCookie(mActivity),timeout);
    }

    /**
     * 用于显示头部主题帖的标题和基本信息 ，如标签、标题等等
     */
    void setupTitleView(){
        // Looks up the tag name by the thread's type id in the thread list's static map, when that
        // map and the type id exist, and shows it in brackets, or blank when not found.
        ThreadData threadData = viewThreadBean.getThreadData();
        titleLayout = basicLayout.findViewById(R.id.view_thread_title);
        String tagName = null;
        if(ThreadListFragment.threadTypeMap != null
                && threadData != null && threadData.typeid != null)
            tagName = ThreadListFragment.threadTypeMap.get(threadData.typeid);
        View repliesLayout = titleLayout.findViewById(R.id.replies_num_layout);
        TextView replies = (TextView)repliesLayout.findViewById(R.id.reply_num);
        replies.setText(threadData.replies);
        TextView titleView = (TextView)titleLayout.findViewById(R.id.titleTextView);
        titleView.setText(threadData.subject);
        TextView tagView = (TextView) titleLayout.findViewById(R.id.tag);
        if(tagName != null)
            tagView.setText("["+tagName+"]");
        else tagView.setText("");
        // The scroll listener is created inside the first layout pass so the header's height can
        // be read, and the null check adds it only once. Each later pass does nothing.
        titleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(scrollViewOffsetListener == null){
                    recyclerView.addOnScrollListener(scrollViewOffsetListener = new ScrollViewOffsetListener(titleLayout) {
                        @Override
                        public void onMoved(int distance) {
                            // Moving the header up by the clamped offset slides it off the top as
                            // the list scrolls down and brings it back as the list returns.
                            titleLayout.setTranslationY(-distance);
                        }
                    });
                }
            }
        });
    }


    /**
     * Hides the spinner and shows the text on the loading screen; it posts to the UI thread
     * because it is called from the network callback.
     */
    void setLoadingScreenText(final String text){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingScreen.findViewById(R.id.progressbar).setVisibility(View.GONE);
                TextView tv = (TextView) loadingScreen.findViewById(R.id.progress_text);
                tv.setText(text);
            }
        });
    }

    public void setParentActivity(ViewThreadActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Re-requests the current page and resets the footer to idle.
     */
    public void reloadCurrentPage(){
        loadPage(currentCachePage);
    }

    /**
     * 刷新当前页面
     */
    public void refreshPage(){
        // Hides the list behind the loading screen, then re-requests the current page and also the
        // following one through loadNextPage.
        basicLayout.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.VISIBLE);
        pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
        loadPage(currentCachePage);
        loadNextPage();
        ToastUtil.showMessage("正在刷新当前页",mActivity);
    }

    /**
     * At page 1 the whole thread is dropped and reloaded from page 1. Otherwise the gesture is
     * locked and the top loader row is shown while the previous page loads. The spinner is stopped
     * at once in both cases because progress is shown by the loading screen or the loader row.
     */
    @Override
    public void onRefresh() {
        if(pullDownManager.getReachTopMark()){
            basicLayout.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
            viewThreadBean = null;
            loadPage(1);
        }
        else {
            swipeRefreshLayout.setCanRefresh(false);
            onPullDownPageRefreshing = true;
            loadPreviousPage();
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns true when the back press closed the image viewer and re-enabled the reply bar.
     * Returns false when the fragment lets the activity handle it, after saving the scroll
     * position for this thread and flagging image work as canceled.
     */
    public boolean onBackPressed(){
        boolean result = true;
        if (imageViewer.isShowImg()) {
            imageViewer.hideImageViewer();
            parentActivity.setReplyBarEnable(true);
        } else {
            threadCanceled = true;
            UserSettingManager.getThreadKeeper().addCachePosition(tid, lastPosition, lastOffset);
            result = false;
        }
        return result;
    }

    /**
     * Fetches page 1 without the jump scroll, so with an existing adapter the page is merged into
     * the cache.
     */
    public void toTop(){
        jumpToPage = false;
        loadPage(1);
    }

    /**
     * Shows the progress bar and fetches the last known page, scrolling to its first post once it
     * arrives.
     */
    public void toEnd(){
        jumpToPage = true;
        progressBar.setVisibility(View.VISIBLE);
        loadPage(maxPage);
    }

    /**
     * Clamps the request to 1 through maxPage first; for example, with maxPage 5, page 0 becomes 1
     * and page 9 becomes 5. It then fetches with the jump scroll.
     */
    public void toPage(int page){
        if (page < 1) page = 1;
        if(page > maxPage){
            page = maxPage;
        }
        progressBar.setVisibility(View.VISIBLE);
        jumpToPage = true;
        loadPage(page);
    }


    /** 帖子条目使用的viewholder */
    class PostViewHolder extends RecyclerView.ViewHolder implements ImageHolder.ImageHolderListener,
            Html.ImageGetter,IOnImageBrowse{
        /**
         * The view fields are looked up again on each bind. htmlString keeps the last rendered
         * body so the spans can be rebuilt after an image finishes loading.
         */
        View layout;
        ImageView avatar;
        TextView nameView,
                dateText,
                memberLevelText,
                floorText,
                htmlView;
        String htmlString;
        HashMap<String,Drawable> drawableHashMap;

        public PostViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
        }

        /**
         * The quote button builds a short excerpt for the reply bar from the reply text, without
         * the header quote.
         */
        public void setQueteListener(final String queText,final PostMsgData data) {
            final View.OnClickListener quoteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String quote = queText;
                    // Removes self-closing tags such as image or line-break tags and keeps at most
                    // the first 20 characters; for example, a 35-character reply is cut to 20 and
                    // an 8-character one is kept whole.
                    Pattern pattern = Pattern.compile("(<(.*?)/>)");
                    Matcher matcher = pattern.matcher(quote);
                    while (matcher.find()){
                        quote = quote.replace(matcher.group(0), "");
                    }
                    int sLength = Math.min(quote.length(),20);
                    String str = data.author + " 发表于 " + data.dateline +" \n"+ quote.substring(0, sLength);
                    parentActivity.setQuoteText(data.author,str, data.pid);
                }
            };
            TextView btn = (TextView)layout.findViewById(R.id.comment_btn);
            btn.setOnClickListener(quoteClickListener);
            CommonUtil.buttonEffect(btn);
        }

        /** 清理当前引用图像 */
        public void clearDrawableCache(){
            // Bound to the list's recycler listener; a fresh map is created on the next
            // setupMessage.
            drawableHashMap = null;
        }

        /**
         * 设置存在的文本内容
         * @param msg 内容
         */
        public void setupMessage(String msg){
            // A null message shows the too-long notice instead of the body.
            htmlView = (TextView) layout.findViewById(R.id.webview);
            htmlView.setTextSize(fontSize);
            if (msg == null) {
                htmlView.setText("超长贴暂不能加载，请等待版本更新");
            }
            else {
                drawableHashMap = null;
                drawableHashMap = new HashMap<>();
                // Replaces the two-character escape text for CR LF and LF with line-break tags. CR
                // LF is handled first so its LF half is not turned into a tag on its own, which
                // would leave a stray CR.
                htmlString = msg.replace("\\r\\n", "<br>").replace("\\n", "<br>");
                // Passing the holder as the image getter routes each image tag through getDrawable
                // and so through ImageHolder.
                Spanned spannedString = Html.fromHtml(htmlString, this, null);
                htmlView.setText(spannedString);
                CommonUtil.setupClickableSpan(spannedString,htmlView,onUrlClickListener,this);
            }
        }

        /**
         * 设置该条目下的评论列表
         * @param list  评论的数据
         */
        public void setupCommentData(ArrayList<CommentData> list){
            // Clears old rows before adding one row per comment, so rebinding never duplicates
            // them; an empty list leaves a visible but empty block.
            LinearLayout listView = (LinearLayout) layout.findViewById(R.id.comment_list);
            listView.setVisibility(View.VISIBLE);
            listView.removeAllViews();
            for(int i = 0 ; i < list.size() ; i ++) {
                CommentData commentData = list.get(i);
                View v = mActivity.getLayoutInflater().inflate(R.layout.view_thread_comment_item, listView, false);
                ImageView avatar = (ImageView) v.findViewById(R.id.comment_avatar);
                loadBitmapIntoImageView(avatar, commentData.avatar);
                TextView tv = (TextView) v.findViewById(R.id.comment_username);
                TextView content = (TextView) v.findViewById(R.id.comment_content);
                tv.setTextSize(fontSize);
                tv.setText(commentData.author);
                content.setTextSize(fontSize);
                content.setText(Html.fromHtml(commentData.comment));
                TextView tv1 = (TextView) v.findViewById(R.id.comment_post_time);
                tv1.setText(commentData.dateline);

                listView.addView(v);
                // Only the last comment row hides its divider line.
                if(list.size()-1 == i){
                    v.findViewById(R.id.comment_underline).setVisibility(View.GONE);
                }
                else v.findViewById(R.id.comment_underline).setVisibility(View.VISIBLE);
            }
        }

        /**
         * 当主题内含有视频时则设置
         */
        void setupVideoData(){
            // Adds one thumbnail per video of the thread, each opening VideoActivity with that
            // video's raw URL; without video data the block is left untouched.
            ArrayList<VideoData> videoDatas = viewThreadBean.getVideoDatas();
            if(videoDatas != null) {
                LinearLayout videoView = (LinearLayout) itemView.findViewById(R.id.video_img_view);
                videoView.removeAllViews();
                videoView.setVisibility(View.VISIBLE);
                for (final VideoData v : videoDatas) {
                    ImageView imgV = new ImageView(mActivity);
                    imgV.setImageResource(R.drawable.video_bg);
                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    layoutParam.setMargins(0, 10, 0, 0);
                    imgV.setLayoutParams(layoutParam);
                    imgV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, VideoActivity.class);
                            intent.putExtra("url", v.raw_url);
                            startActivityForResult(intent, 0);
                        }
                    });
                    videoView.addView(imgV);
                }
            }
        }

        /**
         * 设置作者的基本信息
         * @param authorData    数据
         */
        @SuppressWarnings("deprecation")
        public void setupAuthorInfo(PostMsgData authorData){
            // The level text comes from the shared user-group table and is blank until that table
            // has arrived.
            View infoView = layout.findViewById(R.id.info);
            floorText = (TextView)layout.findViewById(R.id.floor);
            nameView = (TextView) infoView.findViewById(R.id.authorName);
            memberLevelText = (TextView) infoView.findViewById(R.id.member_level);
            dateText = (TextView) infoView.findViewById(R.id.post_date);
            avatar = (ImageView) layout.findViewById(R.id.avatar);
            nameView.setText(authorData.author);
            String lv = userGroupData.getUserGroupMap() == null ? null : userGroupData.getUserGroupMap().get(authorData.groupid);
            // Group names longer than 10 characters are cut to 10 and followed by "..", so a
            // 14-character name shows its first 10.
            if(lv != null && lv.length() > 10)
                lv = lv.substring(0, 10)+"..";
            memberLevelText.setText(lv);
            dateText.setText(authorData.dateline);
            floorText.setText(authorData.number+"楼");
            loadBitmapIntoImageView(avatar,authorData.authoravatar);
        }
        @SuppressWarnings("deprecation")
        void loadBitmapIntoImageView(ImageView avatar,String url){
            if(url.contains("noavatar")){
               Picasso.with(mActivity).load(R.drawable.no_avatar).transform(new RoundedTransformation(5,2)).into(avatar);
            }
            else Picasso.with(mActivity).load(url).transform(new RoundedTransformation(5,2)).into(avatar);
        }

        /**
         * Disables the reply bar while an image is opened. An image already loaded is shown at
         * once; otherwise a load is started and the spans are rebuilt.
         */
        @Override
        public void onImageBrowse(Drawable drawable, final String source) {
            parentActivity.setReplyBarEnable(false);
            if (imageHolder.hasDrawableFromLoadedQueue(drawable)){
                imageViewer.showImage(source, drawable);
            }
            else {
                imageHolder.loadDrawable(source);
                CommonUtil.setupClickableSpan(Html.fromHtml(htmlString,this,null),htmlView,onUrlClickListener,this);
            }
        }

        /**
         * Matches by substring, so any address containing ".jpg" or ".jpeg" anywhere counts.
         */
        boolean isJpg(String url) {
            return url.contains(".jpg") || url.contains(".jpeg");
        }

        /**
         * When ImageHolder finishes a load, the open viewer gets the image. The body is then
         * parsed again so getDrawable can return the new drawable in place.
         */
        @Override
        public void onAsyncTaskComplete(String url, Drawable drawable) {
            if (imageViewer.isShowImg()){
                imageViewer.onImgLoaded(url, drawable);
            }
            CommonUtil.setupClickableSpan(Html.fromHtml(htmlString,this,null),htmlView,onUrlClickListener,this);
        }

        @Override
        public void onProgress(int progress) {
        }

        /**
         * Lets ImageHolder's work read the fragment's canceled flag.
         */
        @Override
        public boolean isThreadCanceled() {
            return threadCanceled;
        }

        @Override
        public Bitmap onBitmapLoaded(Bitmap bitmap) {
            return null;
        }

        /**
         * Returns null once onDetach has released the image holder; otherwise ImageHolder supplies
         * the drawable and reports back to this holder.
         */
        @Override
        public Drawable getDrawable(String source) {
            if (imageHolder == null)
            {
                return null;
            }
            return imageHolder.getDrawable(source, this);
        }

        /**
         * Links that parse to a thread id open a new ViewThreadActivity for that thread. Any other
         * link not starting with "@" is opened in an external app, with a toast if none can handle
         * it, and "@" links are ignored.
         */
        ClickableURLSpan.onUrlClickListener onUrlClickListener = new ClickableURLSpan.onUrlClickListener() {
            @Override
            public void onUrlClick(final String url) {
                String tid = ColgRealmParser.parseTid(url);
                if(tid == null) {
                    if (!url.startsWith("@")) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                try {
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtil.showMessage("没有可以打开此链接的应用", mActivity);
                                }
                            }
                        });
                    }
                }
                else {
                    Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                    intent.putExtra("jump_tid", tid);
                    // The request code is loadMoreViewMark, which is -1, and Android returns no
                    // result to the caller for a negative request code.
                    mActivity.startActivityForResult(intent, loadMoreViewMark);
                }
            }
        };
    }

    /**
     * Converts list scrolling into an offset held between 0 and the header's height, which was
     * measured when the listener was built; subclasses decide how to move the view with it.
     */
    abstract class ScrollViewOffsetListener extends RecyclerView.OnScrollListener {

        private View v;
        private int viewHeight;
        private int scrollOffset = 0;

        public ScrollViewOffsetListener(View targetView){
            this.v = targetView;
            viewHeight = targetView.getHeight();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Downward movement is added only while below the height and upward movement only
            // while above 0, and the clip then fixes overshoot. For example, with a height of 120
            // and an offset of 100, dy 50 gives 150, which is clipped to 120. A following dy of
            // -30 gives 90.
            if((scrollOffset < viewHeight && dy > 0)||(scrollOffset > 0 && dy < 0)) {
                scrollOffset += dy;
            }
            clipViewOffset();
            onMoved(scrollOffset);
        }

        public abstract void onMoved(int distance);

        /**
         * Puts the tracked offset back to 0; the view only moves again when the next scroll event
         * reaches onMoved.
         */
        public void reset(){
            scrollOffset = 0;
        }

        private void clipViewOffset(){
            if(scrollOffset > viewHeight){
                scrollOffset = viewHeight;
            }
            else if(scrollOffset < 0){
                scrollOffset = 0;
            }
        }
    }

    /**
     * Splits a message into the quoted header text and the rest. Only messages starting with the
     * reply_wrap div have a quote, and for those the first div's text becomes element 0. After
     * that div is removed, the remaining document text becomes element 1 as plain text without
     * markup. Other messages keep element 0 null and pass through unchanged as element 1, and a
     * null message gives null.
     */
    public String[] findQuoteStringAndSplit(String str){
        if(str == null) return null;
        String[] strs = new String[2];
        if(str.startsWith("<div class=\"reply_wrap\">")){
            Document document = Jsoup.parse(str);
            Element masthead = document.select("div").first();
            strs[0] = masthead.text();
            masthead.remove();
            strs[1] = document.text();
        }
        else strs[1] = str;
        return strs;
    }
}
