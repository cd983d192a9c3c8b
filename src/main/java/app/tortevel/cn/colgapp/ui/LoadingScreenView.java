/*
 * Wraps a loading view that is inflated, added to a container in a hidden state, and later
 * switched between VISIBLE and GONE by callers. getInstance creates the wrapper and attaches the
 * view in one step, so showLoadingScreen and hideLoadingScreen are usable right after it returns.
 */
package app.tortevel.cn.colgapp.ui;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingScreenView {
    View loadingScreen;
    public static LoadingScreenView getInstance(@LayoutRes int layout, LayoutInflater inflater,ViewGroup container){
        LoadingScreenView loadingScreenView=new LoadingScreenView();
        View view=inflater.inflate(layout,container,false);
        loadingScreenView.addLoadingScreen(view,container);
        return loadingScreenView;
    }
    public void showLoadingScreen(){
        loadingScreen.setVisibility(View.VISIBLE);
    }
    public void hideLoadingScreen(){
        loadingScreen.setVisibility(View.GONE);
    }
    public void addLoadingScreen(View loadingScreen,ViewGroup container){
       this.loadingScreen=loadingScreen;
        hideLoadingScreen();
        this.loadingScreen.setVisibility(View.GONE);
       container.addView(loadingScreen);
    }
}
