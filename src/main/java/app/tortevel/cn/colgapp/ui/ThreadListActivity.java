/*
 * Hosts one forum's thread list and swaps other screens (new post, private messages, reply notes,
 * favorites, settings, feedback) over it in the same container. showFragment adds the chosen
 * fragment, hides the list, locks the drawer and records curTag. onCreateOptionsMenu then reads
 * curTag to choose the toolbar menu and its click listener. onAttachFragment keeps the latest
 * attached fragment so backToThreadList can remove it, show the list again and unlock the drawer.
 * A posted thread comes back through onHttpStringRecieve, which opens it with request code 1023;
 * returning from that screen goes back to the list.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.favorite.FavoriteThreadFragment;
import app.tortevel.cn.colgapp.ui.favorite.NoteListFragment;
import app.tortevel.cn.colgapp.ui.forums.ForumMainListFragment;
import app.tortevel.cn.colgapp.ui.pm.PMFragment;
import app.tortevel.cn.colgapp.ui.threads.fragments.PostNewThreadFragment;
import app.tortevel.cn.colgapp.ui.threads.fragments.ThreadListFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;

public class ThreadListActivity extends AppCompatActivity implements DrawerManager.DrawerManagerFragmentInterface, View.OnClickListener, ColgNetwork.NetworkCallback {
    DrawerManager drawerManager;
    ThreadListFragment listFragment;
    PMFragment pmFragment;
    PostNewThreadFragment newThreadFragment;

    String listFid;
    String text;
    Toolbar toolbar;

    /**
     * Tag of the screen now shown, one of the TAG_ constants below; it decides which menu is
     * inflated and whether back leaves the activity or returns to the list.
     */
    int curTag;

    /**
     * Most recently attached fragment, set in onAttachFragment; backToThreadList removes it.
     */
    Fragment currentFragment;


    /**
     * Screen identifiers passed to showFragment; of these only TAG_THR_LIST, TAG_NEW_POST and
     * TAG_PM get a toolbar menu.
     */
    final static int TAG_THR_LIST=0;
    final static int TAG_NEW_POST=1;
    final static int TAG_PM=2;
    final static int TAG_NOTE=3;
    final static int TAG_FAV=4;
    final static int TAG_SETTING=5;
    final static int TAG_FEEDBACK=6;    //意见反馈
    final static int TAG_BETA =7;    //Beta 测试


    /**
     * Rebuilding the drawer is posted as a message, so setupDrawer runs on a later pass of the
     * main loop instead of inside onResume.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            drawerManager.setupDrawer();
        }
    };



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each branch inflates the day or night variant of the menu and attaches the listener for
        // that screen; any other curTag returns false, so no menu is shown.
        if (curTag == TAG_PM)
        {
            int res = R.menu.send_pm;
            if (CommonUtil.isNightTheme(this))
                res = R.menu.night_send_pm;

            getMenuInflater().inflate(res, menu);
            toolbar.setOnMenuItemClickListener(pmMenuListener);
            return true;
        }

        if (curTag == TAG_NEW_POST) {
            int res = R.menu.post_new_thread_menu;
            if (CommonUtil.isNightTheme(this))
                res = R.menu.night_post_new_thread_menu;

            getMenuInflater().inflate(res, menu);
            toolbar.setOnMenuItemClickListener(postNewThreadLisener);

            return true;
        }

        if (curTag == TAG_THR_LIST) {
            int res = R.menu.thread_list_menu;
            if (CommonUtil.isNightTheme(this))
                res=R.menu.night_thread_list_menu;

            getMenuInflater().inflate(res, menu);
            toolbar.setOnMenuItemClickListener(mainPageListener);

            return true;
        }
        return false;
    }

    //发送新私信
    Toolbar.OnMenuItemClickListener pmMenuListener=new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning false reports the click as not handled.
            pmFragment.showNewPMFragment(null);
            return false;
        }
    };

    Toolbar.OnMenuItemClickListener mainPageListener=new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            String msg = "";
            // Only the new-thread item is handled; it switches to the post screen, and
            // showFragment rebuilds the menu for it.
            switch (menuItem.getItemId()) {
                case R.id.item_new_thread:
                    showFragment(TAG_NEW_POST);
                    break;
            }

            if (!msg.equals(""))
                Toast.makeText(ThreadListActivity.this, msg, Toast.LENGTH_SHORT).show();

            return true;
        }
    };


    Toolbar.OnMenuItemClickListener postNewThreadLisener=new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_post_new_thread:
                    boolean suc = false;

                    // Passes this activity, which implements the network callback below. On a true
                    // result the item is disabled so the same post cannot be sent twice; a fresh,
                    // enabled item appears only when the menu is inflated again.
                    suc = newThreadFragment.postNewThread(ThreadListActivity.this);

                    if (suc) {
                        ToastUtil.showMessage("请求已发出，请等待",ThreadListActivity.this);
                        menuItem.setEnabled(false);
                    }
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The launching intent must carry extras, because getExtras() returns null without them
        // and this line would throw. The forum id and name are kept so restartActivity can
        // relaunch with them.
        listFid =getIntent().getExtras().getString(ForumMainListFragment.FID);
        text = getIntent().getExtras().getString(ForumMainListFragment.FID_NAME);

        // The theme is applied before setContentView so the inflated views pick it up.
        CommonUtil.applyTheme(this);

        setContentView(R.layout.navigation_drawer);

        drawerManager=new DrawerManager(this);

        toolbar=(Toolbar)findViewById(R.id.toolbar);

        //设置状态栏

        CommonUtil.setupStatusBar(this, toolbar);


        drawerManager.setupDrawer();

        int res=  R.drawable.arrow_left ;
        if (CommonUtil.isNightTheme(this))
            res= R.drawable.night_arrow_left;

        toolbar.setNavigationIcon(res);

        setSupportActionBar(toolbar);
        CommonUtil.ApplyToolBarTextColor(this, toolbar);

        // Tapping the navigation arrow goes to onClick, which behaves like the back key.
        toolbar.setNavigationOnClickListener(this);


        TextView toolbarTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(text);

        // The built-in title is cleared because the forum name is shown in the custom
        // toolbar_title view instead.
        getSupportActionBar().setTitle("");


        setupThreadList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks the server for the private-message count on each resume, using the stored cookie.
        ColgNetwork.requestForPMNum(UserSettingManager.getCookie(this));
        Message msg= handler.obtainMessage();
        handler.sendMessage(msg);

        System.gc();
    }

    //先检查是不是私信，如果是的话检查里边有没有私信正在编辑状态
    @Override
    public void onBackPressed() {
        // Back is blocked only when the PM screen is current and its pressBack() returns false, so
        // it can handle its own editing state first. Otherwise back leaves the activity from the
        // list and returns to the list from any other screen.
        if (currentFragment!=pmFragment || pmFragment.pressBack())
        if (curTag == TAG_THR_LIST)
        {

            super.onBackPressed();
        }else
        {
            backToThreadList();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The list may not exist yet, hence the null check; when it does, it restores its last
        // scroll position after each resume.
        if (listFragment != null)
            listFragment.scrollToLastPosition();
    }

    @Override
    public void onClick(View view) {
        onBackPressed(); //点toolbar也执行backpress
    }


    //显示消息，收藏等Fragment
    @Override
    public void showFragment(int tag)
    {
        Fragment fragment=null;

        TextView toolbarTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setTitle("");

        switch (tag)
        {
            case TAG_NEW_POST:{
                // A fresh fragment is created on every call, so earlier state of that screen is
                // not reused.
                newThreadFragment = PostNewThreadFragment.newInstances(listFid);
                fragment=newThreadFragment;

                toolbarTitle.setText("发表新帖");
                curTag = TAG_NEW_POST;
                break;
            }
            case TAG_PM:{
                pmFragment=new PMFragment();
                fragment=pmFragment;

                toolbarTitle.setText("私信");
                curTag = TAG_PM;
                break;
            }
            case TAG_NOTE:{
                curTag = TAG_NOTE;
                fragment=NoteListFragment.newInstance();

                toolbarTitle.setText("回复提醒");
                break;
            }
            case TAG_FAV:{
                fragment=FavoriteThreadFragment.newInstance();
                curTag = TAG_FAV;

                toolbarTitle.setText("收藏");
                break;
            }
            case TAG_SETTING:{
                curTag = TAG_SETTING;
                fragment=SettingFragment.newInstance();

                toolbarTitle.setText("设置");
                break;
            }
            case TAG_FEEDBACK:{
                curTag=TAG_FEEDBACK;
                fragment=FeedbackFragment.newInstance();
                toolbarTitle.setText("反馈");
                break;
            }
            // Shows a toast only; curTag is left unchanged, so the current menu and back behaviour
            // stay as they were.
            case TAG_BETA:{
                ToastUtil.showMessage("暂未开放",this);
            }
        }

        // nothing to show, e.g. the beta entry
        if (fragment == null)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The new fragment is added on top of the list rather than replacing it, so the hidden
        // list keeps its state and scroll position.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.abc_shrink_fade_out_from_bottom)
                .add(R.id.container, fragment)
                .show(fragment)
                .hide(listFragment)
                .commit();

        // The drawer stays locked until backToThreadList unlocks it.
        drawerManager.lockDrawer();

        // Rebuilds the toolbar menu for the new curTag through onCreateOptionsMenu.
        invalidateOptionsMenu();
    }

    @Override
    public AppCompatActivity getAttachedActivity() {
        return this;
    }

    @Override
    public void restartActivity() {
        // Flips the stored theme: night becomes the default theme, and anything else becomes
        // night.
        if (CommonUtil.isNightTheme(this))
            UserSettingManager.setTheme(getString(R.string.default_theme), this);
        else
            UserSettingManager.setTheme(getString(R.string.night_theme), this);

        // The activity is finished and started again with the same forum id and name, so the new
        // instance reopens the same list in the new theme; hasThemeChanged is set as a shared flag
        // for other code to read.
        finish();
        CommonUtil.hasThemeChanged = true;
        Intent intent = new Intent(this,getClass());
        intent.putExtra(ForumMainListFragment.FID, listFid);
        intent.putExtra(ForumMainListFragment.FID_NAME, text);
        startActivity(intent);
    }

    //关闭输入法
    void closeInput()
    {
        //关闭输入法
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the soft keyboard using the window token of the root view; flag 0 asks for no
        // special hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),
                0);
    }

    //记录当前fragment
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every attach overwrites the value, so currentFragment is whichever fragment was attached
        // last, the thread list included.
        currentFragment = fragment;
    }

    void backToThreadList(){
        try {
            closeInput();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.abc_shrink_fade_out_from_bottom);
            System.out.println(currentFragment);
            // The list fragment is never removed, only shown again; any other current fragment is
            // removed, which discards its state.
            if (currentFragment != listFragment)
                ft.remove(currentFragment);
            ft.show(listFragment);
            ft.commit();
            // curTag is reset so the next back press leaves the activity and the menu rebuilt
            // below is the list menu.
            curTag = TAG_THR_LIST;

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            TextView toolbarTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
                            toolbarTitle.setText(text);
                            getSupportActionBar().setTitle("");
                        }
                    });

            invalidateOptionsMenu(); //菜单重绘

            // Reverses the lock set in showFragment.
            drawerManager.unlockDrawer();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupThreadList() {
        listFragment= ThreadListFragment.newInstances(listFid);
        // replace clears whatever the container holds; it is called once from onCreate to install
        // the list.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,listFragment).commit();
    }

    @Override
    public void onHttpStringRecieve(final JsonObject jsonObject) {
        // Only a true result from ToastUtil.showMessage opens the new thread.
        if (ToastUtil.showMessage(jsonObject, this))
        {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            closeInput();

                            Toast.makeText(ThreadListActivity.this,"发帖成功，正在进入主题页",Toast.LENGTH_SHORT).show();
                            JsonObject postJson= jsonObject.get("Variables").getAsJsonObject();
                            // toString() returns the element's JSON text, so a string id keeps its
                            // quotes; trimJsonString is applied to tid before it goes into the
                            // intent.
                            String tid=postJson.get("tid").toString();
                            String pid=postJson.get("pid").toString();

                            Intent intent=new Intent(ThreadListActivity.this,ViewThreadActivity.class);
                            intent.putExtra("tid", ColgNetwork.trimJsonString(tid));
                            intent.putExtra("enterNewThread", true);

                            // Request code 1023 marks this launch; when the thread view returns,
                            // onActivityResult goes back to the list, which closes the post
                            // screen.
                            ThreadListActivity.this.startActivityForResult(intent, 1023);

                        }
                    }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 127 with result 128 rebuilds the drawer; other codes and results are ignored.
        if (requestCode == 1023) {
            backToThreadList();
        } else if (requestCode == 127 && resultCode == 128) {
            drawerManager.setupDrawer();
        }
    }
}
