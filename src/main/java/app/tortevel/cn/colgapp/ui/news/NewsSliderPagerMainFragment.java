/*
 * Hosts the news section as swipeable pages under a tab strip, with one page per category. The
 * view is built once and reused. The pager gets an adapter backed by the child fragment manager,
 * since the pages are nested inside this fragment, and the tab strip is bound to that pager.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.PagerSlidingTabStrip;
import app.tortevel.cn.colgapp.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻用户界面内嵌Fragment
 */
public class NewsSliderPagerMainFragment extends BaseFragment {
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.news_main_page, container, false);
            tabs = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.main_page_tabs);
            pager = (ViewPager) fragmentView.findViewById(R.id.view_pager);
            MyPagerAdapter adapter = new MyPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
            tabs.setViewPager(pager);
        }
        return fragmentView;
    }

    @Override
    public void InitToolBarIcon() {

    }

    private class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles and category ids are parallel lists: index i gives both the title of tab i
         * and the id its page is created from, so they must grow together.
         */
        private List<String> catalogs = new ArrayList<String>();
        private ArrayList<String> tids = new ArrayList<String>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            catalogs.add("头条");
            catalogs.add("新闻");
            catalogs.add("活动");
            tids.add("1");
            tids.add("2");
            tids.add("3");
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when a page's fragment is not already held by
            // the fragment manager; the factory builds that page from the category id at the same
            // index.
            return NewsCategoryFragmentFactory.getFragment(tids.get(position));
        }

        @Override
        public int getCount() {
            // The page count follows the titles list, so tids must hold at least as many entries
            // for getItem to succeed.
            return catalogs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return catalogs.get(position);
        }
    }
}
