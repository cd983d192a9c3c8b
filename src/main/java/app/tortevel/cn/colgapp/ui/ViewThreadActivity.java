/*
 * Shows one forum thread: it reads the thread id, or a jump target thread and post id, from the
 * launching intent, hosts a ViewThreadFragment for the posts and a ReplyLayout fragment for
 * writing replies, and swaps the bottom area between a reply bar, the reply editor and a page-jump
 * panel. A global layout listener guesses from the window's visible height whether the soft
 * keyboard is open, and uses the isJumpPageShow, isReplyShow and isEmotionSeleted flags to pick
 * the panel to show or to restore the bar. Reply drafts are saved per thread id on every edit and
 * restored on open. Replies, favorites and the formhash token go through ColgNetwork with the
 * stored cookie, and QQ sharing reports its result through BaseUiListener toasts.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.threads.emotion.EmotionWatcher;
import app.tortevel.cn.colgapp.ui.threads.fragments.ReplyLayout;
import app.tortevel.cn.colgapp.ui.threads.fragments.ViewThreadFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.FormUTFEncodingBuilder;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Set;

import org.json.JSONObject;

public class ViewThreadActivity extends AppCompatActivity implements EmotionWatcher, View.OnClickListener, FontSizeSelectionWindow.iFontSizeChangeListener, ReplyLayout.SendButtonClickListener {
    /**
     * Toolbar title; only filled from the "title" extra when a "tid" extra is present, so jump
     * launches show an empty title.
     */
    String text = "";
    boolean replyFragmentShow = false;
    /**
     * Quote text and post id for the next reply, set by setQuoteText; when pid is null
     * sendReplyPost sends a plain reply, and both are cleared once a send response arrives.
     */
    String quoteText;
    String pid;
    /**
     * When true, onBackPressed sets result code 1023 before finishing.
     */
    boolean isNewThreadEnter = false;

    ViewThreadFragment viewThreadFragment;

    View replyWidget;

    String tid;
    String postId;

    Toolbar toolbar;
    PopupWindow popupWindow;

    /**
     * Record which panel the layout listener should reveal when the keyboard opens: the page
     * jumper if isJumpPageShow, otherwise the reply editor.
     */
    boolean isJumpPageShow;
    boolean isReplyShow;

    LinearLayout replyBar;
    Button replyBtn;
    ReplyLayout replyLayout;

    RelativeLayout pageJumper;

    Button pageSelect;
    EditText pageToJump;

    /**
     * Set when an emoticon is picked so the next keyboard-hidden layout pass does not collapse the
     * reply editor; that pass clears it again.
     */
    boolean isEmotionSeleted;
    /**
     * Message and subject extras, used only as the text of QQ and Qzone shares.
     */
    String msg;

    String subject;

    /**
     * The fragment is assigned inside the add call, so the field is set before setParentActivity
     * runs; commit is asynchronous, so the fragment may not be attached yet at that point.
     */
    void presentPostView(){
        getSupportFragmentManager().
                beginTransaction().
                add(R.id.posts_container, viewThreadFragment=ViewThreadFragment.newInstance(tid,postId))
                .commit();
        viewThreadFragment.setParentActivity(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before setupReplyView, which loads the saved draft keyed by tid.
        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                tid = bundle.getString("tid");
                // A "tid" extra means a normal open with a title; otherwise the thread and post
                // ids come from the jump extras and text stays empty.
                if(tid != null)
                    text = bundle.getString("title");
                else{
                    tid = bundle.getString("jump_tid");
                    postId = bundle.getString("jump_postId");
                }
                subject = bundle.getString("subject");
                msg = bundle.getString("message");
            }
        }

        isNewThreadEnter = getIntent().getExtras().getBoolean("enterNewThread");
        CommonUtil.applyTheme(this);
        setContentView(R.layout.view_thread_layout);
        // rootView has to be assigned here, before setupReplyView registers the keyboard layout
        // listener that measures it.
        rootView = (LinearLayout)this.findViewById(R.id.view_thread_layout);
        replyWidget = this.findViewById(R.id.reply_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        CommonUtil.setupStatusBar(this,toolbar);
        int res = R.drawable.arrow_left;
        if(CommonUtil.isNightTheme(this)){
            res = R.drawable.night_arrow_left;
        }
        toolbar.setNavigationIcon(res);
        setSupportActionBar(toolbar);
        CommonUtil.ApplyToolBarTextColor(this,toolbar);
        toolbar.setNavigationOnClickListener(this);
        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(text);

        // The built-in title is blanked because the custom toolbar_title TextView shows the title
        // instead.
        getSupportActionBar().setTitle("");

        presentPostView();
        setupReplyView();
        int state = 39;
        getWindow().setSoftInputMode(state);
    }

    /**
     * For page 3 of 10 both the jump field hint and the page button read "3/10".
     */
    public void setPageNum(int curPage,int totalPage){
        String pageInfo = curPage+"/"+totalPage;
        pageToJump.setHint(pageInfo);
        pageSelect.setText(pageInfo);
    }

    /**
     * Looks up the reply fragment from the inflated layout, restores the draft, wires the bar,
     * jumper and keyboard listener, and starts with the editor hidden so only the reply bar shows.
     */
    void setupReplyView(){
        replyLayout = (ReplyLayout)getSupportFragmentManager().findFragmentById(R.id.reply_view);
        pageJumper = (RelativeLayout)findViewById(R.id.pager_jumper);

        replyBar = (LinearLayout)findViewById(R.id.reply_bar);
        replyBtn = (Button)replyBar.findViewById(R.id.reply_btn);

        pageSelect = (Button)replyBar.findViewById(R.id.page_selct);
        ImageButton toFirst = (ImageButton) pageJumper.findViewById(R.id.to_first);
        ImageButton toEnd = (ImageButton) pageJumper.findViewById(R.id.to_end);
        pageToJump = (EditText) pageJumper.findViewById(R.id.page_num_text);
        Button jumpPage = (Button) pageJumper.findViewById(R.id.jump_page);
        replyLayout.setListener(this);

        replyLayout.setVisibility(View.GONE);
        EditText contentEdit = replyLayout.getContentEditText();
        String data = UserSettingManager.getAutoData(this,tid);
        // The draft is restored before the TextWatcher is added, so this setText does not save it
        // again.
        contentEdit.setText(data);


        // The button reads "draft pending send" when restored text exists, otherwise "reply:
        // original poster"; the layout listener repeats the same choice when the keyboard closes.
        if(replyLayout.textHasContent()) {
            replyBtn.setText("草稿待发送");
        }
        else{
            replyBtn.setText("回复:楼主");
        }
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes the whole text under this thread's id, so the draft survives
                // leaving and reopening the thread.
                UserSettingManager.saveAutoData(ViewThreadActivity.this,tid,s.toString());
            }
        });
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popReplyLayout();
            }
        });
        // Switches to the page jumper; the flags tell the layout listener to keep the jumper, not
        // the editor, visible once the keyboard appears.
        pageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyBar.setVisibility(View.GONE);
                replyLayout.setVisibility(View.GONE);
                pageJumper.setVisibility(View.VISIBLE);
                isJumpPageShow = true;
                isReplyShow = false;
                pageToJump.requestFocus();
                CommonUtil.showInputMethod(ViewThreadActivity.this);
                viewThreadFragment.reloadCurrentPage();
            }
        });

        toFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewThreadFragment.toTop();
                CommonUtil.hideInputMethod(ViewThreadActivity.this);
            }
        });

        toEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewThreadFragment.toEnd();
                CommonUtil.hideInputMethod(ViewThreadActivity.this);
            }
        });

        jumpPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page;
                try {
                    // Empty or non-numeric input such as "abc" returns with the keyboard still
                    // open; a parsed number is passed to toPage without any range check here.
                    page = Integer.parseInt(pageToJump.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or non-numeric page input
                    return;
                }
                viewThreadFragment.toPage(page);
                CommonUtil.hideInputMethod(ViewThreadActivity.this);
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Registers this activity so emoticon picks in the reply layout reach onItemSelected.
        replyLayout.setWatcher(this);
    }


    /**
     * Visibility change is posted to the UI thread so this can be called from any thread;
     * invalidateOptionsMenu makes the toolbar menu be rebuilt through onCreateOptionsMenu.
     */
    void backToViewThreadPage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replyWidget.setVisibility(View.VISIBLE);
            }
        });
        replyFragmentShow = false;
        invalidateOptionsMenu();
    }

    /**
     * Flags are set so the layout listener keeps the editor, not the jumper, visible when
     * focusEdit brings up the keyboard.
     */
    void popReplyLayout(){
        replyBar.setVisibility(View.GONE);
        replyLayout.setVisibility(View.VISIBLE);
        isReplyShow = true;
        isJumpPageShow = false;
        replyLayout.focusEdit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the private message count with the stored cookie each time the activity comes
        // to the front.
        ColgNetwork.requestForPMNum(UserSettingManager.getCookie(this));
        if(viewThreadFragment != null)
            viewThreadFragment.scrollToLastPosition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with request code 0 are ignored; any other code is handed to the Tencent SDK so
        // a share started here can report back through a new BaseUiListener.
        if(requestCode != 0){
            Tencent.onActivityResultData(requestCode,resultCode,data,new BaseUiListener());
        }
    }

    @Override
    public void onItemSelected(String emotion) {
        // The emoticon itself is not used here; only the flag matters to the layout listener.
        isEmotionSeleted = true;
    }

    /**
     * Changes the editor hint to "reply:" plus the author and stores the quote and post id, so the
     * next send becomes a quote reply, then opens the editor.
     */
    public void setQuoteText(String author,String queText,String pid){
        replyLayout.setTextHint("回复:"+author);
        quoteText = queText;
        this.pid = pid;
        popReplyLayout();
    }

    public void setReplyBarEnable(boolean enable){
        if(enable)
            replyBar.setVisibility(View.VISIBLE);
        else
            replyBar.setVisibility(View.GONE);
    }

    /**
     * Remembers that the keyboard was seen open, so the close handling runs once per close rather
     * than on every layout pass.
     */
    private boolean wasKeyboardOpen = false;

    @Override
    public void onBackPressed() {
        // The reply layout gets the back press first, then the fragment; the activity finishes
        // only when neither reports that it handled it.
        if(!replyLayout.onBackPressed() && !viewThreadFragment.onBackPressed()){
            if(isNewThreadEnter)
                setResult(1023);
            finish();
        }
    }
    LinearLayout rootView;

    /**
     * Runs on every layout pass of the root view and compares the full root height with the
     * visible window frame.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout(){
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // E.g. root height 1920 with a visible frame from 72 to 1000 gives 1920 - 928 = 992,
            // above 300, so the keyboard is treated as open; a frame from 72 to 1920 gives 72 and
            // counts as closed.
            int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
            if(heightDiff > 300){
                wasKeyboardOpen = true;
                replyBar.setVisibility(View.GONE);
                if(isJumpPageShow){
                    pageJumper.setVisibility(View.VISIBLE);

                }
                else{
                    replyLayout.setVisibility(View.VISIBLE);
                }
                System.out.println("keyboard.open");
            }
            else{
                // The panels are reset only after a real open-to-closed change, and not when an
                // emoticon was just picked or the emoticon window is showing, since that window
                // can take the keyboard's place while the editor must stay up.
                if(wasKeyboardOpen && !isEmotionSeleted){
                    if(!replyLayout.isEmtionWindowShow()) {
                        wasKeyboardOpen = false;
                        replyBar.setVisibility(View.VISIBLE);
                        pageJumper.setVisibility(View.GONE);
                        replyLayout.setVisibility(View.GONE);
                        isJumpPageShow = false;
                        isReplyShow = false;
                        if(replyLayout.textHasContent())
                            replyBtn.setText("草稿待发送");
                        else
                            replyBtn.setText("回复:楼主");
                    }
                }else{
                    // Reached when the keyboard was not open or an emoticon was just picked;
                    // either way the one-shot emoticon flag is cleared.
                    isEmotionSeleted = false;
                }
                System.out.println("keyboard.hide");
            }
        }
    };

    /**
     * The popup menu is built on the first call and cached in the field; later calls only position
     * and show it again.
     */
    void popupWindow(){
        if(popupWindow == null){
            View v = LayoutInflater.from(this).inflate(R.layout.view_thread_popup_menu,null);
            // pWindow is final so the button listeners can dismiss this same window after running
            // their action.
            final PopupWindow pWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                ImageButton fav = (ImageButton)v.findViewById(R.id.add_fav);
                CommonUtil.buttonEffect(fav);
                fav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFavorite();
                        pWindow.dismiss();
                    }
                });

                ImageButton share = (ImageButton)v.findViewById(R.id.share);
                CommonUtil.buttonEffect(share);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupShareWindow();
                        pWindow.dismiss();
                    }
                });

                ImageButton font = (ImageButton)v.findViewById(R.id.change_font);
                CommonUtil.buttonEffect(font);
                font.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FontSizeSelectionWindow fontSizeSelectionWindow = new FontSizeSelectionWindow(ViewThreadActivity.this);
                        fontSizeSelectionWindow.showFontSetting(ViewThreadActivity.this);
                        pWindow.dismiss();
                    }
                });
            } catch (Exception e) {
                // A failure while wiring the buttons is only printed; the window is still cached
                // and shown.
                e.printStackTrace();
            }
            popupWindow = pWindow;
            // Transparent background, outside touch and focus are set together so a tap outside
            // the popup closes it.
            ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT);
            popupWindow.setBackgroundDrawable(cd);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }

        int offsetX = (toolbar.getWidth())-popupWindow.getWidth()-5;
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        // update applies the animation style to the already cached window before it is shown
        // again.
        popupWindow.update();
        popupWindow.showAsDropDown(toolbar,offsetX,0);

    }



    /**
     * Posts the favorite form using whatever formhash HttpJumper holds; getFormhash only fills it
     * when it is null, and the fetch is asynchronous.
     */
    void addFavorite(){
        try {
            FormEncodingBuilder bulder = new FormEncodingBuilder();
            bulder.add("formhash",HttpJumper.formhash)
                    .add("handlekey","k_favorite")
                    .add("description","")
                    .add("favoritesubmit","true");
            String url = HttpJumper.getAddFavThreadAddr(tid);
            ColgNetwork.loadPostRequestToJsonString(url, bulder.build(), new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(JsonObject jsonObject) {
                    if(jsonObject!=null){
                        // The server text is read from Variables.Message.messagestr and shown on
                        // the UI thread, because the callback may not run on it.
                        JsonObject obj = JsonUtil.getJsonObjectIfExists(jsonObject,"Variables");
                        obj =  JsonUtil.getJsonObjectIfExists(obj,"Message");
                        final String messageStr = obj.get("messagestr").getAsString();
                        obj.get("messageval").getAsString();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showMessage(messageStr,ViewThreadActivity.this);
                            }
                        });

                    }
                }
            }, UserSettingManager.getCookie(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A new full-screen share window is built on each call; only the cancel button dismisses it,
     * the share buttons leave it open.
     */
    void popupShareWindow(){
        View v = getLayoutInflater().inflate(R.layout.share_layout, null);
        final PopupWindow popupWindow = new PopupWindow(v,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        Button b = (Button)v.findViewById(R.id.share_cancel);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        v.findViewById(R.id.share_qq)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The source tag passed into the share link tells QQ shares apart from
                        // Qzone shares.
                        String source = "androidqq";
                        CommonUtil.shareToQQ(subject,msg, HttpJumper.getShareURL(tid,source),ViewThreadActivity.this, new BaseUiListener());
                    }
                });

        v.findViewById(R.id.share_qzone)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String source = "androidqzone";
                        CommonUtil.shareToQQzone(subject,msg, HttpJumper.getShareURL(tid,source),ViewThreadActivity.this, new BaseUiListener());
                    }
                });

        v.findViewById(R.id.share_wechat)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // WeChat, Weibo and friends sharing only show a "not yet available" toast.
                        ToastUtil.showMessage("暂未开放",ViewThreadActivity.this);
                    }
                });

        v.findViewById(R.id.share_weibo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showMessage("暂未开放",ViewThreadActivity.this);
                    }
                });

        v.findViewById(R.id.share_friend)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showMessage("暂未开放",ViewThreadActivity.this);
                    }
                });

        popupWindow.showAsDropDown(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only logs the item; toolbar item clicks are handled by the listener set in
        // onCreateOptionsMenu.
        System.out.println("hit "+item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource follows the night theme, like the navigation icon in onCreate.
        int res = R.menu.view_thread_menu;
        if(CommonUtil.isNightTheme(this)){
            res = R.menu.night_view_thread_menu;
        }
        getMenuInflater().inflate(res,menu);
        // The click listener is set again each time the menu is created, e.g. after
        // invalidateOptionsMenu; it opens the popup menu or reloads the page.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id){
                    case R.id.dropdown_menu:
                        popupWindow();
                        break;
                    case R.id.menu_refresh:
                        viewThreadFragment.refreshPage();
                    default:
                        break;
                }
                return true;
            }
        });
        return true;
    }

    /**
     * The toolbar navigation icon leads to the same path as the hardware back button.
     */
    @Override
    public void onClick(View v) {
        onBackPressed();
    }
    /**
     * Fetches the formhash only when none is cached; the value arrives later in the callback, so a
     * send right after this call may still see null.
     */
    public void getFormhash(){
        if(HttpJumper.formhash == null) {
            String url = HttpJumper.GET_POST_FORMHASH();
            ColgNetwork.loadGetReqestToJsonString(url, new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(JsonObject jsonObject) {
                    if(jsonObject == null) return;
                    // toString on a JSON string keeps its surrounding quotes, so they are stripped
                    // before the token is stored.
                    HttpJumper.formhash = jsonObject.get("Variables").getAsJsonObject().get("formhash").toString().replace("\"","");
                }
            }, UserSettingManager.getCookie(this));
        }
    }

    /**
     * Fragment font refresh is posted to the UI thread, as this callback may not run on it.
     */
    @Override
    public void onFontSizeChanged() {
        if(viewThreadFragment != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewThreadFragment.notifyFontSizeChanged();
                }
            });
        }
    }

    /**
     * Builds and posts a reply: a plain reply when pid is null, otherwise a quote reply to that
     * post whose text starts with the quoted text.
     */
    void sendReplyPost(String text){
        FormUTFEncodingBuilder bulder = new FormUTFEncodingBuilder();
        bulder.add("formhash",HttpJumper.formhash)
                .add("mobiletype","2");
        String url;
        if(pid == null)
            url = HttpJumper.GET_REPLY_POST_ADDR(tid);
        else{
            bulder.add("reppid",pid)
                    .add("reppost",pid);

            if(quoteText!=null){
                // E.g. quote "hi" and reply "ok" are sent as "[quote]hi[/quote]ok".
                text = "[quote]"+quoteText+"[/quote]"+text;
            }
            url = HttpJumper.GET_REPLY_QUOTE_ADDR(tid,pid);
        }
        bulder.add("message",text);
        RequestBody formBody = bulder.build();
        CommonUtil.hideInputMethod(this);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(formBody);
        Set<String> cookie = UserSettingManager.getCookie(this);
        if(cookie != null){
            StringBuilder stringBuilder = new StringBuilder();
            // The stored cookie set is joined with ";" after each entry, e.g. {"a=1","b=2"} gives
            // "a=1;b=2;" in the set's iteration order.
            for(String c:cookie){
                stringBuilder.append(c).append(";");
            }
            requestBuilder.addHeader("Cookie",stringBuilder.toString());
        }
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sends versionCode|model|Android release to the server; versionCode stays 0 if the
        // package lookup fails.
        String info = version+"|"+Build.MODEL+"|"+Build.VERSION.RELEASE;
        requestBuilder.addHeader("colg_app_info",info);
        Request request = requestBuilder.build();
        ColgNetwork.loadPostRequestWithHeader(request, new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // Quote state is cleared and the send button enabled again for any response,
                // failed or not, so the next send starts as a plain reply.
                ViewThreadActivity.this.quoteText = null;
                ViewThreadActivity.this.pid = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        replyLayout.setSendButtonEndable();
                    }
                });
                if(jsonObject == null){
                    ToastUtil.showMessage("发送失败",ViewThreadActivity.this);
                }else{
                    successReply(jsonObject);
                }
            }
        },cookie);

        // Shown at once after the request is queued, before any response comes back.
        ToastUtil.showMessage("请求已发出，请等待",this);
    }


    /**
     * Shows the server response, puts the same fragment instance back into the posts container,
     * relinks it to this activity and reloads the current page so the new reply shows.
     */
    void successReply(JsonObject jsonObject){
        ToastUtil.showMessage(jsonObject,this);
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.posts_container,viewThreadFragment)
                .commit();
        viewThreadFragment.setParentActivity(this);
        viewThreadFragment.reloadCurrentPage();
    }


    @Override
    public void onSendButtonClick(String text) {
        sendReplyPost(text);
    }

    /**
     * Turns Tencent SDK share callbacks into toasts; onComplete expects the response to be a
     * JSONObject, and an error without detail is shown as "noqq".
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete((JSONObject)response);
        }
        protected void doComplete(JSONObject values) {
            ToastUtil.showMessage("share ok",ViewThreadActivity.this);
        }

        @Override
        public void onError(UiError e) {
            if(e.errorDetail == null)
                ToastUtil.showMessage("noqq",ViewThreadActivity.this);
            else
            ToastUtil.showMessage("share fail:"+e.errorDetail,ViewThreadActivity.this);
        }

        @Override
        public void onCancel() {
            ToastUtil.showMessage("share cancel",ViewThreadActivity.this);
        }

    }
}
