/*
 * Shows one web page full screen. The page URL comes from the intent's "link" extra, the header
 * text comes from its "title" extra, and a close icon finishes the activity.
 */
package com.jalrator.activity.cdjs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;

public class vwsort extends BaseActivity
{
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.cdjs_vwsort);
        web = (WebView) findViewById(R.id.web);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        // The settings are applied before loadUrl, so the first page load already runs with
        // JavaScript and DOM storage enabled.
        setwebsetting(this);
        web.loadUrl(getIntent().getStringExtra("link"));
        ImageView end = (ImageView) findViewById(R.id.end);
        // The close icon is tinted white with a color filter.
        end.setColorFilter(Color.parseColor("#ffffff"));
        end.setOnClickListener(v -> {
        finish();
        });

    }


    /**
     * This works on the web field, so it must run after findViewById has assigned it. Setting a
     * plain WebViewClient keeps link navigation inside this WebView instead of handing it to
     * another app.
     */
    private void setwebsetting(Context context){
        // 获取WebView的设置对象
        WebSettings webSettings = web.getSettings();
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        // 媒体播放需要用户手势触发
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        // 设置WebView缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置WebChromeClient来处理Alert、Prompt等弹窗
        web.setWebChromeClient(new WebChromeClient());
        // 设置WebViewClient以处理页面导航等事件
        web.setWebViewClient(new WebViewClient());
    }
}
