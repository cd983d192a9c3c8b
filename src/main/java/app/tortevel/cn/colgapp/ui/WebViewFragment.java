/*
 * Tab page showing a web page in a WebView with JavaScript enabled.
 */
package app.tortevel.cn.colgapp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 福利标签页
 */
public class WebViewFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and kept in the field, so returning to the tab reuses the view and the page
        // is not loaded again.
        if (webView == null) {
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("http://www.colg.cn/");
        }
        return webView;
    }
}
