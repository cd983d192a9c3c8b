/*
 * Builds the forum home screen: a tab strip over a pager with one page per forum category.
 * onCreateView takes the forum list JSON from the cache in UserSettingManager. If none is cached,
 * it fetches the list from the network and caches it on success. Either way initForumData loads
 * the JSON into the bean from ForumInfoBean.getInstance() and builds the pager. Each page is a
 * ForumMainListFragment made from the bean's category at that position and the bean's forum map.
 */
package app.tortevel.cn.colgapp.ui.forums;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.beans.ForumInfoBean;
import app.tortevel.cn.colgapp.data.CatListData;
import app.tortevel.cn.colgapp.ui.PagerSlidingTabStrip;
import app.tortevel.cn.colgapp.ui.base.BaseContainerFragment;
import app.tortevel.cn.colgapp.util.ColgNetwork;
import app.tortevel.cn.colgapp.util.HttpJumper;
import app.tortevel.cn.colgapp.util.ToastUtil;
import app.tortevel.cn.colgapp.util.UserSettingManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class ForumMainPage extends BaseContainerFragment {

    private PagerSlidingTabStrip tabs ;
    private ViewPager pager;
    /**
     * Set in onAttach and used for settings, toasts and posting work to the UI thread.
     */
    Activity mActivity ;

    ForumInfoBean bean;
    View view;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so coming back to this fragment reuses the same
        // tabs and pager; the data load below still runs on every call.
        if(view == null) {
            view = inflater.inflate(R.layout.main_page_view, container, false);
            tabs = (PagerSlidingTabStrip)
                    view.findViewById(R.id.main_page_tabs);
            pager = (ViewPager) view.findViewById(R.id.main_page_content);
        }
        // use the cached forum list if present, otherwise fetch and cache it
        String json = UserSettingManager.getForumListJson(mActivity);
        // The cached path parses and builds the pager right away on the calling thread.
        if(json != null){
            JsonParser js = new JsonParser();
            JsonObject jsonObject = js.parse(json).getAsJsonObject();
            initForumData(jsonObject);
        }
        else {
            ColgNetwork.loadGetReqestToJsonString(HttpJumper.GET_FORUM_LIST_ADDR(), new ColgNetwork.NetworkCallback() {
                @Override
                public void onHttpStringRecieve(final JsonObject jsonObject) {
                    // On a failed request only a toast is shown; the pager stays empty and nothing
                    // is cached.
                    if(jsonObject == null){
                        ToastUtil.showMessage("网络似乎有点问题，等会再试试？",mActivity);
                    }
                    else{
                        // initForumData touches the pager and tabs, so it runs on the UI thread,
                        // and the JSON is cached only after it has been applied.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initForumData(jsonObject);
                                UserSettingManager.saveForunLIstJson(mActivity,jsonObject.toString());
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    void initForumData(JsonObject jsonObject){
        bean = ForumInfoBean.getInstance();
        bean.updateBean(jsonObject);
        ArrayList<CatListData> list = bean.getCatlist();

        // Tab titles are the category names in catlist order; getItem indexes the same catlist, so
        // titles and pages line up.
        ArrayList<String> strings = new ArrayList<>();
        for(CatListData data : list){
            strings.add(data.name);
        }
        // The child fragment manager is used because the pages live inside this fragment.
        ForumFragmentAdapter adapter = new ForumFragmentAdapter(getChildFragmentManager());
        adapter.setCatalogs(strings);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
    }

    public class ForumFragmentAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> catalogs = new ArrayList<>();


        public void setCatalogs(ArrayList<String> catalogs) {
            this.catalogs = catalogs;
        }

        public ForumFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            CatListData catListData = bean.getCatlist().get(position);

            return ForumMainListFragment.newInstances(bean.getForumDatas(),catListData);
        }

        /**
         * Returning null means the adapter keeps no saved fragment states for its pages.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page whenever the data set
         * changes.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The count follows the title list set in setCatalogs, which holds one entry per
            // category.
            return catalogs.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return catalogs.get(position);
        }
    }

}
