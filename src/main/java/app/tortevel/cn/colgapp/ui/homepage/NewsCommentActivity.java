/*
 * Shows the comments of one article, named by the "aid" intent extra, as a paged list. loadData
 * fetches a page into NewsCommentBean and then creates or refreshes the RecyclerView adapter. The
 * adapter's extra last row calls loadNextPage when it is bound, until the page count taken from
 * the bean is passed. Tapping a comment opens a popup to reply, praise or oppose; a reply stores
 * the comment's id in rid, so the next send through ReplyLayout posts as a reply to it. Each send
 * or rating reloads the current cached page.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsCommentData;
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
import com.google.gson.JsonPrimitive;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class NewsCommentActivity extends AppCompatActivity implements ReplyLayout.SendButtonClickListener, View.OnClickListener {
    String aid;
    ReplyLayout replyLayout;
    /**
     * "0" means a new top-level comment; the popup's reply button sets it to a comment id, and it
     * is reset to "0" after each send.
     */
    String rid = "0";
    /**
     * View type of the trailing load-more row; comment rows use their position as their type.
     */
    static final int loadMoreViewMark = -1;
    PullLoadMoreManager pullUpManager;
    NewsCommentBean newsCommentBean;
    RecyclerView recyclerView;
    //当前的缓存页数
    int currentCachePage;
    //最大页数
    int maxPage;
    //最大评论楼层
    int maxPostNum;
    /**
     * Set in onDestroy; each VH reports it through isThreadCanceled so that image loads for the
     * closed screen can stop.
     */
    private boolean threadCanceled;
    TextView noComment;
    ImageHolder imageHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.applyTheme(this);
        setContentView(R.layout.news_comment_layout);
        pullUpManager = new PullLoadMoreManager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CommonUtil.ApplyToolBarTextColor(this, toolbar);
        CommonUtil.setupStatusBar(this, toolbar);
        //设置TitleText
        TextView myTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        myTitle.setText("全部评论");
        getSupportActionBar().setTitle("");

        int res = R.drawable.arrow_left;
        if (CommonUtil.isNightTheme(this))
            res = R.drawable.night_arrow_left;
        toolbar.setNavigationIcon(res);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsCommentActivity.this.finish();
            }
        });

        noComment = (TextView) findViewById(R.id.news_comment_non);
        noComment.setText("载入中");
        // Falls back to "0" when the extras carry no "aid".
        aid = getIntent().getExtras().getString("aid", "0");
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        replyLayout = (ReplyLayout) getSupportFragmentManager().findFragmentById(R.id.reply_view);
        replyLayout.setListener(this);
        newsCommentBean = new NewsCommentBean();
        imageHolder = new ImageHolder(this);
        // Comment pages are numbered from 1.
        loadData(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        threadCanceled = true;
        imageHolder = null;
    }

    void loadData(final int page) {
        // Recorded before the request, so loadNextPage and reloadCurrentPage work from the page
        // most recently requested.
        currentCachePage = page;
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getCommontURL(aid, "" + page), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                NewsCommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A return value of 0 from loadPageData is taken as success; the adapter
                        // and layout manager are attached on the first success, and later pages
                        // only notify the adapter.
                        if (newsCommentBean.loadPageData(page, jsonObject) == 0) {
                            if (recyclerView.getAdapter() == null) {
                                recyclerView.setAdapter(new MyAdapter());
                                recyclerView.setLayoutManager(new LinearLayoutManager(NewsCommentActivity.this));
                            } else
                                recyclerView.getAdapter().notifyDataSetChanged();
                            RelativeLayout progressbar = (RelativeLayout) findViewById(R.id.progress_bar);
                            progressbar.setVisibility(View.GONE);
                            maxPage = newsCommentBean.getMaxPage();
                        } else {
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
                            progressBar.setVisibility(View.GONE);
                            noComment.setVisibility(View.VISIBLE);
                            noComment.setText("暂无评论");
                        }
                    }
                });
            }
        });
    }

    void loadNextPage() {
        // Moves one page ahead or marks the list as finished. For example, with maxPage 3 and page
        // 3 cached, the counter becomes 4, which is more than 3, so it is set back to 3 and the
        // footer switches to no_more. A single-page result stops at once.
        currentCachePage++;
        if (maxPage == 1 || currentCachePage > maxPage) {
            currentCachePage = maxPage;
            pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.no_more);
        } else
            loadData(currentCachePage);
    }

    public void reloadCurrentPage() {
        loadData(currentCachePage);
    }

    @Override
    public void onSendButtonClick(String contentText) {
        // Posts the text with the user's cookie as a new comment, or as a reply when rid holds a
        // comment id.
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getReplyNewsComment(aid, rid, contentText), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
                if (str != null) {
                    JsonPrimitive value = JsonUtil.getPrimitiveIfExists(jsonObject, "score_val");
                    int v = 0;
                    if (value != null)
                        v = value.getAsInt();
                    // A positive score_val adds the points to the toast and colours the last two
                    // characters; with v = 5 the text is "发表成功 积分+5" and "+5" is coloured. Without
                    // a score the server's MSG is shown.
                    if (v > 0) {
                        SpannableString spannableString = new SpannableString("发表成功 积分+" + v);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbd2e")), spannableString.length() - 2, spannableString.length(), 0);
                        ToastUtil.showMessage(spannableString, NewsCommentActivity.this);
                    } else
                        ToastUtil.showMessage(str, NewsCommentActivity.this);
                }
                // The hint, rid and send button are reset on the UI thread before the current page
                // is reloaded, so the next send is a top-level comment again.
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
        }, UserSettingManager.getCookie(this));

        // The keyboard is hidden as soon as the request starts, without waiting for its reply.
        CommonUtil.hideInputMethod(this);
    }

    @Override
    public void onClick(final View v) {
        // The tag is the comment bound to this row in VH.setupData.
        final NewsCommentData newsCommentData = (NewsCommentData) v.getTag();
        if (newsCommentData == null) {
            ToastUtil.showMessage("未知数据错误", this);
            return;
        }
        final GifImageView gif = (GifImageView) v.findViewById(R.id.praise_gif_button);
        // This is the row's praise GIF, restarted when praise is chosen in the popup.
        final GifDrawable gifDrawable = (GifDrawable) gif.getDrawable();
        View view = getLayoutInflater().inflate(R.layout.news_praise_layout, null, false);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        TextView pr = (TextView) view.findViewById(R.id.praise_num);
        TextView op = (TextView) view.findViewById(R.id.oppose_num);
        pr.setText("" + newsCommentData.praise);
        op.setText("" + newsCommentData.oppose);

        ImageButton comment = (ImageButton) view.findViewById(R.id.news_comment_ic_comment);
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
                gifDrawable.start();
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
        // Measuring with 0 for both specs gives the popup's unconstrained size before it is shown.
        view.measure(0, 0);
        // showAsDropDown places the popup under the row's bottom-left corner. Moving it up by the
        // row height plus the popup height puts it just above the row, and the 18 lets it overlap
        // the row by that many pixels. The x offset centres it: a 1000-wide row and a 400-wide
        // popup give w = 300.
        int h = v.getMeasuredHeight() + view.getMeasuredHeight() - 18;
        int w = (v.getMeasuredWidth() - view.getMeasuredWidth()) / 2;
        popupWindow.showAsDropDown(v, w, -h);
    }

    void rateComment(NewsCommentData newsCommentData, boolean isPraise) {
        // isPraise chooses between the praise and oppose requests, both sent with the user's
        // cookie. When MSG is present the page is reloaded and the message is shown, with "评论成功"
        // shown as "操作成功".
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getNewsPraiseURL(newsCommentData.id + "", isPraise), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                String str = JsonUtil.getStringIfExists(jsonObject, "MSG");
                if (str != null) {
                    if (str.equals("评论成功"))
                        str = "操作成功";
                    reloadCurrentPage();
                    ToastUtil.showMessage(str, NewsCommentActivity.this);
                }
            }
        }, UserSettingManager.getCookie(this));
    }

    /**
     * Always has one row more than there are comments; that last row is the load-more footer.
     */
    class MyAdapter extends RecyclerView.Adapter<VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == loadMoreViewMark)
                v = pullUpManager.inflateLoadMoreView(getLayoutInflater());
            else {
                v = getLayoutInflater().inflate(R.layout.news_hot_comment_item, parent, false);
                v.setOnClickListener(NewsCommentActivity.this);
            }
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (holder.getItemViewType() == loadMoreViewMark) {
                // Binding the footer is what requests the next page; once the manager reports
                // no_more, binding it does nothing.
                if (!pullUpManager.isNoMore()) {
                    pullUpManager.setCurrentStatus(PullLoadMoreManager.PullUpStatus.loading);
                    loadNextPage();
                }
            } else {
                // The position is clamped to 0 through size minus 1, and the entry is taken at
                // position % 10 within the list the bean returns for that position. For example,
                // position 23 reads index 3 of that list.
                int maxIndex = newsCommentBean.getCommentsSize() - 1;
                if (position >= maxIndex)
                    position = maxIndex;
                if (position < 0)
                    position = 0;

                ArrayList<NewsCommentData> list = newsCommentBean.getPagePosition(position);
                NewsCommentData newsCommentData = list.get(position % 10);
                holder.setupData(newsCommentData);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each comment row gets its own position as its view type, and RecyclerView reuses a
            // holder only for rows of the same type.
            int type = position;
            if (position == newsCommentBean.getCommentsSize() + 0)
                type = loadMoreViewMark;
            return type;
        }

        @Override
        public int getItemCount() {
            return newsCommentBean.getCommentsSize() + 1;
        }
    }

    class VH extends RecyclerView.ViewHolder implements ImageHolder.ImageHolderListener, Html.ImageGetter {
        TextView author;
        GifImageView praise;
        TextView time;
        TextView text;
        ImageView avatar;
        LinearLayout praiseGroup;
        TextView hitNum;

        public VH(View itemView) {
            super(itemView);
            author = (TextView) itemView.findViewById(R.id.news_comment_author);
            praise = (GifImageView) itemView.findViewById(R.id.praise_gif_button);
            time = (TextView) itemView.findViewById(R.id.news_comment_time);
            text = (TextView) itemView.findViewById(R.id.news_comment_text);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
            praiseGroup = (LinearLayout) itemView.findViewById(R.id.praise_view_group);
            hitNum = (TextView) itemView.findViewById(R.id.hit_num);
        }

        String htmlString;

        public void setupData(final NewsCommentData newsCommentData) {
            // onClick reads this tag to know which comment the popup acts on.
            itemView.setTag(newsCommentData);
            if (!CommonUtil.IsNullOrEmpty(newsCommentData.reply_content)) {
                TextView queto = (TextView) itemView.findViewById(R.id.queto_text);
                queto.setText("回复  " + newsCommentData.reply_username + ":\n" + newsCommentData.reply_content);
                queto.setVisibility(View.VISIBLE);
            } else
                itemView.findViewById(R.id.queto_text).setVisibility(View.GONE);
            author.setText(newsCommentData.username);
            time.setText(newsCommentData.create_time);
            // The content is parsed twice: first into plain text, then again with this holder as
            // the image getter, so that inline images can be supplied.
            htmlString = Html.fromHtml(newsCommentData.content).toString();

            text.setText(Html.fromHtml(htmlString, this, null));

            // Each bind stops the shared praise GIF and sets it to one loop at normal speed, so a
            // reused row does not go on playing an old animation.
            final GifDrawable gifDrawable = (GifDrawable) praise.getDrawable();
            gifDrawable.stop();
            gifDrawable.setLoopCount(1);
            gifDrawable.setSpeed(1f);

            // Tapping the praise area praises at once, without the popup.
            praiseGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gifDrawable.start();
                    rateComment(newsCommentData, true);
                }
            });
            // The count shown is praise plus oppose, e.g. 4 praises and 1 oppose show "(5)".
            hitNum.setText("(" + (newsCommentData.praise + newsCommentData.oppose) + ")");

            Picasso.with(NewsCommentActivity.this).load(newsCommentData.headimage).into(avatar);
        }

        @Override
        public void onAsyncTaskComplete(String url, Drawable drawable) {
            // When an image finishes loading, the stored text is parsed again so that getDrawable
            // can return the loaded image.
            text.setText(Html.fromHtml(htmlString, this, null));
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public boolean isThreadCanceled() {
            return threadCanceled;
        }

        @Override
        public Bitmap onBitmapLoaded(Bitmap bitmap) {
            return null;
        }

        @Override
        public Drawable getDrawable(String source) {
            // Passes this holder to ImageHolder as the listener to call back when the image
            // arrives.
            return imageHolder.getDrawable(source, this);
        }
    }
}
