/*
 * Shows a site given by the url extra in a WebView and titles it with the title extra until the
 * page reports its own title. Tapping the parse button sends the page currently shown to
 * video_player as video_url. The WebView setup comes from xfcbrowser, and the chrome client added
 * here drives the progress bar and the title. Back walks the WebView history before leaving, and
 * onDestroy tears the view down.
 */
package com.jalrator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;
import com.jalrator.util.browsers.xfcbrowser;

import es.dmoral.toasty.Toasty;

/**
 * 视频站浏览页（由 video_parser 打开，extra url / title）：
 * 在站内找到要看的视频页后，“解析播放”把当前页面地址交给 video_player（extra video_url）
 */
public class web_browser extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView title;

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
        String siteTitle = getIntent().getStringExtra("title");
        // webView is already assigned at this point, so onDestroy still destroys it after this
        // early finish.
        if (url == null || url.isEmpty()) {
            Toasty.error(this, "无效的网页地址", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }
        title.setText(siteTitle != null ? siteTitle : url);

        // 与悬浮浏览器相同的 WebView 配置（JS、DOM 存储、UA，http(s) 在页内打开）
        xfcbrowser browser = new xfcbrowser(webView, this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden only at 100, so it shows again for each new page the user
                // opens.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Null or empty titles are ignored, so the last good title, or the starting one,
                // stays on screen.
                if (pageTitle != null && !pageTitle.isEmpty()) title.setText(pageTitle);
            }
        });
        browser.loadUrl(url);

        btnParse.setOnClickListener(v -> {
            String current = webView.getUrl();
            // getUrl can be null or empty before any page has loaded; the starting address is sent
            // instead.
            if (current == null || current.isEmpty()) current = url;
            Intent intent = new Intent(this, video_player.class);
            intent.putExtra("video_url", current);
            startActivity(intent);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited in the WebView and closes the screen only
        // when there is no history left.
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
