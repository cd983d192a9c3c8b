/*
 * Shows one forum thread as a scrolling list of posts, loading the thread page by page from the
 * server and rendering each post's author, quoted reply, HTML body with inline images, and
 * comments. Each page request goes through loadPage, whose callback builds or extends a
 * ViewThreadBean on the UI thread; the adapter then reads posts out of that bean by list position.
 * Binding the footer row requests the next page, while a pull-down either reloads from page 1 or
 * fetches the previous page. Inline images come from a per-holder map, then a disk cache, then a
 * background download that re-renders the post when it finishes. A header with the thread title
 * slides up as the list scrolls.
 */
package app.tortevel.cn.colgapp.ui.threads.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.ViewThreadBean;
import app.tortevel.cn.colgapp.data.CommentData;
import app.tortevel.cn.colgapp.data.PostMsgData;
import app.tortevel.cn.colgapp.data.ThreadData;
import app.tortevel.cn.colgapp.data.UserGroupData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.effect.RoundedTransformation;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.customui.ClickableImageSpan;
import app.tortevel.cn.colgapp.ui.customui.ClickableURLSpan;
import app.tortevel.cn.colgapp.ui.customui.ColgAppJumpLinkMovementMethod;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.ColgRealmParser;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.DiskLruManager;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToMD5StringUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own pull-to-refresh listener. currentCachePage, maxPage and
 * onPullDownPageRefreshing are shared state read by the adapter and the paging methods, so they
 * must stay consistent with what the bean holds.
 */
