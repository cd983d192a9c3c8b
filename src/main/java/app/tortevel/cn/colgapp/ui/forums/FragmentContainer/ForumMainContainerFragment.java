/*
 * Hosts the forum tab. It keeps one container view across view recreations and, the first time its
 * activity is created, places a ForumMainPage into it through the base class's replaceFragment.
 */
package app.tortevel.cn.colgapp.ui.forums.FragmentContainer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.tortevel.cn.colgapp.R;
import app.tortevel.cn.colgapp.ui.base.BaseContainerFragment;
import app.tortevel.cn.colgapp.ui.forums.ForumMainPage;

public class ForumMainContainerFragment extends BaseContainerFragment{
    private boolean mIsViewInited=false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("ForumMainContainerFragment","tab 1 oncreateview");
        // The view is inflated only once, and later calls return the same view, so the child page
        // already placed in it is kept.
        if(fragmentView==null){
            fragmentView=inflater.inflate(R.layout.container_fragment,null);
        }
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("ForumMainContainerFragment","tab 1 container on activity created");
        // This guard adds the child page once, not again on each later onActivityCreated call for
        // this instance.
        if(!mIsViewInited){
            mIsViewInited=true;
            initView();
        }
    }

    private void initView(){
        Log.e("ForumMainContainerFragment","tab 1 init view");
        replaceFragment(new ForumMainPage(),true);
    }
}
