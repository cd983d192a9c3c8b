/*
 * Shows the forum's registration web page in a WebView that fills the activity, after applying the
 * user's day or night theme. JavaScript is enabled for the page, and the plain WebViewClient makes
 * links open inside this WebView instead of handing them to a browser app.
 */
package app.tortevel.cn.colgapp.ui.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.tortevel.cn.colgapp.util.CommonUtil;

/**
 * 注册界面：论坛的注册网页
 */
public class RegisterActivity extends AppCompatActivity {
    private static final String registerUrl = "https://bbs.colg.cn/member.php?mod=register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.applyTheme(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(registerUrl);
        setContentView(webView);
    }
}
