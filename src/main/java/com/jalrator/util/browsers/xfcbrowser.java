/*
 * Sets up a WebView for a floating browser window. It turns on JavaScript and DOM storage, fits
 * pages to the width, and allows pinch zoom without on-screen buttons. It uses the launcher's
 * User-Agent when one is set. http and https links stay in the WebView, and any other scheme is
 * sent to the system as an ACTION_VIEW intent.
 */
package com.jalrator.util.browsers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrator.activity.main;

/**
 * 悬浮窗浏览器的 WebView 配置：JS、DOM 存储、UA，http(s) 链接在窗口内打开
 */
public class xfcbrowser {

    private final WebView webView;
    private final Activity activity;

    @SuppressLint("SetJavaScriptEnabled")
    public xfcbrowser(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // A null or empty main.User_Agent leaves the WebView's default agent in place.
        if (main.User_Agent != null && !main.User_Agent.isEmpty()) {
            settings.setUserAgentString(main.User_Agent);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                // 其它协议交给系统（未安装对应应用则忽略）
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    xfcbrowser.this.activity.startActivity(intent);
                } catch (Exception ignored) { }
                // Returning true keeps the WebView from loading the scheme itself, even when
                // startActivity threw because no app handles it.
                return true;
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
