package com.jalrator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

/**
 * 视频站浏览页（由 video_parser 打开，extra url / title）：
 * 在站内找到要看的视频页后，“解析播放”把当前页面地址交给 video_player（extra video_url）
 */
public class web_browser extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView title;
    private String siteTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.web_browser);

        title = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);
        MaterialButton btnParse = findViewById(R.id.btn_parse);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        String url = getIntent().getStringExtra("url");
        siteTitle = getIntent().getStringExtra("title");
        if (url == null || url.isEmpty()) {
            Toasty.error(this, "无效的网页地址", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }
        title.setText(siteTitle != null ? siteTitle : url);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (main.User_Agent != null && !main.User_Agent.isEmpty()) {
            settings.setUserAgentString(main.User_Agent);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // 只在本页内浏览 http(s)，其它协议（唤起 App）忽略
                return !(u.startsWith("http://") || u.startsWith("https://"));
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (pageTitle != null && !pageTitle.isEmpty()) title.setText(pageTitle);
            }
        });
        webView.loadUrl(url);

        btnParse.setOnClickListener(v -> {
            String current = webView.getUrl();
            if (current == null || current.isEmpty()) current = url;
            Intent intent = new Intent(this, video_player.class);
            intent.putExtra("video_url", current);
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl("");
            webView.destroy();
        }
    }
}
