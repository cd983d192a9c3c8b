/*
 * Hosts the home screen's tabbed pager. On first view creation it requests the homepage index,
 * turns each entry of the response's DATA array into a label record whose pid is cut from its URL,
 * and then builds a pager adapter on the UI thread. Each page comes from
 * NewsCategoryFragmentFactory, keyed by its tab index. The inflated view is kept in fragmentView
 * and reused, so a recreated view skips inflation and rebuilds the adapter from labels that are
 * already loaded. Pages are recorded in registeredFragments as they are instantiated, so the tab
 * listener can ask a newly selected page to load its data.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.data.HomeLabelData;
import app.tortevel.cn.colgapp.ui.PagerSlidingTabStrip;
import app.tortevel.cn.colgapp.ui.base.BaseFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.JsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的最顶层Fragment，包含主界面的所有目录
 */
public class HomeTabHostFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; the network callbacks check it for null so no
     * dialog or adapter work runs while the fragment is detached.
     */
    Activity mActivity;
    /**
     * Null until the first successful load; its length then fixes the tab count of every adapter
     * built afterwards.
     */
    HomeLabelData[] homeLabelDatas;
    //Tab条
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    //Fragment的存储容器
    SparseArray<Fragment> registeredFragments = new SparseArray<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener setup happen only once per fragment instance; later calls return
        // the same view.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.news_main_page, container, false);

            //绑定控件
            tabs = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.main_page_tabs);
            pager = (ViewPager) fragmentView.findViewById(R.id.view_pager);

            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The first tab is never asked to load on selection; the others load only when
                    // their fragment implements iViewpagerLoadOnFocus. A position that has not
                    // been instantiated yet gives null from the SparseArray, and instanceof is
                    // false for null, so nothing happens.
                    if (position != 0) {
                        Fragment mFragment = registeredFragments.get(position);
                        if (mFragment instanceof iViewpagerLoadOnFocus) {
                            iViewpagerLoadOnFocus fragment = (iViewpagerLoadOnFocus) mFragment;
                            fragment.loadData();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first view fetches the labels; a recreated view reuses the labels it already has
        // instead of requesting them again.
        if (homeLabelDatas == null) {
            loadPage();
        } else
            setupAdapter();
    }

    void loadPage() {
        // Fetches the homepage index with no extra argument and a 6000 timeout value; UI work from
        // the callback is posted through runOnUiThread.
        ColgNetwork.loadGetReqestToJsonString(HttpJumper.getHomepageIndex(), new ColgNetwork.NetworkCallback() {
            @Override
            public void onHttpStringRecieve(JsonObject jsonObject) {
                // A null response counts as a failed request: a dialog offers a retry, which calls
                // loadPage again, or a dismiss that leaves the pager empty.
                if (jsonObject == null) {
                    if (mActivity == null)
                        return;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(mActivity)
                                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            loadPage();
                                        }
                                    })
                                    .setTitle("有错误出现，是否重试").show();
                        }
                    });
                    return;
                }

                JsonArray array = JsonUtil.getJsonArrayIfExists(jsonObject, "DATA");
                // A response without a DATA array ends silently and no adapter is built.
                if (array == null)
                    return;
                // The array is allocated only once, so a later load loops over the original length
                // and reads that many entries from the new response.
                if (homeLabelDatas == null)
                    homeLabelDatas = new HomeLabelData[array.size()];
                for (int i = 0; i < homeLabelDatas.length; i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    HomeLabelData homeLabelData = new HomeLabelData();
                    homeLabelData.copyFromJson(obj);
                    homeLabelDatas[i] = homeLabelData;
                    // Each label keeps both its full url and the pid taken from it, which getItem
                    // passes on to the factory.
                    homeLabelDatas[i].pid = filterPID(homeLabelDatas[i].url);
                }
                if (mActivity != null)
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupAdapter();
                        }
                    });
            }
        }, null, 6000);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Returns the text between "?pid=" and "&page", or to the end if there is no "&page"; a url
     * without "?pid=" comes back unchanged. For example, in "x?pid=12&page=3" index1 is 1 and
     * index2 is 8, so substring(6, 8) gives "12".
     */
    String filterPID(String url) {
        int index1 = url.indexOf("?pid=");
        if (index1 != -1) {
            int index2 = url.indexOf("&page");
            url = url.substring(index1 + 5, index2 == -1 ? url.length() : index2);
        }
        return url;
    }

    void setupAdapter() {
        // A new adapter is built from homeLabelDatas on the child fragment manager, and the tab
        // strip is rebound so its titles match the new adapter.
        MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
    }

    public void changePage(int index) {
        // The index goes straight to the ViewPager.
        pager.setCurrentItem(index);
    }

    @Override
    public void InitToolBarIcon() {
    }

    /**
     * Tab titles come from the labels, and each tab id is its position as a string, which the
     * factory maps to a fragment type.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        private List<String> catalogs = new ArrayList<>();
        private ArrayList<String> tids = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < homeLabelDatas.length; i++) {
                catalogs.add(homeLabelDatas[i].label);
                tids.add("" + i);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager already holds for this position, or
            // a new one from getItem; either way it is recorded so the page-selection listener can
            // reach it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // getItem runs only when the manager holds no fragment for the position, so each
            // page's type and pid are fixed when it is first created.
            return NewsCategoryFragmentFactory.getFragment(tids.get(position), homeLabelDatas[position].pid);
        }

        @Override
        public int getCount() {
            return catalogs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return catalogs.get(position);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
