/*
 * Shows one news article: it fetches the article by id, renders its HTML body into a TextView with
 * inline images and clickable links, and lists any attached videos as tappable thumbnails. A bar
 * under the article cycles through hot comments in an endlessly scrolling RecyclerView and
 * switches to a reply editor when the user comments or the soft keyboard opens. onCreate builds
 * the widgets, then LoadNewsInfo starts two network requests whose callbacks hop to the UI thread:
 * one for the article, which parse and BindNewsInfo handle, and one for comments, which
 * refreshComments handles. Inline images come through getDrawable and the ImageHolder callbacks,
 * and each load or font change re-parses the HTML so the new drawables and sizes show. The scroll
 * position is saved per article id on back and restored after the next load.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.NewsCommentBean;
import app.tortevel.cn.colgapp.data.NewsCommentData;
import app.tortevel.cn.colgapp.data.NewsContentData;
import app.tortevel.cn.colgapp.data.UserInfoData;
import app.tortevel.cn.colgapp.data.VideoData;
import app.tortevel.cn.colgapp.ui.BaseToolBarActivity;
import app.tortevel.cn.colgapp.ui.FontSizeSelectionWindow;
import app.tortevel.cn.colgapp.ui.IOnImageBrowse;
import app.tortevel.cn.colgapp.ui.ImageHolder;
import app.tortevel.cn.colgapp.ui.ImageViewer;
import app.tortevel.cn.colgapp.ui.VideoActivity;
import app.tortevel.cn.colgapp.ui.ViewThreadActivity;
import app.tortevel.cn.colgapp.ui.customui.ClickableURLSpan;
import app.tortevel.cn.colgapp.ui.threads.fragments.ReplyLayout;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.ColgRealmParser;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.SystemParam;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.squareup.picasso.Picasso;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NewsContentActivity extends BaseToolBarActivity implements ImageHolder.ImageHolderListener, Html.ImageGetter, IOnImageBrowse, FontSizeSelectionWindow.iFontSizeChangeListener, ReplyLayout.SendButtonClickListener {



    /**
     * Filled in place by parse from the DATA object, then read by binding, sharing, font changes
     * and every HTML re-parse, so it must be populated before any of those run.
     */
    private NewsContentData model = new NewsContentData();

    private Point screenSize;

    /**
     * Article id from the launching intent; it keys the content and comment requests, the reply
     * request and the cached scroll position.
     */
    String aid;
    private String articleDate="";
    private TextView articleTitle;
    private TextView authorText;
    private TextView postDate;
    private TextView content_text;
    private View loadingScreen;
    private ScrollView scrollView;
    /**
     * Set when the global layout listener sees the visible frame shrink by more than 300 pixels,
     * so that a later un-shrink is known to be the keyboard closing rather than the initial
     * layout.
     */
    private boolean wasKeyboardOpen;
    PopupWindow popupWindow;
    ImageHolder imageHolder;
    ReplyLayout replyLayout;
    private SystemParam systemParam;
    ImageViewer imageViewer;

    TextView commentText;
    Button commentButton;
    Button commentNumBtn;
    RecyclerView scrollComments;
    ArrayList<NewsCommentData> newsHotCommentDatas;
    NewsCommentBean newsCommentBean;
    View commentBar;

    /**
     * Delay in milliseconds between automatic comment scroll steps.
     */
    final int scrollInterval = 1500;
    /**
     * Loop flag for the comment scroller: refreshComments sets it to true, onDestroy sets it to
     * false, and the runnable re-posts itself only while it stays true.
     */
    boolean keepRunning = false;
    /**
     * Each tick scrolls the comment list by the height of its first visible child, so one row
     * advances per tick, for example a 60-pixel row every 1500 ms; the adapter's huge item count
     * means the list never reaches an end.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (scrollComments != null) {
                View v = scrollComments.getChildAt(0);
                if (v != null) {
                    int height = v.getHeight();
                    scrollComments.smoothScrollBy(0, height);
                    if (keepRunning)
                        scrollComments.postDelayed(runnable, scrollInterval);
                }
            }
        }
    };

    /**
     * Stays null unless parse finds a non-empty "v" array under app_video; BindNewsInfo builds
     * video thumbnails only when it is non-null.
     */
    ArrayList<VideoData> videoDatas = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the setup only while layoutView is still null, so the views and the requests are
        // created once.
        if(layoutView==null) {
            systemParam = new SystemParam(this);
            CommonUtil.applyTheme(this);
            layoutView = getLayoutInflater().inflate(R.layout.news_content, null);
            setContentView(layoutView);
            setupBars();
            InitToolbar("新闻");
            // GetWidgetObject must run before ShowLoadScreen, because ShowLoadScreen hides
            // scrollView, which GetWidgetObject looks up.
            GetWidgetObject();
            ShowLoadScreen();
            Intent intent = getIntent();
            if(intent!=null){
                // Requests go out before imageHolder exists; this works because the responses
                // arrive later on the UI thread and getDrawable creates the holder lazily anyway.
                LoadNewsInfo(intent.getExtras());
            }
            imageHolder = new ImageHolder(this);

            imageViewer = (ImageViewer) (getSupportFragmentManager().findFragmentById(R.id.img_viewer));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the text releases the spans and image drawables held by the article TextView;
        // setting keepRunning to false stops the comment runnable at its next tick.
        content_text.setText("");
        keepRunning = false;
        imageHolder = null;
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks the menu resource that matches the current day or night theme; only the dropdown
        // item is handled, and it opens the small action popup.
        int res = R.menu.font_size_menu;
        if(CommonUtil.isNightTheme(this)){
            res = R.menu.night_font_size_menu;
        }
        getMenuInflater().inflate(res,menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.dropdown_menu:
                        popupWindow();
                        break;
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Looks up the comment bar widgets and fetches the reply fragment once, starting it hidden
     * with the keyboard down; this runs before GetWidgetObject, so it must not rely on the fields
     * set there.
     */
    void setupBars(){
        commentText = (TextView) findViewById(R.id.comment_hint);
        commentBar = findViewById(R.id.comment_bar);
        commentButton = (Button) commentBar.findViewById(R.id.news_comment_all_btn);
        commentNumBtn = (Button) commentBar.findViewById(R.id.news_comment_num);
        if(replyLayout == null){
            replyLayout = (ReplyLayout) getSupportFragmentManager().findFragmentById(R.id.reply_view);
            replyLayout.setVisibility(View.GONE);
            if(replyLayout != null){
                replyLayout.setListener(this);
            }

            CommonUtil.hideInputMethod(this);
        }

        // Tapping "comment" swaps the comment bar for the reply editor and focuses its input; the
        // keyboard listener or sending the reply swaps them back.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentBar.setVisibility(View.GONE);
                replyLayout.setVisibility(View.VISIBLE);
                replyLayout.focusEdit();
            }
        });
        // The count button opens the full comment list for this article id.
        commentNumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsContentActivity.this,NewsCommentActivity.class);
                intent.putExtra("aid",aid);
                startActivity(intent);
            }
        });
    }



    /**
     * Builds the action popup once and reuses it on later taps; the pWindow local exists so the
     * inner click listeners can dismiss this exact instance.
     */
    void popupWindow(){
        final PopupWindow pWindow;
        if(popupWindow==null) {
            final LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_thread_popup_menu, null);
             pWindow = new PopupWindow(v, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow = pWindow;

            // Drops the child at index 2 of the shared thread popup layout, which this screen does
            // not offer; the share and font buttons are still found by id afterwards.
            v.removeViewAt(2);

            try{

                ImageButton share = (ImageButton) v.findViewById(R.id.share);
                CommonUtil.buttonEffect(share);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupShareWindow();
                        pWindow.dismiss();
                    }
                });
                ImageButton font = (ImageButton) v.findViewById(R.id.change_font);
                CommonUtil.buttonEffect(font);
                font.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontSizeSelectionWindow fontSizeSelectionWindow=new FontSizeSelectionWindow(NewsContentActivity.this);
                        fontSizeSelectionWindow.showFontSetting(NewsContentActivity.this);
                        pWindow.dismiss();
                    }
                });
            }catch (Exception e){e.printStackTrace();}

            // A non-null background together with outside-touchable and focusable lets a tap
            // outside the popup, or the back key, dismiss it.
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            popupWindow.setBackgroundDrawable(cd);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }

        //计算窗口位置
        int offsetX = toolbar.getWidth() - popupWindow.getWidth() - 5;
        //弹出
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.update();
        popupWindow.showAsDropDown(toolbar, offsetX, 0);

    }

    /**
     * Callback for the share SDK calls: success, error and cancel each show a toast; onComplete
     * casts the response to JSONObject before handing it on.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject)response);
        }

        protected void doComplete(JSONObject values) {
            ToastUtil.showMessage("share ok",NewsContentActivity.this);
        }
        @Override
        public void onError(UiError e) {
            // A null errorDetail is reported with a separate message from an error that carries
            // details.
            if(e.errorDetail==null)
                ToastUtil.showMessage("noqq",NewsContentActivity.this);
            else
                ToastUtil.showMessage("share fail" + ":" + e.errorDetail,NewsContentActivity.this);
        }
        @Override
        public void onCancel() {
            ToastUtil.showMessage("share cancel",NewsContentActivity.this);
        }
    }
    /**
     * Creates a new full-screen share sheet on every call; the QQ and Qzone entries share the
     * article's title, remark and url, and the remaining entries only show a "not yet available"
     * toast.
     */
    void popupShareWindow() {
        View v = getLayoutInflater().inflate(R.layout.share_layout, null);
        final PopupWindow popupWindow = new PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);

        Button b = (Button) v.findViewById(R.id.share_cancel);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        v.findViewById(R.id.share_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.shareToQQ(model.title,model.remark,model.url,NewsContentActivity.this,new BaseUiListener());
            }
        });
        v.findViewById(R.id.share_qzone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.shareToQQzone(model.title,model.remark,model.url,NewsContentActivity.this,new BaseUiListener());
            }
        });
        v.findViewById(R.id.share_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showMessage("暂未开放",NewsContentActivity.this);
            }
        });
        v.findViewById(R.id.share_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showMessage("暂未开放",NewsContentActivity.this);
            }
        });
        v.findViewById(R.id.share_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.showMessage("暂未开放",NewsContentActivity.this);
            }
        });
        popupWindow.showAsDropDown(toolbar);
    }

    /**
     * Fills the article views from model; call it only after parse has returned true, otherwise
     * model fields may be unset.
     */
    private void BindNewsInfo(){
        if(videoDatas!=null){
            LinearLayout videoView = (LinearLayout) findViewById(R.id.video_img_view);
            // Clearing the container first keeps thumbnails from piling up if binding runs again.
            videoView.removeAllViews();;
            videoView.setVisibility(View.VISIBLE);
            for(final VideoData v:videoDatas){
                ImageView imgV = new ImageView(this);
                imgV.setImageResource(R.drawable.video_bg);
                Picasso.with(this).load(v.cover_image).into(imgV);
                // Every thumbnail gets a fixed 680 by 400 pixel slot stretched with FIT_XY; the
                // video_bg placeholder shows until Picasso replaces it with the cover image.
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        680,400);
                imgV.setScaleType(ImageView.ScaleType.FIT_XY);
                layoutParam.setMargins(5, 5, 0, 0);
                layoutParam.gravity= Gravity.CENTER;
                imgV.setLayoutParams(layoutParam);
                imgV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A video without a raw_url only shows a toast; otherwise that url is
                        // passed to VideoActivity under the "url" extra.
                        if(v.raw_url==null)
                            ToastUtil.showMessage("视频暂时无法观看",NewsContentActivity.this);
                        else {
                            Intent intent = new Intent(NewsContentActivity.this,VideoActivity.class);
                            System.out.println(v.raw_url);
                            intent.putExtra("url",v.raw_url);
                            startActivityForResult(intent,0);
                        }
                    }
                });
                videoView.addView(imgV);
            }
        }

        articleTitle.setText(model.title);
        String username = null;
        if(model.author_info != null) {
            username = model.author_info.username;
        }
        // The author line keeps its layout text when author_info or its username is missing.
        if(username != null){
            authorText.setText(username);
        }
        postDate.setText(model.create_time);
        setWebViewContent();
    }

    /**
     * Parses the HTML twice: once for display, and again as a fresh Spanned that
     * setupClickableSpan uses to wire links to onUrlClickListener; each parse calls getDrawable
     * for every img tag.
     */
    public void setWebViewContent() {
        Spanned spannedString = Html.fromHtml(model.content,this,null);
        content_text.setText(spannedString);
        CommonUtil.setupClickableSpan(Html.fromHtml(model.content,this,null),content_text,onUrlClickListener,this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open image viewer, then lets the reply fragment consume it; only
        // when neither does is the activity finished and the current scroll offset stored under
        // aid.
        if(imageViewer.isShowImg()){
            imageViewer.hideImageViewer();
            commentBar.setVisibility(View.VISIBLE);
        }else {
            if(!replyLayout.onBackPressed()) {
                super.onBackPressed();
                UserSettingManager.getNewsKeeper().addCachePosition(aid,scrollView.getScrollY());
            }
        }
    }

    /**
     * Reads the article id and date from the extras; with an empty id nothing is requested and a
     * "news does not exist" toast appears.
     */
    private void LoadNewsInfo(Bundle args){
        aid = args.getString("article_id");
        articleDate = args.getString("date");
        if(!CommonUtil.IsNullOrEmpty(aid)) {
            ColgNetwork.loadGetReqestToJsonString(HttpJumper.GET_NEWS_CONTENT_URL(aid),
                    new ColgNetwork.NetworkCallback() {
                        @Override
                        public void onHttpStringRecieve(final JsonObject jsonObject) {
                            NewsContentActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Handles only responses that carry REV; parse then checks
                                    // REV's value and shows its own error toasts, so a false REV
                                    // leaves the loading screen visible.
                                    if (jsonObject != null && jsonObject.has("REV")) {
                                        if (parse(jsonObject)) {
                                            HideLoadScreen();
                                            BindNewsInfo();
                                            scrollView.setVisibility(View.VISIBLE);

                                            // Restoring the scroll offset is posted so it runs
                                            // after the newly bound content has been laid out;
                                            // before that the ScrollView has no height to scroll
                                            // into.
                                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0,UserSettingManager.getNewsKeeper().getCachePosition(aid));
                                                }
                                            });

                                        }
                                        // The keyboard listener is attached whenever REV is
                                        // present, even if parse failed; because LoadNewsInfo runs
                                        // only from the one-time setup, a single listener is
                                        // attached.
                                        final View rootView = findViewById(R.id.news_root_view);
                                        rootView.getViewTreeObserver()
                                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        Rect r = new Rect();
                                                        // r will be populated with the coordinates of your view that area still visible.
                                                        rootView.getWindowVisibleDisplayFrame(r);

                                                        // The root view height minus the visible frame
                                                        // height is the area covered by the keyboard; for
                                                        // example 1920 minus a visible 1100 gives 820, which
                                                        // is over 300 and counts as open.
                                                        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                                                        if (heightDiff > 300) { // if more than 300 pixels, its probably a keyboard...
                                                            wasKeyboardOpen = true;
                                                            commentBar.setVisibility(View.GONE);
                                                            replyLayout.setVisibility(View.VISIBLE);
                                                        } else if (wasKeyboardOpen && !replyLayout.isEmtionWindowShow()) {
                                                            // ... and if it was open before but not anymore then must have been
                                                            // dismiss by the user
                                                            wasKeyboardOpen = false;
                                                            commentBar.setVisibility(View.VISIBLE);
                                                            replyLayout.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                    } else {
                                        ToastUtil.showMessage("加载内容失败，请返回后重新查看!",NewsContentActivity.this);
                                    }
                                }
                            });
                        }
                    }, UserSettingManager.getCookie(this),10000);
            // The comments request is sent alongside the content request and does not wait for it.
            refreshComments();
        }else{
            ToastUtil.showMessage("您要查看的新闻不存在!",this);
        }
    }




    /**
     * Fetches hot comments, also called after each sent reply; the RecyclerView is set up on the
     * first successful parse only, and later calls just refresh its data, visibility and the total
     * count.
     */
    public void refreshComments(){


        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getNewsHotCommentURL(aid), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(final JsonObject jsonObject) {
                newsCommentBean = new NewsCommentBean();
                NewsContentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsonObject == null)
                            ToastUtil.showMessage("网络出现问题，请重试", NewsContentActivity.this);
                        else {
                            // A null result from parseHotNewsData is taken as success; any other
                            // result leaves the comment bar unchanged without a toast.
                            if (newsCommentBean.parseHotNewsData(jsonObject) == null) {
                                newsHotCommentDatas = newsCommentBean.getNewsHotCommentDatas();
                                if (scrollComments == null) {
                                    scrollComments = (RecyclerView) commentBar.findViewById(R.id.scroll_comments);
                                    scrollComments.setLayoutManager(new LinearLayoutManager(NewsContentActivity.this));
                                    scrollComments.setAdapter(new Adapter());
                                    scrollComments.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(NewsContentActivity.this,NewsCommentActivity.class);
                                            intent.putExtra("aid",aid);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                // With no hot comments the plain hint text replaces the scrolling
                                // list.
                                if (newsHotCommentDatas == null || newsHotCommentDatas.size() == 0) {
                                    commentText.setVisibility(View.VISIBLE);
                                    scrollComments.setVisibility(View.GONE);
                                } else {
                                    commentText.setVisibility(View.GONE);
                                    scrollComments.setVisibility(View.VISIBLE);
                                    scrollComments.getAdapter().notifyDataSetChanged();
                                    commentNumBtn.setText(newsCommentBean.getCommentTotalCount() + "");
                                    keepRunning = true;
                                    // Auto-scroll starts only with two or more comments; removing
                                    // any pending runnable first keeps repeated refreshes from
                                    // stacking parallel scroll loops.
                                    if (newsHotCommentDatas.size() > 1) {
                                        scrollView.removeCallbacks(runnable);
                                        scrollView.postDelayed(runnable, scrollInterval);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when REV is true and a DATA object exists; every failure path shows a
     * toast and returns false, and videoDatas is filled only on success.
     */
    private boolean parse(JsonObject jsonObject) {
        boolean ret = false;
        if (jsonObject.has("REV")) {
            boolean success = jsonObject.get("REV").getAsBoolean();
            if (success) {
                JsonObject data = JsonUtil.getJsonObjectIfExists(jsonObject,"DATA");
                if (data != null) {
                    model.copyFromJson(data);
                    // The literal strings are backslash-r and backslash-n characters in the text,
                    // not real line breaks; "\\r\\n" is replaced first so the pair becomes one
                    // <br> instead of leaving a stray backslash-r.
                    model.content = model.content.replace("\\r\\n","<br>").replace("\\n","<br>");
                    JsonObject video = JsonUtil.getJsonObjectIfExists(data,"app_video");
                    if(video!=null){
                        JsonArray v = JsonUtil.getJsonArrayIfExists(video,"v");
                        if(v!=null){
                            // Array elements that are not JSON objects are skipped, so videoDatas
                            // may end up with fewer entries than the array, even zero.
                            if(v.size()>0){
                                videoDatas = new ArrayList<VideoData>();
                                for(int i=0;i<v.size();i++){
                                    JsonElement e = v.get(i);
                                    if(e.isJsonObject()) {
                                        VideoData videoData = new VideoData();
                                        videoData.copyFromJson(e.getAsJsonObject());
                                        videoDatas.add(videoData);
                                    }
                                }
                            }
                        }
                    }
                    ret = true;
                } else {
                    ToastUtil.showMessage("DATA读取错误!",this);
                }
            } else {
                if (jsonObject.has("ERROR")) {
                    // On a false REV, the message comes from ERROR.MSG when present; otherwise a
                    // generic "unknown error" toast is shown.
                    ToastUtil.showMessage("错误:" + jsonObject.getAsJsonObject("ERROR").get("MSG").getAsString() , this);
                } else {
                    ToastUtil.showMessage("未知错误!",this);
                }
            }
        } else {
            ToastUtil.showMessage("加载内容失败，请返回后重新查看!",this);
        }
        return ret;
    }

    /**
     * Looks up the article widgets and applies the saved font size and the bundled typeface to the
     * body text before any content arrives.
     */
    private void GetWidgetObject() {
        screenSize = new Point();
        (getWindowManager().getDefaultDisplay()).getSize(screenSize);
        articleTitle = (TextView) layoutView.findViewById(R.id.articleTitle);
        authorText = (TextView) layoutView.findViewById(R.id.article_author);
        postDate = (TextView) layoutView.findViewById(R.id.postDate);
        content_text = (TextView) layoutView.findViewById(R.id.content_text);
        // The stored size is converted with sp2px before setTextSize; onFontSizeChanged repeats
        // the same conversion.
        content_text.setTextSize(CommonUtil.sp2px(this,UserInfoData.getCurrentSize(this)));

        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/MicrosoftYaHeiGB.ttf");
        content_text.setTypeface(fontFace);
        scrollView = (ScrollView) layoutView.findViewById(R.id.content_layout);
    }

    /**
     * Link handler for the article body: links that ColgRealmParser turns into a thread id open
     * ViewThreadActivity, links starting with "@" are ignored, and anything else goes to an
     * ACTION_VIEW intent.
     */
    ClickableURLSpan.onUrlClickListener onUrlClickListener = new ClickableURLSpan.onUrlClickListener() {

        @Override
        public void onUrlClick(final String link) {
            final String tid = ColgRealmParser.parseTid(link);
            if (tid != null) {
                Intent intent = new Intent(NewsContentActivity.this, ViewThreadActivity.class);
                intent.putExtra("jump_tid", tid);
                // A negative request code makes this behave like a plain startActivity, with no
                // result delivered back.
                startActivityForResult(intent, -1);
            } else {
                if (!link.startsWith("@")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtil.showMessage("没有可以打开此链接的应用", NewsContentActivity.this);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Html.ImageGetter hook called once per img tag during each fromHtml call; the holder is
     * recreated if onDestroy has already cleared it, and this activity is passed as the listener
     * for load events.
     */
    @Override
    public Drawable getDrawable(String source) {
        if(imageHolder == null)
            imageHolder = new ImageHolder(this);
        return imageHolder.getDrawable(source,(ImageHolder.ImageHolderListener) this);
    }

    /**
     * Looks up the loading view and hides the article scroll view until content is bound.
     */
    protected void ShowLoadScreen() {
        loadingScreen = layoutView.findViewById(R.id.loading_screen);
        loadingScreen.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }

    /**
     * Does nothing if ShowLoadScreen never ran, since loadingScreen is only assigned there.
     */
    protected void HideLoadScreen() {
        if (loadingScreen != null) {
            loadingScreen.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored until an article's content is loaded; otherwise reapplies the size and rebuilds the
     * clickable spans.
     */
    @Override
    public void onFontSizeChanged() {
        if(model!=null && model.content!=null) {
            content_text.setTextSize(CommonUtil.sp2px(this,UserInfoData.getCurrentSize(this)));
            CommonUtil.setupClickableSpan(Html.fromHtml(model.content,this,null),content_text,onUrlClickListener,this);
        }
    }

    /**
     * Posts the reply through a GET request built from aid, "0" and the text; when the response
     * has a MSG, a positive score_val shows a points toast and otherwise MSG itself is shown.
     */
    @Override
    public void onSendButtonClick(String contentText) {
        System.out.println("send " + aid);
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getReplyNewsComment(aid,"0",contentText), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                String str = JsonUtil.getStringIfExists(jsonObject,"MSG");
                if(str!=null) {
                    JsonPrimitive value = JsonUtil.getPrimitiveIfExists(jsonObject,"score_val");
                    int v = 0;
                    if(value!=null)
                        v = value.getAsInt();
                    if(v>0){
                        SpannableString spannableString = new SpannableString("发表成功 " + "积分+" + v);
                        // Colors the last two characters of the message; for score 5, "积分+5" has
                        // "+5" highlighted, while a two-digit score such as 10 highlights just
                        // "10".
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffbd2e")),spannableString.length()-2,spannableString.length(),0);
                        ToastUtil.showMessage(spannableString,NewsContentActivity.this);
                    }else {
                        ToastUtil.showMessage(str,NewsContentActivity.this);
                    }
                }
                // Resetting the hint, re-enabling send and reloading comments run on the UI thread
                // so the new reply and the updated count appear.
                NewsContentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        replyLayout.setTextHint("请输入回复内容");
                        replyLayout.setSendButtonEndable();
                        refreshComments();
                    }
                });
            }
        },UserSettingManager.getCookie(this));
        // The keyboard is hidden as soon as the request is sent, before any response arrives.
        CommonUtil.hideInputMethod(this);
    }

    /**
     * Hides both bars, then shows the image right away if the holder already has this drawable
     * loaded; otherwise it starts a load and re-parses the HTML, and onAsyncTaskComplete later
     * passes the finished image to the viewer.
     */
    @Override
    public void onImageBrowse(Drawable drawable,String source) {
        replyLayout.setVisibility(View.GONE);
        commentBar.setVisibility(View.GONE);
        if (imageHolder.hasDrawableFromLoadedQueue(drawable)) {
            imageViewer.showImage(source,drawable);
        } else {
            imageHolder.loadDrawable(source);
            CommonUtil.setupClickableSpan(Html.fromHtml(model.content,this,null),content_text,onUrlClickListener,this);
        }
    }

    /**
     * After an image finishes loading, it is passed to the viewer if the viewer is open, and the
     * body is always re-parsed so the TextView picks up the real drawable in place of the
     * placeholder.
     */
    @Override
    public void onAsyncTaskComplete(String url, Drawable drawable) {
        if(imageViewer.isShowImg()) {
            imageViewer.onImgLoaded(url, drawable);
        }
        CommonUtil.setupClickableSpan(Html.fromHtml(model.content,this,null),content_text,onUrlClickListener,this);
    }

    /**
     * Always reports the task as not canceled.
     */
    @Override
    public boolean isThreadCanceled() {
        return false;
    }

    @Override
    public void onProgress(int prog) {

    }
    /**
     * Only bitmaps from 500 to 1000 pixels wide are rescaled to the screen width minus 30, keeping
     * the aspect ratio; for others the method returns null. For example, 800x400 on a 1080-wide
     * screen has a ratio of 2.0, so it becomes 1050x525.
     */
    @Override
    public Bitmap onBitmapLoaded(Bitmap bitmap) {
        Bitmap reSizedBitmap = null;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth <= 499 || bitmapWidth >= 1001) {
        } else {
            int newWidth;
            int newHeight;
            float bitmapRatio = (float) bitmapWidth / bitmapHeight;
            newWidth = systemParam.getScreenWidth() - 30;
            newHeight = (int) (newWidth / bitmapRatio);
            reSizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            // The source is recycled only when createScaledBitmap returned a new object, since
            // recycling the returned bitmap itself would leave nothing to draw.
            if (reSizedBitmap != bitmap) {
                // recycle original bitmap
                bitmap.recycle();
            }
        }
        return reSizedBitmap;
    }


    /**
     * Row holder for one hot comment: its text and the author's avatar.
     */
    class SimpleComment extends RecyclerView.ViewHolder{
        public TextView textView;
        public ImageView avatar;
        public SimpleComment(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.user_comment);
            avatar = (ImageView) itemView.findViewById(R.id.user_avatar);
        }
    }
    /**
     * Treats the hot comments as an endless ring so the auto-scroll never runs out of rows.
     */
    class Adapter extends RecyclerView.Adapter<SimpleComment>{

        @Override
        public SimpleComment onCreateViewHolder(ViewGroup parent, int viewType) {
            Activity activity = NewsContentActivity.this;
            View v = activity.getLayoutInflater().inflate(R.layout.simple_comment_view,parent,false);
            return new SimpleComment(v);
        }

        @Override
        public void onBindViewHolder(SimpleComment holder, int position) {
            if(newsHotCommentDatas!=null && newsHotCommentDatas.size()>0) {
                // Position wraps modulo the list size; with 3 comments, position 7 shows the
                // comment at index 1.
                NewsCommentData data = newsHotCommentDatas.get(position % newsHotCommentDatas.size());
                // After fromHtml, any leftover angle-bracket tags in the plain text, such as
                // escaped markup, are removed one by one so only readable text remains.
                Pattern pattern = Pattern.compile("(<(.*?)>)");
                String s = Html.fromHtml(data.content).toString();
                Matcher matcher = pattern.matcher(s);
                while (matcher.find()) {
                    s = s.replace(matcher.group(0), "");
                }
                holder.textView.setText(s);
                Picasso.with(NewsContentActivity.this).load(data.headimage).into(holder.avatar);
            }
        }

        @Override
        public int getItemCount() {
            // The maximum int count lets the list scroll effectively forever; onBindViewHolder
            // maps every position back into the real list.
            return Integer.MAX_VALUE;
        }
    }

}
