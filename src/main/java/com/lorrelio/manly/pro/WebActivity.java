/*
 * Displays one fixed remote page in a WebView with a close button. Links the page follows are
 * loaded in the same WebView rather than in a separate browser.
 */
package com.lorrelio.manly.pro;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.widget.ClickListener;

public class WebActivity extends AnalyticActivity {

    private View closeButton;
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        closeButton = findView(R.id.close_btn);
        webView = (WebView) findView(R.id.web_view);
        closeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.loadUrl("https://content.example/api/app/plusDesc");
        WebSettings mWebSettings = webView.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        mWebSettings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode makes the page lay out at its own width and
        // zoom out to fit the screen.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // Both overloads load the requested URL in this same view and return true, so navigation
        // stays inside the activity. The request-based overload is called on Lollipop and later,
        // the String overload on older versions.
        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }
}
