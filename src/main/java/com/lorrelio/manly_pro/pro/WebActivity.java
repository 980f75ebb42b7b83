/*
 * Shows the page at server_url + "manly/plusDesc" in a WebView with JavaScript and wide-viewport
 * layout enabled. Every followed link stays inside that view, and the close button finishes the
 * activity.
 */
package com.lorrelio.manly_pro.pro;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;

public class WebActivity extends AnalyticActivity {

    private View closeButton;
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        this.closeButton = findView(R.id.close_btn);
        this.webView = findView(R.id.web_view);
       this.closeButton.setOnClickListener(new SingleClickListener() {
           @Override
           public void onSafeClick(View v) {
               WebActivity.this.finish();
           }
       });

        // Plain concatenation, so the server_url resource must end with a slash for the path to
        // join correctly.
        webView.loadUrl(getString(R.string.server_url) + "manly/plusDesc");

        //Web view 设置
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // Together these lay the page out at its declared viewport width and zoom out so it fits
        // the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // The request-based override serves API 21 and up, and the string one serves older
        // versions. Both load the URL in this same view and return true, so no other app handles
        // it.
        webView.setWebViewClient(new WebViewClient(){

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;//返回false跳转到手机浏览器
            }
        });
    }
}
