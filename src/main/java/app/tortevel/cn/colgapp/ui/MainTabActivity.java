/*
 * Hosts the main screen, where a drawer-equipped toolbar sits over one container that starts with
 * MainTabFragment and can hold one secondary screen on top of it (private messages, reply notices,
 * favorites, settings or feedback). showFragment adds the secondary fragment, hides the list,
 * swaps the drawer icon for a back arrow and locks the drawer, and backToThreadList undoes all of
 * that and restores the saved toolbar title. curTag records which screen is in front and drives
 * both back-key handling and the options menu. The toolbar title also follows tab changes
 * forwarded by the fragment's tab host.
 */
package app.tortevel.cn.colgapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.favorite.FavoriteThreadFragment;
import app.tortevel.cn.colgapp.ui.favorite.NoteListFragment;
import app.tortevel.cn.colgapp.ui.pm.PMFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.CommonUtil;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

public class MainTabActivity extends AppCompatActivity implements View.OnClickListener,
        DrawerManager.DrawerManagerFragmentInterface, TabHost.OnTabChangeListener {

    /**
     * Root tab fragment created in setupThreadList. It is kept so a secondary screen can hide it
     * and backToThreadList can show it again with its state intact.
     */
    MainTabFragment listFragment;
    /**
     * Last fragment attached to this activity's manager, set in onAttachFragment. After
     * showFragment it is the secondary screen, which backToThreadList removes.
     */
    Fragment currentFragment;
    Toolbar toolbar;
    DrawerManager drawerManager;
    /**
     * Assigned only when the message screen is opened. onBackPressed compares currentFragment
     * against it and the menu listener calls into it.
     */
    PMFragment pmFragment;
    /**
     * Toolbar title captured just before a secondary screen overwrites it, and put back by
     * backToThreadList.
     */
    String previousTitle;
    /**
     * Posting any message here rebuilds the drawer from the message queue of the thread that
     * created the activity, so the rebuild runs after the current callback returns.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            drawerManager.setupDrawer();
        }
    };

    /**
     * drawermang fragment needs
     */
    static final int TAG_MAIN = 0;
    /**
     * Screen identifiers passed to showFragment and stored in curTag. TAG_MAIN means the tab list
     * is in front.
     */
    static final int TAG_PM = 2;
    static final int TAG_NOTE = 3;
    static final int TAG_FAV = 4;
    static final int TAG_SETTING = 5;
    static final int TAG_FEEDBACK = 6;
    static final int TAG_BETA = 7;

    /**
     * Starts at 0, which is TAG_MAIN, through default field initialisation.
     */
    int curTag;

    /**
     * The theme is applied before setContentView so the inflated layout uses its attributes. The
     * action bar title is blanked because the toolbar_title TextView shows the title instead. The
     * thread list is attached last, once the toolbar and drawer exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.applyTheme(this);
        setContentView(R.layout.navigation_drawer);
        drawerManager = new DrawerManager(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        CommonUtil.setupStatusBar(this, toolbar);
        drawerManager.setupDrawer();
        CommonUtil.ApplyToolBarTextColor(this, toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("首页");
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        setupDrawerNavigationButton();
        setupThreadList();
    }

    /**
     * Uses the night icon under the night theme. Clicks go to onClick, which hands the tap to the
     * drawer manager.
     */
    void setupDrawerNavigationButton() {
        int res = R.drawable.menu_drawer;
        if (CommonUtil.isNightTheme(this)) {
            res = R.drawable.night_menu_drawer;
        }
        toolbar.setNavigationIcon(res);
        toolbar.setNavigationOnClickListener(this);
    }

    /**
     * Back arrow resolved from the current theme's arrow_left attribute. Tapping it returns to the
     * tab list instead of opening the drawer.
     */
    void setupBackNavigationButton() {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.arrow_left, outValue, true);
        toolbar.setNavigationIcon(outValue.resourceId);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToThreadList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests the private-message count with the stored cookie, then queues a drawer rebuild
        // through the handler.
        ColgNetwork.requestForPMNum(UserSettingManager.getCookie(this));
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);

        // Also rebuilds at once, so each resume sets the drawer up twice: once now and once when
        // the queued message runs.
        if (drawerManager != null) {
            drawerManager.setupDrawer();
        }

        System.gc();
    }

    /**
     * True for two seconds after the first back press on the tab list. A second press inside that
     * window exits.
     */
    private boolean doubleBackToExitPressedOnce;

    @Override
    public void onBackPressed() {
        // On the message screen the fragment gets the press first. A false result from pressBack
        // ends the handling here.
        if( currentFragment == pmFragment ) {

            if( !pmFragment.pressBack() )
                return;

        }
        // If the drawer manager reports that it handled the press, nothing else runs.
        if (drawerManager.onBackPressed())
            return;

        // Example: the first press on the list shows the toast and sets the flag. Another press
        // within 2000 ms runs the default back handling. After 2000 ms the posted runnable clears
        // the flag and counting starts over. On any other screen the press returns to the list
        // instead.
        if (curTag == TAG_MAIN) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "再按一次退出程序！", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            backToThreadList();
        }
    }



    @Override
    public void onClick(View v) {
        // Registered only on the drawer navigation icon, so every call toggles the drawer through
        // the manager.
        drawerManager.drawerBtnTapped();
    }

    /**
     * Called by the drawer to open a secondary screen over the list. The current title is saved
     * first, then each case creates the fragment, sets the title, installs the back arrow and
     * records curTag. The fragment is added rather than replaced, and the list is only hidden, so
     * the list keeps its state. TAG_BETA only shows a toast, unlocks the drawer and returns before
     * any transaction.
     */
    @Override
    public void showFragment(int tag) {
        Fragment fragment = null;
        drawerManager.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setTitle("");
        previousTitle = toolbarTitle.getText().toString();
        switch (tag) {

            case TAG_PM:
                pmFragment  = new PMFragment();
                fragment = pmFragment;
                toolbarTitle.setText("私信");
                setupBackNavigationButton();
                curTag = TAG_PM;
                break;

            case TAG_NOTE:
                curTag = TAG_NOTE;
                fragment = NoteListFragment.newInstance();
                setupBackNavigationButton();
                toolbarTitle.setText("回复提醒");
                break;

            case TAG_FAV:
                fragment = FavoriteThreadFragment.newInstance();
                setupBackNavigationButton();

                curTag = TAG_FAV;
                toolbarTitle.setText("收藏");
                break;
            case TAG_SETTING:
                curTag = TAG_SETTING;
                fragment = SettingFragment.newInstance();
                toolbarTitle.setText("设置");
                setupBackNavigationButton();
                break;
            case TAG_FEEDBACK:
                curTag = TAG_FEEDBACK;
                fragment = FeedbackFragment.newInstance();
                setupBackNavigationButton();
                toolbarTitle.setText("反馈");
                break;
            case TAG_BETA:
                ToastUtil.showMessage("暂未开放", this);
                drawerManager.unlockDrawer();
                return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.abc_shrink_fade_out_from_bottom)
                .add(R.id.container, fragment).show(fragment).hide(listFragment).commit();

        drawerManager.lockDrawer();
        // Rebuilds the menu so onCreateOptionsMenu can add the send item when curTag is TAG_PM.
        invalidateOptionsMenu();
    }

    @Override
    public AppCompatActivity getAttachedActivity() {
        return this;
    }

    /**
     * Flips the stored theme between default and night, then finishes and starts a fresh instance.
     * hasThemeChanged makes the new MainTabFragment's onResume clear the flag and recreate once
     * more with the theme applied.
     */
    @Override
    public void restartActivity() {
        if (CommonUtil.isNightTheme(this)) {
            UserSettingManager.setTheme(getString(R.string.default_theme), this);
        } else {
            UserSettingManager.setTheme(getString(R.string.night_theme), this);
        }
        finish();
        CommonUtil.hasThemeChanged = true;
        Intent intent = new Intent(this, getClass());
        startActivity(intent);
    }

    /**
     * Hides the soft keyboard using the window's root token, so no focused view is needed.
     */
    void closeInput() {
        InputMethodManager inManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView()
                .getWindowToken(), 0);
    }

    /**
     * Every fragment attached to this manager becomes currentFragment, listFragment included.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        currentFragment = fragment;
    }

    /**
     * Reverses showFragment. It unlocks the drawer, restores the menu icon, hides the keyboard,
     * removes the secondary fragment, shows the list and resets curTag to TAG_MAIN. Any exception
     * is printed and swallowed.
     */
    void backToThreadList() {
        drawerManager.unlockDrawer();
        setupDrawerNavigationButton();

        try {
            closeInput();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.abc_shrink_fade_out_from_bottom);

            // Skips the remove when the list is current, so the list itself is never removed.
            if (currentFragment != listFragment) {
                ft.remove(currentFragment);
            }

            ft.show(listFragment);
            ft.commit();
            curTag = TAG_MAIN;

            // The title restore is queued on the UI thread so it runs after this call completes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                    toolbarTitle.setText(previousTitle);
                }
            });

            invalidateOptionsMenu();
            drawerManager.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupThreadList() {
        listFragment = new MainTabFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, listFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 128 from a started activity rebuilds the drawer. All other codes are ignored
        // here.
        if (resultCode == 128) {
            drawerManager.setupDrawer();
        }

    }

    /**
     * Called by MainTabFragment's tab listener. The tab id, which is the tab's name, becomes the
     * toolbar title as is.
     */
    @Override
    public void onTabChanged(String tabId) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(tabId);
        getSupportActionBar().setTitle("");
    }

    /**
     * A menu exists only on the message screen, and the false result everywhere else shows none.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (curTag == TAG_PM) {
            int res = R.menu.send_pm;
            if (CommonUtil.isNightTheme(this))
                res = R.menu.night_send_pm;

            getMenuInflater().inflate(res, menu);
            // Item clicks go through this toolbar listener rather than onOptionsItemSelected.
            toolbar.setOnMenuItemClickListener(pmMenuListener);
            return true;
        }
        return false;
    }

    /**
     * Any item opens a new-message form in pmFragment with a null argument and does not consume
     * the click.
     */
    Toolbar.OnMenuItemClickListener pmMenuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            pmFragment.showNewPMFragment(null);
            return false;
        }
    };


}
