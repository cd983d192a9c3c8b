/*
 * Shows every comment of one news article in a paged, scrolling list and lets the user reply to
 * the article, answer a given comment, or rate it. Loading starts at page one in onCreate, and
 * each time the trailing load-more row is bound the next page is fetched into the shared
 * NewsCommentBean, whose size and page lists drive the adapter. Tapping a row opens a popup whose
 * reply button stores that comment's id in rid; the next send uses it and then resets it. Inline
 * images in comment text come from ImageHolder or are fetched in the background, and
 * threadCanceled tells those tasks the activity is gone.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsCommentData;
import app.tortevel.cn.colgapp.ui.AsycImageLoadingTask;
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.PullLoadMoreManager;
import app.tortevel.cn.colgapp.ui.threads.fragments.ReplyLayout;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsCommentActivity extends AppCompatActivity
        implements ReplyLayout.SendButtonClickListener, View.OnClickListener {

    TextView noComment;
    RecyclerView recyclerView;

    String aid;
    /**
     * Id of the comment being answered; "0" means a reply to the article itself. It is set from
     * the popup and reset after each send.
     */
    String rid = "0";
    NewsCommentBean newsCommentBean;

    /**
     * Page count reported by the bean after the last successful load; it stays 0 until then.
     */
    int maxPage;
    /**
     * Last page requested, not necessarily loaded: loadNextPage advances it and reloadCurrentPage
     * reuses it.
     */
    int currentCachePage;
    int maxPostNum;

    ReplyLayout replyLayout;
    ImageHolder imageHolder;
    PullLoadMoreManager pullUpManager;
    /**
     * Set in onDestroy and polled by background image tasks through isThreadCanceled.
     */
    private boolean threadCanceled;

    // View type of the trailing load-more item
    static final int loadMoreViewMark = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, ahead of any view inflation.
        CommonUtil.applyTheme(this);
        setContentView(R.layout.news_comment_layout);
        pullUpManager = new PullLoadMoreManager();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CommonUtil.ApplyToolBarTextColor(this, toolbar);
        getSupportActionBar().setTitle("全部评论");
        int res = R.drawable.arrow_left;
        // The night theme swaps in a differently coloured back arrow.
        if (CommonUtil.isNightTheme(this)) {
            res = R.drawable.night_arrow_left;
        }
        toolbar.setNavigationIcon(res);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsCommentActivity.this.finish();
            }
        });
        noComment = (TextView) findViewById(R.id.news_comment_non);
        // The launching intent must carry extras; a missing aid key falls back to "0".
        aid = getIntent().getExtras().getString("aid", "0");
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        replyLayout = (ReplyLayout) getSupportFragmentManager().findFragmentById(R.id.reply_view);
        replyLayout.setListener(this);
        newsCommentBean = new NewsCommentBean();
        imageHolder = new ImageHolder(this);
        // Pages are 1-based, and the first successful load creates the adapter.
        loadData(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        threadCanceled = true;
        imageHolder = null;
    }

    /**
     * Fetches one page of comments for aid and merges it into newsCommentBean on the UI thread. A
     * result of 0 from loadPageData counts as success: the first success attaches the adapter and
     * layout manager, later ones only notify a change, and maxPage is refreshed. Any other result
     * shows the no-comment text and leaves the list as it was.
     */
    void loadData(final int page) {
        // Recorded before the request, so a failed fetch still leaves this page as the current
        // one.
        currentCachePage = page;
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getCommontURL(aid, "" + page)
                , new ColgNetwork.NetworkCallback() {
                    @Override
                    public void onHttpStringRecieve(final JsonObject jsonObject) {
                        NewsCommentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NewsCommentActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //要不要放入子线程？？
                                        if (newsCommentBean.loadPageData(page, jsonObject) == 0) {
                                            // The adapter is created lazily, so an empty or failed
                                            // first load never shows the load-more row.
                                            if (NewsCommentActivity.this.recyclerView.getAdapter() == null) {
                                                NewsCommentActivity.this.recyclerView.setAdapter(new MyAdapter());
                                                NewsCommentActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(NewsCommentActivity.this));
                                            } else
                                                NewsCommentActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                                            noComment.setVisibility(View.GONE);
                                            maxPage = newsCommentBean.getMaxPage();
                                        } else noComment.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        });
                    }
                });

    }

    /**
     * Advances to the next page unless the last one is reached. With maxPage 3 and page 3 current,
     * the counter becomes 4, exceeds 3, is put back to 3, and the footer switches to no_more, so
     * later binds of the footer stop fetching. A single-page result stops right away.
     */
    void loadNextPage() {
        currentCachePage++;
        if (maxPage == 1 || currentCachePage > maxPage) {
            currentCachePage = maxPage;
            pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
            return;
        }
        loadData(currentCachePage);
    }

    public void reloadCurrentPage() {
        loadData(currentCachePage);
    }

    /**
     * Sends the typed text as a reply to the article, or to the comment held in rid, with the
     * user's cookie. The keyboard is hidden as soon as the request is issued, not when the answer
     * arrives.
     */
    @Override
    public void onSendButtonClick(String contentText) {
        ColgNetwork.loadGetReqestToJsonString(

                HttpJumper.getReplyNewsComment(aid, rid, contentText)
                , new ColgNetwork.NetworkCallback() {
                    @Override
                    public void onHttpStringRecieve(JsonObject jsonObject) {
                        // A MSG field, when present, is the server's message and is shown as a
                        // toast.
                        String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
                        if (str != null) {
                            ToastUtil.showMessage(str, NewsCommentActivity.this);
                        }
                        // UI resets run on the main thread: the hint and rid go back to the
                        // article default, the send button is enabled again, and the current page
                        // is fetched again so the list reflects the result.
                        NewsCommentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                replyLayout.setTextHint("请输入回复内容");
                                rid = "0";
                                replyLayout.setSendButtonEndable();
                                reloadCurrentPage();
                            }
                        });
                    }
                }

                , UserSettingManager.getCookie(this));
        CommonUtil.hideInputMethod(this);
    }

    /**
     * Handles taps on comment rows. The row's tag holds its NewsCommentData, set in VH.setupData;
     * a row without one only shows an error toast.
     */
    @Override
    public void onClick(View v) {
        final NewsCommentData newsCommentData = (NewsCommentData) v.getTag();
        if (newsCommentData == null) {
            ToastUtil.showMessage("未知数据错误", this);
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.news_praise_layout, null, false);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background, together with focusable and outside-touchable, lets a touch
        // outside the popup dismiss it.
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        TextView pr = (TextView) view.findViewById(R.id.praise_num);
        TextView op = (TextView) view.findViewById(R.id.oppose_num);
        pr.setText("" + newsCommentData.praise);
        op.setText("" + newsCommentData.oppose);

        ImageButton comment = (ImageButton) view.findViewById(R.id.news_comment_ic_comment);
        // Reply sends nothing here; it only points the next send at this comment by setting rid
        // and changing the hint.
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                replyLayout.setTextHint("回复:" + newsCommentData.username);
                rid = newsCommentData.id;
            }
        });

        ImageButton praise = (ImageButton) view.findViewById(R.id.news_comment_ic_praise);
        praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                rateComment(newsCommentData, true);
            }
        });

        ImageButton oppose = (ImageButton) view.findViewById(R.id.news_comment_ic_oppose);
        oppose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateComment(newsCommentData, false);
                popupWindow.dismiss();
            }
        });

        // Measuring with 0 specs (unspecified) gives the popup its natural size before it is
        // shown, which the offsets below need.
        view.measure(0, 0);
        // The offsets place the popup above the row and centred on it. showAsDropDown puts the
        // popup's top at the row's bottom, so shifting up by the row height plus the popup height,
        // less 18, leaves it overlapping the row's top edge by 18 pixels. For a 1080x200 row and a
        // 400x120 popup, w = 340 and h = 302.
        int h = v.getMeasuredHeight() + view.getMeasuredHeight() - 18;
        int w = (v.getMeasuredWidth() - view.getMeasuredWidth()) / 2;
        popupWindow.showAsDropDown(v, w, -h);
    }

    /**
     * Sends a praise (true) or oppose (false) vote for one comment and toasts the server's MSG, if
     * any. The list is not reloaded, so the counts shown do not change.
     */
    void rateComment(final NewsCommentData newsCommentData, boolean isPraise) {
        ColgNetwork.loadGetReqestToJsonString(
                HttpJumper.getNewsPraiseURL("" + newsCommentData.id, isPraise)
                , new ColgNetwork.NetworkCallback() {
                    @Override
                    public void onHttpStringRecieve(JsonObject jsonObject) {
                        String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
                        if (str != null) {
                            if (str.equals("评论成功")) {
                            }
                            ToastUtil.showMessage(str, NewsCommentActivity.this);
                        }
                    }
                }

                , UserSettingManager.getCookie(this));
    }

    /**
     * Shows one row per loaded comment plus a trailing load-more row; binding that row is what
     * fetches the next page.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            VH vh;
            View v;
            if (viewType == loadMoreViewMark) {
                v = pullUpManager.inflateLoadMoreView(getLayoutInflater());
            } else {
                v = getLayoutInflater().inflate(R.layout.news_hot_comment_item, parent, false);
                v.setOnClickListener(NewsCommentActivity.this);
            }
            vh = new VH(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // Reaching the footer starts the next page unless no_more was already set.
            if (holder.getItemViewType() == loadMoreViewMark) {
                if (!pullUpManager.isNoMore()) {
                    pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            } else {
                // The position is clamped into 0..size-1 before the lookup.
                int maxIndex = newsCommentBean.getCommentsSize() - 1;
                if (position >= maxIndex) position = maxIndex;
                if (position < 0) position = 0;
                ArrayList<NewsCommentData> list
                        = newsCommentBean.getPagePosition(position);
                // getPagePosition returns the page list holding this position, which is indexed
                // with position % 10, so each page is taken to hold ten comments. For example,
                // position 23 reads index 3 of its page.
                NewsCommentData newsCommentData = list.get(position % 10);
                holder.setupData(newsCommentData);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Ordinary rows use their own position as the view type; only the row just past the
            // last comment gets loadMoreViewMark. With 12 comments, positions 0..11 are comments
            // and 12 is the footer.
            int type = position;
            int extendSize = 0;
            if ((position == newsCommentBean.getCommentsSize() + extendSize)
                    ) type = loadMoreViewMark;
            return type;
        }

        @Override
        public int getItemCount() {
            // One extra slot is added for the load-more row.
            return newsCommentBean.getCommentsSize() + 1;
        }
    }

    /**
     * Holds one comment row and supplies drawables for img tags in its HTML text.
     */
    class VH extends RecyclerView.ViewHolder implements Html.ImageGetter {

        TextView author;
        TextView praise;
        TextView time;
        TextView text;
        ImageView avatar;
        /**
         * The text is kept so the row can be rendered again once a missing image arrives.
         */
        String htmlString;

        public VH(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.news_comment_author);
            praise = (TextView) itemView.findViewById(R.id.news_comment_praise_num);
            time = (TextView) itemView.findViewById(R.id.news_comment_time);
            text = (TextView) itemView.findViewById(R.id.news_comment_text);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
        }

        public void setupData(NewsCommentData newsCommentData) {
            // The activity's onClick reads this tag back to know which comment was tapped.
            itemView.setTag(newsCommentData);
            // The quote block appears only when this comment answers another one.
            if (!CommonUtil.IsNullOrEmpty(newsCommentData.reply_content)) {
                TextView queto = (TextView) itemView.findViewById(R.id.queto_text);
                queto.setText("回复  " + newsCommentData.reply_username + ":\n" + newsCommentData.reply_content);
                queto.setVisibility(View.VISIBLE);
            } else
                itemView.findViewById(R.id.queto_text).setVisibility(View.GONE);
            author.setText(newsCommentData.username);
            // The label shows praise plus oppose, not praise alone.
            praise.setText("支持(" + (newsCommentData.praise + newsCommentData.oppose) + ")");
            time.setText(newsCommentData.create_time);
            // The first pass turns the stored content into plain text, decoding entities. The
            // second pass parses that text as HTML, so escaped markup in the content is rendered
            // and its images go through getDrawable.
            htmlString = Html.fromHtml(newsCommentData.content).toString();
            text.setText(Html.fromHtml(htmlString, this, null));
            Picasso.with(NewsCommentActivity.this).load(newsCommentData.headimage).into(avatar);

        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = imageHolder.getDrawable(source, NewsCommentActivity.this);
            if (drawable == null) {
                new AsycImageLoadingTask(NewsCommentActivity.this, imageHolder
                        , new AsycImageLoadingTask.TaskListener() {
                    @Override
                    public void onTaskComplete() {
                        text.setText(Html.fromHtml(htmlString, VH.this, null));
                    }
                    @Override
                    public boolean isThreadCanceled() {
                        // Lets the task stop once the activity has been destroyed.
                        return threadCanceled;
                    }
                }).execute(source);
            }
            if (drawable == null) {
                drawable = getResources().getDrawable(R.drawable.avatar_placeholder);
                assert drawable != null;
                // Html sizes image spans from the drawable's bounds, so the placeholder needs them
                // set to its intrinsic size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            return drawable;
        }
    }


}