public class ViewThreadBackup extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    final static String postNumMark = "pid";
    final static String tidMark = "tid";

    ImprovedSwipeLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    PostViewAdapter adapter;
    ViewThreadActivity parentActivity;

    PullLoadMoreManager pullUpManager, pullDownManager;

    /**
     * postId is the post number from the arguments. It is parsed as an int in onViewCreated to
     * pick the starting page and the in-page offset.
     */
    String tid, postId;
    int maxPostNum, maxPage, currentCachePage;
    boolean notFirstPage;
    boolean needJumpOffset, onPullDownPageRefreshing;

    /**
     * Set by canelAllTreahds and checked by every image download task before it starts fetching.
     */
    boolean threadCanceled = false;

    RelativeLayout postList;
    int fontSize;
    DiskLruManager diskLruManager;
    Point screenSize;
    private Activity mActivity;
    ViewThreadBean viewThreadBean;

    //load more view types, to distinguish with items
    final static int loadMoreViewMark = -1;
    /**
     * Marks the extra top row that exists only while a previous-page pull is running. It is
     * negative, so it cannot equal a position-valued type.
     */
    final static int onTopViewMark = -2;

    ScrollViewOffsetListener scrollViewOffsetListener;

    View loadingScreen;

    /**
     * Packs tid and post number into the arguments bundle. On first use it also creates the static
     * user-group data and asks the server for it, so group names may still be missing when the
     * first posts bind.
     */
    public static ViewThreadFragment newInstance(String tid, String postNum) {
        ViewThreadFragment fragment = new ViewThreadFragment();
        Bundle bundle = new Bundle();
        bundle.putString(tidMark, tid);
        bundle.putString(postNumMark, postNum);
        fragment.setArguments(bundle);

        if (userGroupData == null) {
            userGroupData = new UserGroupData();
            userGroupData.sendReqToServer();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after onAttach, so mActivity is already set when it is used here.
        super.onCreate(savedInstanceState);
        pullUpManager = new PullLoadMoreManager();
        pullDownManager = new PullLoadMoreManager();
        if (getArguments() != null) {
            tid = getArguments().getString(tidMark);
            postId = getArguments().getString(postNumMark);

            // The screen size is filled only when arguments exist, and createDrawableFromBitmap
            // depends on it to size images.
            screenSize = new Point();
            mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
        diskLruManager = DiskLruManager.newInstance(mActivity);
        checkFontSize();
    }

    void checkFontSize() {
        // The stored size is twice the value returned by UserInfoData; every post, quote and
        // comment text view uses this doubled value.
        fontSize = UserInfoData.getCurrentSize(mActivity) * 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The post list starts hidden. The loading screen is added straight into the container,
        // and loadPage swaps the two once the first data arrives.
        postList = (RelativeLayout) inflater.inflate(R.layout.pm_newpm_layout, null);
        postList.setVisibility(View.GONE);
        loadingScreen = inflater.inflate(R.layout.game_lobby, null);
        container.addView(loadingScreen);
        postList.setBackgroundColor(Color.WHITE);
        return postList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (ImprovedSwipeLayout) postList.findViewById(R.id.is_level_info);
        recyclerView = (RecyclerView) postList.findViewById(R.id.radio_button2);

        swipeRefreshLayout.setRecyclerView(recyclerView);

        // When a holder is recycled its drawable map is dropped, so getDrawable returns null for
        // it until setupMessage rebinds a post and creates a fresh map.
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
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        notFirstPage = true;

        // Splits the post number into a page and a position within that page. For example, with a
        // page size of 10, post 25 gives page 3 and position 5; without a post number, page 1 and
        // position 0 are used.
        int postF = 0;
        if (postId != null) {
            postF = Integer.parseInt(postId);
        }
        int pos = (postF) % HttpJumper.basicPostsShownNum;
        int page = (postF) / HttpJumper.basicPostsShownNum + 1;

        loadPage(page, pos);
    }

    /**
     * The views are looked up again and the adapter is re-attached. Before the first page arrives
     * the adapter is still null, so the list stays empty until initPage sets one.
     */
    @Override
    public void onResume() {
        super.onResume();
        swipeRefreshLayout = (ImprovedSwipeLayout) postList.findViewById(R.id.is_level_info);
        recyclerView = (RecyclerView) postList.findViewById(R.id.radio_button2);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Holds one row's views and also serves as the image getter for that row's HTML. Downloaded
     * images are cached in drawableHashMap, and htmlString is kept so the row can be parsed again
     * once an image arrives.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements Html.ImageGetter {
        TextView htmlView, nameView, floorText, memberLevelText, dateText;
        HashMap<String, Drawable> drawableHashMap;
        ImageView avatar;
        View layout;
        String htmlString;

        public PostViewHolder(View itemView) {
            super(itemView);
            layout = itemView;
        }

        public void setupQuote(String queText, PostMsgData data) {
            String quote = queText;

            // Builds a click listener with an empty body and attaches it, with the shared button
            // effect, to the row's quote button.
            Matcher matcher = Pattern.compile("\\<.*?\\/>").matcher("");
            while (matcher.find()) {
                quote = quote.replace(matcher.group(0), "");
            }

            View.OnClickListener quoteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };

            Button btn = (Button)layout.findViewById(R.id.tip4);
            btn.setOnClickListener(quoteClickListener);
            CommonUtil.buttonEffect(btn);
        }

        public void clearDrawableCache() {
            drawableHashMap = null;
        }

        /**
         * A null message means the post was judged too long, and a fixed notice is shown instead.
         */
        public void setupMessage(String msg) {
            htmlView = (TextView) layout.findViewById(R.id.row4);
            htmlView.setTextSize(fontSize);

            if (msg == null) {
                htmlView.setText("超长贴暂不能加载，请等待版本更新");
            } else {
                // A fresh map is needed because a recycled holder has its map set to null, and
                // getDrawable returns nothing while the map is null.
                drawableHashMap = null;
                drawableHashMap = new HashMap<>();
                // The Java literals here are backslash-escaped text, so this replaces the
                // two-character sequences \r\n and \n that appear literally in the message, not
                // real line breaks.
                String s = msg.replace("\\r\\n", "<br>").replace("\\n", "<br>");
                htmlString = s;
                // Parsing calls back into getDrawable for every img tag, so cached images are
                // placed right away and missing ones start downloading.
                Spanned spannedString = Html.fromHtml(s,
                        this, null);

                htmlString = s;
                htmlView.setText(Html.fromHtml(s,
                        this, null));
                // Rewraps the spans of the parsed text and sets the result as the view's final
                // text. This replaces the plain text set on the line above.
                testForClickableSpan(spannedString, htmlView);
            }
        }

        void testForClickableSpan(Spanned spannedString, TextView tv) {
            tv.setClickable(true);
            // The view currently holds text parsed from the same HTML, so this length matches the
            // end of spannedString.
            int end = tv.getText().length();
            URLSpan[] urls = spannedString.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(spannedString);
            // Each URLSpan is swapped for a ClickableURLSpan over the same range, so link clicks
            // go to onUrlClickListener instead of opening a browser.
            for (URLSpan url : urls) {
                ClickableURLSpan myURLSpan = new ClickableURLSpan(url.getURL(), tv);
                myURLSpan.setOnUrlClickListener(onUrlClickListener);
                style.removeSpan(url);
                style.setSpan(myURLSpan, spannedString.getSpanStart(url),
                        spannedString.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ImageSpan[] ims = spannedString.getSpans(0, end, ImageSpan.class);
            // Image spans are swapped the same way, keeping each span's drawable. Their click
            // handler only prints the span.
            for (ImageSpan url : ims) {
                ClickableImageSpan myURLSpan = new ClickableImageSpan(url.getDrawable());
                myURLSpan.setOnImageClickListener(new ClickableImageSpan.onImageClickListener() {
                    @Override
                    public void onImageClick(ClickableImageSpan clickableImageSpan) {
                        //not implemented now
                        System.out.println(clickableImageSpan);
                    }
                });
                style.removeSpan(url);
                style.setSpan(myURLSpan, spannedString.getSpanStart(url),
                        spannedString.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            // The custom movement method is what routes touches to the clickable spans.
            tv.setMovementMethod(new ColgAppJumpLinkMovementMethod());
            tv.setText(style);
        }

        /**
         * A thread link opens a new ViewThreadActivity for the parsed tid. Any other link shows a
         * toast, posted through runOnUiThread. A negative request code makes
         * startActivityForResult act like a plain start with no result.
         */
        ClickableURLSpan.onUrlClickListener onUrlClickListener = new ClickableURLSpan.onUrlClickListener() {
            @Override
            public void onUrlClick(String url) {
                String tid = ColgRealmParser.parseTid(url);
                if (tid == null) {
                    // not a thread link, cannot jump
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showMessage("无法跳转的页面，唉", mActivity);
                        }
                    });
                } else {
                    ////let's jump
                    Intent intent = new Intent(mActivity, ViewThreadActivity.class);
                    intent.putExtra("jump_tid", tid);
                    mActivity.startActivityForResult(intent, -1);
                }
            }
        };

        public void setupCommentData(ArrayList<CommentData> list) {
            // Clears the container first, because recycled holders still hold the comment rows of
            // the post they showed before.
            LinearLayout listView = (LinearLayout) layout.findViewById(R.id.email);

            listView.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                CommentData commentData = list.get(i);
                View v = mActivity.getLayoutInflater().inflate(R.layout.pm_list_layout,
                        listView, false);

                // comment data
                ImageView avatar = (ImageView) v.findViewById(R.id.userName);
                loadBitmapIntoImageView(avatar, commentData.avatar);

                TextView tv = (TextView) v.findViewById(R.id.row2);
                String html = "<font color='#37A1DD'>" + commentData.author
                        + " </font><font color='#000000'>" + commentData.comment + " </font>";
                tv.setTextSize(fontSize);
                tv.setText(Html.fromHtml(html));
                TextView tv1 = (TextView) v.findViewById(R.id.tip2);
                tv1.setText(commentData.dateline);

                listView.addView(v);

                // The divider is hidden only on the last row. For example, with three comments,
                // rows 0 and 1 show it and row 2 hides it.
                if (list.size() - 1 == i) {
                    v.findViewById(R.id.row3).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.row3).setVisibility(View.VISIBLE);
                }

            }
        }

        public void setupAuthorInfo(PostMsgData authorData) {
            View infoView = layout.findViewById(R.id.btn_end_guild);

            floorText = (TextView) layout.findViewById(R.id.row5);

            nameView = (TextView) infoView.findViewById(R.id.user_credit);
            memberLevelText = (TextView) infoView.findViewById(R.id.drawer_fav_btn);
            dateText = (TextView) infoView.findViewById(R.id.drawer_note_btn);
            avatar = (ImageView) layout.findViewById(R.id.drawer_layout);

            nameView.setText(authorData.author);
            // The group name comes from the static user-group map, which may not have loaded yet;
            // in that case the level text is set to null.
            memberLevelText.setText(userGroupData.getUserGroupMap() == null ? null : userGroupData.getUserGroupMap().get(authorData.groupid));
            dateText.setText(authorData.dateline);

            floorText.setText(authorData.number + "楼");

            loadBitmapIntoImageView(avatar, authorData.authoravatar);

        }

        void loadBitmapIntoImageView(final ImageView avatar, String url) {
            // Any avatar URL that contains "noavatar" is replaced by a bundled drawable. Both
            // paths apply the same rounded transform.
            if (url.contains("noavatar")) {
                Picasso.with(mActivity).load(R.drawable.is_ic_other)
                        .transform(new RoundedTransformation(10, 4)).into(avatar);
            } else {
                Picasso.with(mActivity).load(url)
                        .transform(new RoundedTransformation(10, 4)).into(avatar);
            }
        }

        @Override
        public Drawable getDrawable(final String source) {
            // A null map means the holder was recycled, so no image is supplied for this parse.
            if (drawableHashMap == null) return null;
            Drawable mDra = drawableHashMap.get(source);
            if (mDra == null) {
                // first time request
                Bitmap bmp = diskLruManager.getBitmapFromDiskLruCache(
                        ToMD5StringUtil.hashKeyForDisk(source), mActivity);
                if (bmp != null) {
                    mDra = createDrawableFromBitmap(bmp);
                    drawableHashMap.put(source, mDra);
                } else {
                    // The downloaded drawable is not returned to this call, which returns null.
                    // Instead, onPostExecute parses htmlString again, and that second parse finds
                    // the image in the map.
                    new AsyncTask<String, Void, Drawable>() {
                        String url;
                        boolean needReload = false;

                        @Override
                        protected Drawable doInBackground(String... params) {
                            String webAddr = params[0];

                            url = webAddr;

                            if (webAddr == null) {
                                return null;
                            } else {
                                try {
                                    // Downloads are skipped once canelAllTreahds has been called.
                                    if (threadCanceled) {
                                        cancel(true);
                                        return null;
                                    }
                                    try {
                                        // The static queue is shared by every holder. Once a URL
                                        // has an entry, later tasks for that URL return null
                                        // instead of downloading it again.
                                        String loadingFlag = drawableLoadingQueue.get(webAddr);
                                        if(loadingFlag != null) return null;
                                        drawableLoadingQueue.put(webAddr,"f");
                                        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                                        // Picasso's get() loads synchronously, which is allowed
                                        // here because doInBackground runs off the UI thread.
                                        Bitmap bitmap = Picasso.with(mActivity).load(webAddr).get();
                                        BitmapDrawable mDrawable = createDrawableFromBitmap(bitmap);
                                        // Locking on the disk manager keeps writes from concurrent
                                        // tasks from interleaving. needReload is set only after
                                        // both caches hold the image.
                                        synchronized (diskLruManager) {
                                            diskLruManager.putBitmapToDiskLruCache(ToMD5StringUtil.hashKeyForDisk(url),
                                                    bitmap, format);
                                            drawableHashMap.put(webAddr, mDrawable);
                                            needReload = true;
                                        }
                                        return mDrawable;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    cancel(true);
                                    return null;
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Drawable drawable) {
                            if (needReload) {
                                // Parses the stored HTML again using this holder, so getDrawable
                                // now finds the image in the map.
                                htmlView.setText(Html.fromHtml(htmlString, PostViewHolder.this, null));
                            }
                        }
                    }.execute(source);
                }
            }
            return mDra;
        }

        boolean isJpg(String url) {
            return url.contains(".jpg") || url.contains(".jpeg");
        }

        /**
         * Scales images for display. A width between 20% and 50% of the screen is widened to half
         * the screen: on a 1080-wide screen, 300x200 becomes 540x360. A width over the screen
         * becomes the screen width, and the height is computed from the width minus 40: 2000x1000
         * becomes 1080x520. Any other image keeps its own size: 100x100 stays 100x100.
         */
        BitmapDrawable createDrawableFromBitmap(Bitmap bitmap) {
            // Without an activity there are no resources to build a drawable from, so callers
            // receive null.
            if (mActivity == null) return null;
            Resources res = mActivity.getResources();
            BitmapDrawable mDrawable = new BitmapDrawable(res, bitmap);
            int width = mDrawable.getIntrinsicWidth();
            int height = mDrawable.getIntrinsicHeight();
            float minRatioToScreen = 0.2f;
            float maxRatioToScreen = 0.5f;

            float toScreenRatio = (float) width / screenSize.x;

            float w = width;
            float h = height;
            float ratio = w / h;
            if (minRatioToScreen < toScreenRatio && maxRatioToScreen > toScreenRatio) {
                width = (int) (screenSize.x * maxRatioToScreen);
                height = (int) (width / ratio);
            } else {
                if (width > screenSize.x) {
                    float mW = screenSize.x - 40;

                    width = screenSize.x;
                    height = (int) (mW / ratio);

                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) htmlView.getLayoutParams();
                }
            }

            mDrawable.setBounds(0, 0, width, height);
            return mDrawable;
        }
    }

    /**
     * The row count and view types come from viewThreadBean and onPullDownPageRefreshing, so
     * notifyDataSetChanged must follow any change to either.
     */
    class PostViewAdapter extends RecyclerView.Adapter<PostViewHolder> {

        public PostViewAdapter() {
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // The footer and the top loading rows get the views supplied by their load-more
            // managers. Every other type gets a post row.
            if (viewType == loadMoreViewMark) {
                view = pullUpManager.inflateLoadMoreView(mActivity.getLayoutInflater());
            } else if (viewType == onTopViewMark) {
                view = pullDownManager.inflateLoadMoreView(mActivity.getLayoutInflater());
            } else {
                view = mActivity.getLayoutInflater().inflate(
                        R.layout.post_author_info_view, parent, false);
            }
            return new PostViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PostViewHolder holder, int position) {
            // Binding the footer is what triggers paging, so scrolling it into view loads the next
            // page unless the manager reports no more.
            if (holder.getItemViewType() == loadMoreViewMark) {
                if (!pullUpManager.isNoMore()) {
                    // load request
                    pullUpManager.setCurrentStatus(
                            PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            } else if (holder.getItemViewType() == onTopViewMark && currentCachePage != 1) {
                pullDownManager.setCurrentStatus(
                        PullLoadMoreManager.PullUpStatus.loading);
            } else {
                try {
                    // While the extra top row exists, every post sits one index lower than its
                    // adapter position.
                    if (onPullDownPageRefreshing) {
                        position--;
                    }
                    // The position is clamped into the bean's range before use. For example, with
                    // 25 posts, any position of 24 or more reads index 24.
                    int maxIndex = viewThreadBean.getThreadTotalSize() - 1;
                    if (position >= maxIndex) position = maxIndex;
                    if (position < 0) position = 0;
                    ArrayList<PostMsgData> msgList = viewThreadBean.getPagePosition(position);
                    // The bean returns the page list for this position, and the post is found by
                    // its offset within that page.
                    PostMsgData data = msgList.get(position % HttpJumper.basicPostsShownNum);


                    holder.setupAuthorInfo(data);
                    String[] parts = findQuoteStringAndSplit(data.message);

                    TextView view = (TextView)holder.itemView.findViewById(R.id.secPassword);
                    view.setTextSize(fontSize);
                    //find quote
                    if (parts == null || parts[0] == null) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setText("RE: \" " + CommonUtil.trim(Html.fromHtml(parts[0])) + " \"");
                        view.setVisibility(View.VISIBLE);
                        view.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    holder.setupQuote(parts[1], data);

                    // check if too long
                    if (isPostTooLong(data)) {
                        holder.setupMessage(null);
                    } else {
                        holder.setupMessage(parts[1]);
                    }

                    // Comments are grouped by post id, and rows are added only when that post has
                    // a list. Any error while binding is caught and printed, so the row is left as
                    // it was.
                    HashMap<String, ArrayList<CommentData>> map =
                            viewThreadBean.getCommentDataHashMap();
                    if (map != null) {
                        ArrayList<CommentData> commentArrayList = map.get(data.pid);
                        if (commentArrayList != null) {
                            holder.setupCommentData(commentArrayList);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each post position is its own view type, and the two negative marks are used for the
         * extra rows. The footer check comes second, so it wins when both checks match.
         */
        @Override
        public int getItemViewType(int position) {
            int type = position;
            if (position == 0 && onPullDownPageRefreshing) {
                type = onTopViewMark;
            }
            if (position == viewThreadBean.getThreadTotalSize()) {
                type = loadMoreViewMark;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            // There is one more row than posts for the footer, and one more again while a
            // previous-page pull shows its top row.
            return viewThreadBean == null ? 0 :
                    viewThreadBean.getThreadTotalSize() + ((onPullDownPageRefreshing) ? 2 : 1);
        }
    }

    void loadNextPage() {
        // Moves past the last page only to detect the end. For example, with maxPage 3 and current
        // page 3, it becomes 4, is set back to 3, and the footer is marked as having no more.
        currentCachePage++;
        if (maxPage == 1 || currentCachePage > maxPage) {
            currentCachePage = maxPage;
            pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        } else {
            loadPage(currentCachePage);
        }
    }

    public void jumpToPage() {

    }

    void loadPreviousPage() {
        // Stepping below page 1 only clamps the page and loads nothing. Otherwise needJumpOffset
        // is set, so morePageLoaded scrolls after the earlier page is added.
        currentCachePage--;
        System.out.println("current page " + currentCachePage);
        if (currentCachePage < 1) {
            currentCachePage = 1;
        } else {
            needJumpOffset = true;
            loadPage(currentCachePage);
        }
    }

    boolean isPostTooLong(PostMsgData data) {
        // Posts longer than 24000 characters get the notice from setupMessage instead of being
        // rendered.
        return data.message.length() > 24000;
    }

    public void notifyFontSizeChanged() {
        if (adapter != null) {
            // The size is read again before rebinding, because every bound view reads fontSize.
            checkFontSize();
            adapter.notifyDataSetChanged();
        }
    }

    public void setParentActivity(ViewThreadActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    void setLoadingScreenText(final String text) {
        // Posted to the UI thread because this is called from the network callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingScreen.findViewById(R.id.is_from_gallery_btn).setVisibility(View.GONE);
                TextView tv = (TextView) loadingScreen.findViewById(R.id.is_cancel_btn);
                tv.setText(text);
            }
        });
    }

    /**
     * Because the adapter already exists, the reply goes through morePageLoaded.
     */
    public void reloadCurrentPage() {
        loadPage(currentCachePage);
    }

    void initPage(int page, JsonObject jsonObject) {
        // Runs only for the first reply while the adapter is null. It creates the bean, the
        // adapter and the title header together.
        viewThreadBean = new ViewThreadBean();
        viewThreadBean.loadThreadAtPage(page, jsonObject);

        adapter = new PostViewAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        setupTitleView();
    }

    void jumpToOffset() {
        ((LinearLayoutManager) recyclerView.getLayoutManager())
                .scrollToPositionWithOffset(HttpJumper.basicPostsShownNum, 0);
    }

    void morePageLoaded(int page, JsonObject jsonObject) {
        // onRefresh clears the bean while keeping the adapter, so this path must be able to start
        // a new bean.
        if (viewThreadBean == null) {
            viewThreadBean = new ViewThreadBean();
            viewThreadBean.loadThreadAtPage(page, jsonObject);
        } else {
            viewThreadBean.loadThreadAtPage(page, jsonObject);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        // After a previous-page load, this scrolls down by one page size of rows and then clears
        // the flag so later loads do not jump.
        if (needJumpOffset) {
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(HttpJumper.basicPostsShownNum, 0);
            needJumpOffset = false;
        }
    }

    /**
     * Static map of image URLs that already have a download started, shared across all holders and
     * fragments.
     */
    static final HashMap<String,String> drawableLoadingQueue = new HashMap<>();

    void loadPage(final int page) {
        loadPage(page, 0);
    }

    void loadPage(final int page, final int position) {
        // The current page is set before the request is sent, so the paging methods and the reply
        // handler both see the requested page.
        currentCachePage = page;
        String url = HttpJumper.GET_VIEW_THREAD_LIST_URL(tid, page + "");
        ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                // When no activity reference is held, only pull-to-refresh is re-enabled.
                if (mActivity == null) {
                    swipeRefreshLayout.setCanRefresh(true);
                    return;
                }
                if (jsonObject == null) {
                    swipeRefreshLayout.setCanRefresh(true);
                    setLoadingScreenText("有错误出现了，回去吧");
                    return;
                }
                JsonObject variables = JsonUtil.getJsonObjectIfExists(jsonObject, "Variables");
                // A reply without Variables or Variables.thread gives up here and shows the error
                // text, a toast and re-enabled refresh.
                if (variables == null || JsonUtil.getJsonObjectIfExists(variables, "thread") == null) {
                    // an error reply with no thread data: nothing to build the page from
                    swipeRefreshLayout.setCanRefresh(true);
                    setLoadingScreenText("囧");
                    ToastUtil.showMessage(jsonObject, mActivity);
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first successful reply builds the page, and later replies add to the
                        // existing bean.
                        if (adapter == null) {
                            initPage(page, jsonObject);
                        } else {
                            morePageLoaded(page, jsonObject);
                        }

                        //show the page
                        if (postList.getVisibility() == View.GONE) {
                            postList.setVisibility(View.VISIBLE);
                            loadingScreen.setVisibility(View.GONE);
                        }

                        //check error
                        if (jsonObject.has("Message")) {
                            setLoadingScreenText("囧");
                            ToastUtil.showMessage(jsonObject, mActivity);
                        } else {
                            // Once page 1 is loaded, the next pull-down reloads the thread instead
                            // of trying to load a page before it.
                            if(currentCachePage == 1) {
                                pullDownManager.setReachTopMark(true);
                            }

                            maxPage = viewThreadBean.getMaxPage();
                            maxPostNum = viewThreadBean.getMaxPostNum();
                            // Clearing this flag removes the extra top row from the count and
                            // restores normal position mapping.
                            onPullDownPageRefreshing = false;
                            swipeRefreshLayout.setCanRefresh(true);
                            // A non-zero position, taken from the post number in onViewCreated,
                            // scrolls to that post within the page.
                            if (position != 0) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                layoutManager.scrollToPositionWithOffset(position , 0);
                            }
                        }
                    }
                });
            }
        }, UserSettingManager.getCookie(mActivity));
    }

    void setupTitleView() {
        ThreadData threadData = viewThreadBean.getThreadData();
        final View layout = postList.findViewById(R.id.tip3);
        String tagName = null;
        // The tag name is looked up in the thread-type map only when the map and the thread's type
        // id are both present. Otherwise the tag text is set empty.
        if (ThreadListFragment.threadTypeMap != null &&
                threadData != null && threadData.typeid != null) {
            tagName = ThreadListFragment.threadTypeMap.get(threadData.typeid);
        }

        TextView replies = (TextView) layout.findViewById(R.id.promoter_frame)
                .findViewById(R.id.avatar);
        replies.setText(threadData.replies);
        TextView tv = (TextView) layout.findViewById(R.id.ad_image);
        tv.setText(threadData.subject);
        tv = (TextView) layout.findViewById(R.id.news_comment_ic_oppose);
        if (tagName != null) {
            tv.setText("[" + tagName + "]");
        } else {
            tv.setText("");
        }

        // The scroll listener is added on global layout so the header already has its measured
        // height when the listener reads it. The null check keeps later layouts from adding a
        // second listener.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (scrollViewOffsetListener == null) {
                    recyclerView.addOnScrollListener(scrollViewOffsetListener =
                            new ScrollViewOffsetListener(layout) {
                                @Override
                                public void onMoved(int distance) {
                                    layout.setTranslationY(-distance);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // If page 1 has been reached, the whole thread reloads from page 1 behind the loading
        // screen. Otherwise refresh is disabled until the reply arrives, and the extra top row is
        // added while the previous page loads.
        if (pullDownManager.getReachTopMark()) {
            postList.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.VISIBLE);
            viewThreadBean = null;
            loadPage(1);
        } else {
            swipeRefreshLayout.setCanRefresh(false);
            onPullDownPageRefreshing = true;
            loadPreviousPage();
        }
        // The refresh spinner is stopped right away; progress is shown by the loading screen or
        // the top row instead.
        swipeRefreshLayout.setRefreshing(false);
    }

    public void canelAllTreahds() {
        threadCanceled = true;
    }

    public void toTop() {
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * it takes a string and splice into two parts
     * @param html
     */
    public String[] findQuoteStringAndSplit(String html) {
        // For a reply_wrap block, the split comes right after the first closing div. For example,
        // "<div class=\"reply_wrap\">a</div>b" splits into the block ending in </div> and "b".
        // Without such a block, parts[0] stays null and parts[1] is the whole string.
        if(html == null) return null;
        String[] parts = new String[2];

        if (html.startsWith("<div class=\"reply_wrap\">")) {
            String end = "</div>";
            int index = html.indexOf(end);
            parts[0] = html.substring(0, index + end.length());
            parts[1] = html.substring(index + end.length());
        } else {
            parts[1] = html;
        }

        return parts;
    }

    /**
     * Shared by every instance; created and requested once in newInstance.
     */
    static UserGroupData userGroupData;

    /**
     * a sample helper class for recycler view on-scroll listener
     */
    abstract class ScrollViewOffsetListener extends RecyclerView.OnScrollListener {
        private int scrollOffset = 0;
        private View v;
        private int viewHeight;

        public ScrollViewOffsetListener(View targetView) {
            v = targetView;
            // Takes the height when the listener is built, so it must be built after layout.
            viewHeight = targetView.getHeight();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolling is counted only while the offset can still move in that direction, and
            // then clamped to between 0 and the view height. For example, with height 100, offset
            // 90 plus dy 30 clamps to 100; further downward scrolling is ignored, and dy -50
            // brings it back to 50.
            if ((scrollOffset < viewHeight && dy > 0) ||
                    (scrollOffset > 0 && dy < 0)) {
                scrollOffset += dy;
            }
            clipViewOffset();
            onMoved(scrollOffset);
        }

        private void clipViewOffset() {
            if (scrollOffset > viewHeight) {
                scrollOffset = viewHeight;
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }

        public abstract void onMoved(int distance);
    }
}
