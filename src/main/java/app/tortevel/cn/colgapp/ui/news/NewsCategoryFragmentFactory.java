/*
 * Maps a category id string to its list fragment: "1" gets the headline list, "2" the common list,
 * and "3" and "4" share the event list.
 */
package app.tortevel.cn.colgapp.ui.news;

import android.support.v4.app.Fragment;

import app.tortevel.cn.colgapp.ui.base.BaseRecyclerViewFragment;

public class NewsCategoryFragmentFactory {

    public static Fragment getFragment(String categoryId) {
        BaseRecyclerViewFragment fragment;
        switch (categoryId) {
            case "1":
                fragment = new NewsHeadLineListFragment(categoryId);
                break;
            case "2":
                fragment = new NewsCommonListFragment(categoryId);
                break;
            case "3":
            case "4":
                fragment = new NewsEventListFragment(categoryId);
                break;
            default:
                // Unknown ids fall back to a common list built with "-1", not with the id passed
                // in.
                fragment = new NewsCommonListFragment("-1");
        }
        return fragment;
    }

}
