/*
 * Maps a tab id string to the fragment for that home tab: "0" gives the home page, "1" a headline
 * list and "3" a common list, both given the id and pid, and "2" an event list. Any other id gives
 * a common list built with "-1" for both arguments.
 */
package app.tortevel.cn.colgapp.ui.homepage;

import android.support.v4.app.Fragment;

public class NewsCategoryFragmentFactory {
    /**
     * 选取合适的主页目录Fragment
     *
     * @param categoryId TabId
     * @param pid 概括类
     * @return Fragment
     */
    public static Fragment getFragment(String categoryId, String pid) {
        Fragment fragment;
        switch (categoryId) {
            case "0":
                fragment = new HomePageFragment();
                break;
            case "1":
                fragment = new NewsHeadLineListFragment(categoryId, pid);
                break;
            case "2":
                fragment = new NewsEventListFragment();
                break;
            case "3":
                fragment = new NewsCommonListFragment(categoryId, pid);
                break;
            default:
                fragment = new NewsCommonListFragment("-1", "-1");
        }
        return fragment;
    }
}
