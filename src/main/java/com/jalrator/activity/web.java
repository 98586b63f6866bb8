/*
 * Shows one web page in a WebView, starting from the address in the "weburl" extra, and adds a
 * bottom toolbar, a smoothed progress bar, fullscreen video, file downloads and per-site element
 * blocking. onCreate wires the views and then calls initWeb, which sets up the WebView and
 * installs the download, chrome and navigation clients that drive the rest of the class. Each time
 * a page commits or finishes, the stored block script for the current host runs, and a long-press
 * script is injected that reports the pressed element as JSON through the AdBlockInterface bridge.
 * The bridge passes that JSON to showBlockDialog on the main thread, where the user can open,
 * download or block the element. Rules are kept per host in AdBlockManager and listed by
 * showBlockedListDialog, while currentSite, currentProgress and the fullscreen fields are state
 * shared among these callbacks.
 */
package com.jalrator.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.util.AdBlockManager;
import com.jalrator.util.DownloadEngine;
import com.jalrator.util.DownloadItem;

import es.dmoral.toasty.Toasty;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * All WebView and dialog callbacks here run on the main thread, except the bridge method, which
 * reposts its work through handler.
 */
public class web extends BaseActivity {

    private WebView webview;
    private ProgressBar progressBar;
    private TextView title;
    private ImageButton btnPrev, btnNext, btnRefresh, btnOpenBrowser, btnBlockMgr;
    private FrameLayout fullscreenContainer;
    /**
     * Non-null only while a page's fullscreen view is shown; onShowCustomView sets it together
     * with customViewCallback, and onHideFullscreen clears both.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation requested before entering fullscreen, restored when fullscreen ends.
     */
    private int originalOrientation;
    /**
     * Main-looper handler used for delayed script reinjection, the delayed finish, reopening the
     * block list and moving bridge calls onto the UI thread.
     */
    private Handler handler;
    private AdBlockManager adBlockManager;
    /**
     * Host of the page that last committed or finished, used as the key for block rules; it is an
     * empty string when the URL has no host.
     */
    private String currentSite;
    /**
     * Block-list dialog shown most recently, kept so a row's delete action or the clear-all action
     * can dismiss it before the page reloads.
     */
    private AlertDialog blockListDialog;

    // 进度条平滑动画
    private ValueAnimator progressAnimator;
    /**
     * Value last drawn by the animator and the start point of the next animation; it is reset to 0
     * whenever the bar is hidden or shown again.
     */
    private int currentProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.web);

        // 初始化 View
        title = findViewById(R.id.title);
        webview = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);

        // 底部工具栏按钮
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnRefresh = findViewById(R.id.btn_refresh);
        btnOpenBrowser = findViewById(R.id.btn_open_browser);
        btnBlockMgr = findViewById(R.id.btn_block_mgr);

        // 全屏容器
        fullscreenContainer = findViewById(R.id.fullscreen_container);

        adBlockManager = AdBlockManager.getInstance(this);

        // Bound to the main looper so posted work can touch views even when it is posted from the
        // JavaScript bridge thread.
        handler = new Handler(Looper.getMainLooper());

        // 返回按钮
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 底部工具栏
        btnPrev.setOnClickListener(v -> { if (webview.canGoBack()) webview.goBack(); });
        btnNext.setOnClickListener(v -> { if (webview.canGoForward()) webview.goForward(); });
        btnRefresh.setOnClickListener(v -> webview.reload());
        // Does nothing before any URL is loaded, because getUrl is null or empty then.
        btnOpenBrowser.setOnClickListener(v -> {
            String url = webview.getUrl();
            if (url != null && !url.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        btnBlockMgr.setOnClickListener(v -> showBlockedListDialog());

        // Runs last so the toolbar listeners and handler already exist when the first page
        // callback fires.
        initWeb(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWeb(Context mContext) {
        WebSettings webSettings = webview.getSettings();

        // A non-empty custom agent from main.User_Agent takes priority; otherwise the system
        // http.agent property is used.
        if (main.User_Agent != null && !main.User_Agent.isEmpty()) {
            webSettings.setUserAgentString(main.User_Agent);
        } else {
            webSettings.setUserAgentString(System.getProperty("http.agent"));
        }

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);

        try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true); } catch (UnsupportedOperationException ignored) { } // WebView without the feature

        Intent intent = getIntent();
        String url = intent.getStringExtra("weburl");

        // Without an address the activity closes; returning here means no client, bridge or
        // download listener is installed.
        if (url == null || url.isEmpty()) {
            Toasty.error(this, "无效的网页地址", Toast.LENGTH_SHORT, true).show();
            // The finish is delayed 500 ms so the error toast has time to appear.
            handler.postDelayed(() -> finish(), 500);
            return;
        }

        currentSite = getSiteFromUrl(url);

        // JavaScript 接口
        webview.addJavascriptInterface(new AdBlockInterface(), "AdBlockInterface");

        webview.loadUrl(url);

        webview.setDownloadListener((url1, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url1 != null && !url1.isEmpty()) {
                // The name is guessed, cleaned, then given a real extension; for example, a
                // guessed "report.bin" with mime type application/pdf becomes "report.pdf".
                String fileName = fixFileExtension(
                        sanitizeFileName(URLUtil.guessFileName(url1, contentDisposition, mimeType)), mimeType, url1);

                new MaterialAlertDialogBuilder(this)
                        .setTitle("下载文件")
                        .setMessage("是否下载文件？\n\n" + fileName + "\n来源: " + url1)
                        .setPositiveButton("下载", (dialog, which) -> {
                            // Permission is checked at the moment of the tap, so access granted
                            // later in settings takes effect the next time the user taps download.
                            if (checkStoragePermission()) {
                                startDownload(url1, fileName, mimeType);
                            } else {
                                requestStoragePermissionFromWeb();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // While loading, a hidden bar is shown again from 0 so a new load does not animate
                // down from the previous page's value.
                if (newProgress < 100) {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        currentProgress = 0;
                    }
                    animateProgress(newProgress);
                    title.setText("加载中..." + newProgress + "%");
                } else {
                    // 补满进度后延迟隐藏
                    animateProgress(100);
                    // At 100 the bar first animates to full, then hides after 400 ms and resets
                    // currentProgress so the next load starts clean.
                    progressBar.postDelayed(() -> {
                        progressBar.setVisibility(View.GONE);
                        currentProgress = 0;
                    }, 400);
                    title.setText(view.getTitle());
                }

                // 更新前进/后退按钮状态
                updateNavButtons();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view is allowed at a time; a second request is dismissed at
                // once through its own callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                fullscreenContainer.setVisibility(View.VISIBLE);
                // Saved before switching to sensor landscape so onHideFullscreen can put back
                // whatever orientation was in force.
                originalOrientation = getRequestedOrientation();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                // Both the window flag and the system UI flags are set, hiding the status and
                // navigation bars; onHideFullscreen clears both.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            @Override
            public void onHideCustomView() {
                onHideFullscreen();
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https itself; every other scheme
                // is handed to an app, and both helpers always return true, which stops the
                // WebView from trying to load it.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                if (url.startsWith("intent://")) {
                    return handleIntentScheme(url);
                }
                return tryOpenCustomScheme(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 页面开始加载，更新按钮状态
                updateNavButtons();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The host is refreshed here as well as in onPageFinished, so the rules for the
                // site reached after a redirect are applied as soon as content is visible.
                currentSite = getSiteFromUrl(url);
                injectBlockCss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentSite = getSiteFromUrl(url);
                title.setText(view.getTitle());
                // 页面加载完成，更新前进/后退按钮状态
                updateNavButtons();
                injectBlockCss();
                // The block script runs again at 400 ms and 1200 ms so elements a page adds after
                // it finishes are hidden too.
                handler.postDelayed(() -> injectBlockCss(), 400);
                handler.postDelayed(() -> injectBlockCss(), 1200);

                // 注入长按检测脚本
                injectLongPressJs();
                // Repeated injection is harmless because the script first calls the cleanup stored
                // by the previous run, which leaves one set of listeners.
                handler.postDelayed(() -> injectLongPressJs(), 400);
                handler.postDelayed(() -> injectLongPressJs(), 1200);
            }
        });
    }

    /**
     * 平滑进度条动画
     */
    private void animateProgress(int targetProgress) {
        // A running animation is cancelled so two animators do not write to the bar at once; the
        // new one starts from the value the old one last drew.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // The bar never moves backwards: a target below currentProgress is raised to it, which
        // gives a 150 ms animation with no change.
        int target = Math.max(targetProgress, currentProgress);
        // About 8 ms per step with a 150 ms floor; going from 20 to 70 takes (70 - 20) * 8 = 400
        // ms, and going from 20 to 25 gives 40 ms, which is raised to 150 ms.
        long duration = Math.max(150L, (target - currentProgress) * 8L);
        progressAnimator = ValueAnimator.ofInt(currentProgress, target);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
            currentProgress = value;
        });
        progressAnimator.start();
    }

    private boolean handleIntentScheme(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Component and selector are cleared, and BROWSABLE is added, so the intent is
            // resolved only by matching action, data and category, never by a component named in
            // the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
            // When no app matches, a network browser_fallback_url extra is loaded in this WebView
            // instead.
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                webview.loadUrl(fallbackUrl);
                return true;
            }
        } catch (Exception e) {
            // If parsing throws, the fallback address is read straight from the raw string, and
            // only a failure there produces the warning toast.
            try {
                String fallback = extractFallbackUrl(url);
                if (fallback != null && URLUtil.isNetworkUrl(fallback)) {
                    webview.loadUrl(fallback);
                    return true;
                }
            } catch (Exception ignored) {}
            Toasty.warning(this, "无法打开链接", Toast.LENGTH_SHORT, true).show();
        }
        return true;
    }

    private String extractFallbackUrl(String url) {
        String flag = "S.browser_fallback_url=";
        int start = url.indexOf(flag);
        if (start == -1) return null;
        start += flag.length();
        int end = url.indexOf(";", start);
        if (end == -1) end = url.indexOf("#", start);
        String encoded = end == -1 ? url.substring(start) : url.substring(start, end);
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens a non-http scheme with a matching app; if none matches it offers a chooser, and if
     * starting that throws it shows a "not installed" toast.
     */
    private boolean tryOpenCustomScheme(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
            try {
                Intent chooser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(chooser, "选择打开方式"));
                return true;
            } catch (Exception e) {
                Toasty.warning(this, "未安装对应应用", Toast.LENGTH_SHORT, true).show();
            }
        } catch (Exception ignored) {}
        // Always true, so the WebView does not try to load the unknown scheme even when no app
        // took it.
        return true;
    }

    /**
     * Disabled buttons are dimmed to 30% opacity; this is called on page start, on finish and on
     * every progress step, so it follows history changes during a load.
     */
    private void updateNavButtons() {
        btnPrev.setEnabled(webview.canGoBack());
        btnPrev.setAlpha(webview.canGoBack() ? 1.0f : 0.3f);
        btnNext.setEnabled(webview.canGoForward());
        btnNext.setAlpha(webview.canGoForward() ? 1.0f : 0.3f);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then steps back in page history, and only then closes the
        // activity.
        if (customView != null) {
            onHideFullscreen();
            return;
        }
        if (webview.canGoBack()) {
            webview.goBack();
            return;
        }
        super.onBackPressed();
    }

    private void onHideFullscreen() {
        // Safe to call twice: the guard makes it a no-op once the view has been removed, whether
        // it was reached from back or from onHideCustomView.
        if (customView == null) return;
        fullscreenContainer.removeView(customView);
        fullscreenContainer.setVisibility(View.GONE);
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        // Clearing customViewCallback before this point means a later onDestroy does not notify
        // the page a second time.
        setRequestedOrientation(originalOrientation);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private String getSiteFromUrl(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                String host = Uri.parse(url).getHost();
                return host != null ? host : "";
            }
        } catch (Exception ignored) {}
        return "";
    }

    private void injectLongPressJs() {
        // The script starts a 600 ms timer on touchstart or mousedown. Moving, or a second finger,
        // cancels it, and lifting the last finger clears it. If the timer fires, it sends the
        // element's tag, classes, id, its own or enclosing link href, image src, the first 60 text
        // characters and a selector. The selector is "#id" when there is an id, otherwise the tag
        // plus classes, so a div with class "ad  banner" gives "div.ad.banner", or just the tag.
        String js = "(function(){" +
                "var cl=window.__adBlockCleanup;if(cl){cl();}" +
                "var timer,target;" +
                "var LONG=600;" +

                "function getInfo(el){" +
                "var tag=el.tagName?el.tagName.toLowerCase():'';" +
                "var cls=el.className||'';if(typeof cls!=='string')cls='';" +
                "var id=el.id||'';" +
                "var href=el.href||'';" +
                "if(!href){var a=el.closest('a');if(a)href=a.href||'';}" +
                "var src=el.src||'';" +
                "if(!src){var img=el.closest('img');if(img)src=img.src||'';}" +
                "var txt=(el.innerText||el.textContent||'').trim().substring(0,60);" +
                "var sel=buildSel(el);" +
                "return JSON.stringify({tag:tag,classes:cls,id:id,href:href,src:src,text:txt,selector:sel});" +
                "}" +

                "function buildSel(el){" +
                "if(el.id)return '#'+el.id;" +
                "var t=el.tagName.toLowerCase();" +
                "if(el.className&&typeof el.className==='string'&&el.className.trim()){" +
                "return t+'.'+el.className.trim().split(/\\s+/).join('.');" +
                "}return t;}" +

                "function onDown(e){" +
                "if(e.touches&&e.touches.length>1){clearTimeout(timer);return;}" +
                "target=e.target;" +
                "timer=setTimeout(function(){" +
                "if(target)AdBlockInterface.onElementLongPressed(getInfo(target));" +
                "},LONG);}" +

                "function onMove(e){clearTimeout(timer);}" +

                "function onUp(e){" +
                "if(e.touches&&e.touches.length>0)return;" +
                "clearTimeout(timer);}" +

                "document.addEventListener('touchstart',onDown,{passive:true});" +
                "document.addEventListener('touchend',onUp);" +
                "document.addEventListener('touchmove',onMove);" +
                "document.addEventListener('mousedown',onDown);" +
                "document.addEventListener('mouseup',onUp);" +

                "window.__adBlockCleanup=function(){" +
                "document.removeEventListener('touchstart',onDown);" +
                "document.removeEventListener('touchend',onUp);" +
                "document.removeEventListener('touchmove',onMove);" +
                "document.removeEventListener('mousedown',onDown);" +
                "document.removeEventListener('mouseup',onUp);};" +
                "})();";
        // No result callback is needed, because the script reports back only through the bridge.
        webview.evaluateJavascript(js, null);
    }

    private void injectBlockCss() {
        // Nothing runs until a host is known; the manager's script for that host is run as-is, and
        // an empty one is skipped.
        if (currentSite == null || currentSite.isEmpty()) return;
        String css = adBlockManager.getBlockJs(currentSite);
        if (css.isEmpty()) return;
        webview.evaluateJavascript(css, null);
    }

    /**
     * Builds the action dialog from the bridge JSON; missing keys default to empty strings, and
     * malformed JSON ends in the error toast.
     */
    private void showBlockDialog(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String tag = obj.optString("tag", "");
            String classes = obj.optString("classes", "");
            String id = obj.optString("id", "");
            String href = obj.optString("href", "");
            String src = obj.optString("src", "");
            String text = obj.optString("text", "");
            String selector = obj.optString("selector", "");

            // A non-empty href, including one taken from an enclosing link, marks a link; a
            // non-empty src marks an image.
            boolean isLink = !href.isEmpty();
            boolean isImage = !src.isEmpty();

            StringBuilder infoBuilder = new StringBuilder();
            infoBuilder.append("标签: <").append(tag).append(">");
            if (!id.isEmpty()) infoBuilder.append("  #").append(id);
            // For tag "div", id "x" and classes "ad banner", the message starts "标签: <div>  #x
            // .ad .banner".
            if (!classes.isEmpty()) infoBuilder.append("  .").append(classes.replace(" ", " ."));
            if (!text.isEmpty()) infoBuilder.append("\n文本: ").append(text);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle("元素操作");
            builder.setMessage(infoBuilder.toString());

            final String finalSelector = selector;

            // The link is opened in a new instance of this activity through the same "weburl"
            // extra.
            if (isLink) {
                builder.setNeutralButton("在新窗口打开", (d, w) -> {
                    Intent intent = new Intent(this, web.class);
                    intent.putExtra("weburl", href);
                    startActivity(intent);
                });
            }

            if (isImage) {
                builder.setNegativeButton("浏览器打开", (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(src)));
                    } catch (ActivityNotFoundException e) {
                        Toasty.warning(this, "无法打开链接", Toast.LENGTH_SHORT, true).show();
                    }
                });
                // An element that is both a link and an image ends up with only this neutral
                // button, since the builder keeps the last neutral button that was set.
                builder.setNeutralButton("下载图片", (d, w) -> {
                    String fileName = src.substring(src.lastIndexOf('/') + 1);
                    if (fileName.contains("?")) fileName = fileName.substring(0, fileName.indexOf('?'));
                    if (fileName.isEmpty()) fileName = "image_" + System.currentTimeMillis() + ".jpg";
                    DownloadItem item = new DownloadItem(src, fileName);
                    DownloadEngine.getInstance(this).addAndEnqueue(item);
                    Toasty.success(this, "已添加到下载队列", Toast.LENGTH_SHORT, true).show();
                });
            }

            builder.setPositiveButton("屏蔽此元素", (d, w) -> {
                // The rule is stored under the host that is current when the button is tapped.
                AdBlockManager.BlockRule rule = new AdBlockManager.BlockRule(finalSelector, tag, classes, id);
                adBlockManager.addRule(currentSite, rule);
                // Matching elements are hidden at once, before the reload that follows applies the
                // stored rule.
                String js = "(function(){var els=document.querySelectorAll('" + escapeJsString(finalSelector) + "');" +
                        "for(var i=0;i<els.length;i++)els[i].style.display='none';})();";
                webview.evaluateJavascript(js, null);
                Toasty.success(this, "已屏蔽: " + finalSelector, Toast.LENGTH_SHORT, true).show();
                // Reloading makes the page render with the new rule applied by the injection in
                // onPageFinished.
                webview.loadUrl(webview.getUrl());
            });
            builder.show();
        } catch (Exception e) {
            Toasty.error(this, "解析元素信息失败", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void showBlockedListDialog() {
        // Rules are read for currentSite, which may be empty before any page has committed.
        List<AdBlockManager.BlockRule> rules = adBlockManager.getRulesForSite(currentSite);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(currentSite != null && !currentSite.isEmpty() ? "已屏蔽元素 - " + currentSite : "已屏蔽元素");
        if (rules.isEmpty()) {
            builder.setMessage("当前站点暂无屏蔽元素");
        } else {
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            int pad = dpToPx(8);
            container.setPadding(pad, 0, pad, 0);
            for (AdBlockManager.BlockRule rule : rules) {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setPadding(0, pad, 0, pad);
                TextView tv = new TextView(this);
                tv.setText(rule.displayText());
                tv.setTextSize(14);
                tv.setMaxLines(2);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                tv.setLayoutParams(tvParams);
                row.addView(tv);
                MaterialButton delBtn = new MaterialButton(this);
                delBtn.setText("删除");
                delBtn.setTextSize(12);
                delBtn.setPadding(0, 4, 0, 4);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnParams.setMarginStart(dpToPx(12));
                delBtn.setLayoutParams(btnParams);
                // Deleting a rule closes the dialog and reloads the page, then after 600 ms
                // reopens the list if that host still has rules, so the rows shown stay current.
                delBtn.setOnClickListener(v -> {
                    adBlockManager.removeRule(currentSite, rule);
                    if (blockListDialog != null && blockListDialog.isShowing()) blockListDialog.dismiss();
                    webview.reload();
                    Toasty.success(this, "已取消屏蔽", Toast.LENGTH_SHORT, true).show();
                    handler.postDelayed(() -> {
                        List<AdBlockManager.BlockRule> remaining = adBlockManager.getRulesForSite(currentSite);
                        if (!remaining.isEmpty()) showBlockedListDialog();
                    }, 600);
                });
                row.addView(delBtn);
                container.addView(row);
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
                divider.setBackgroundColor(0x20000000);
                container.addView(divider);
            }
            ScrollView scrollView = new ScrollView(this);
            scrollView.addView(container);
            builder.setView(scrollView);
            if (!rules.isEmpty()) {
                builder.setNegativeButton("清空全部", (d, w) -> {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle("确认清空")
                            .setMessage("确定要清空当前站点所有屏蔽元素吗？")
                            .setPositiveButton("确定", (d2, w2) -> {
                                // Iterates over a copy so the loop does not depend on whether the
                                // returned list changes as rules are removed.
                                List<AdBlockManager.BlockRule> copy = new ArrayList<>(adBlockManager.getRulesForSite(currentSite));
                                for (AdBlockManager.BlockRule r : copy) adBlockManager.removeRule(currentSite, r);
                                if (blockListDialog != null && blockListDialog.isShowing()) blockListDialog.dismiss();
                                webview.reload();
                                Toasty.success(this, "已清空", Toast.LENGTH_SHORT, true).show();
                            })
                            .setNegativeButton("取消", null)
                            .show();
                });
            }
        }
        builder.setPositiveButton("关闭", null);
        // Stored so row actions and clear-all can dismiss exactly this dialog.
        blockListDialog = builder.show();
    }

    private String escapeJsString(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the escapes added afterwards are not doubled; single
        // quotes must be escaped because the selector is placed inside a single-quoted JavaScript
        // string.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "");
    }

    private int dpToPx(int dp) {
        // Truncates rather than rounds; at density 2.75, 8 dp gives 22 px and 1 dp gives 2 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animator so its listener no longer writes to the bar after the activity is
        // gone.
        if (progressAnimator != null) progressAnimator.cancel();
        // A page still in fullscreen is told its view was hidden before the WebView is destroyed.
        if (customView != null && customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customView = null; customViewCallback = null;
        }
        // Loading an empty URL before destroy stops the current page's work.
        webview.loadUrl("");
        webview.destroy();
    }

    private String sanitizeFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return "unnamed_file";
        // Replaces characters such as /, :, *, ?, double quote, <, > and | with underscores; for
        // example, "a:b?.txt" becomes "a_b_.txt".
        fileName = fileName.replaceAll("[\\/:*?\"<>|]", "_");
        // Any run of dots and commas collapses to one dot, so "report,,..pdf" becomes
        // "report.pdf".
        fileName = fileName.replaceAll("[.,]+", ".");
        return fileName.trim();
    }

    private String fixFileExtension(String fileName, String mimeType, String url) {
        if (fileName == null || mimeType == null) return fileName;
        // A ".bin" name is rewritten only when the mime type maps to a known extension; "clip.bin"
        // with video/mp4 becomes "clip.mp4".
        if (fileName.toLowerCase().endsWith(".bin")) {
            String realExt = getExtensionFromMimeType(mimeType);
            if (realExt != null && !realExt.isEmpty())
                fileName = fileName.substring(0, fileName.length() - 4) + realExt;
        }
        // When the name has no valid extension, one is appended from the mime type, or failing
        // that from the URL path. A null mime type returns the name unchanged before this point.
        if (!hasValidExtension(fileName)) {
            String ext = getExtensionFromMimeType(mimeType);
            if (ext != null && !ext.isEmpty()) fileName += ext;
            else {
                String urlExt = getExtensionFromUrl(url);
                if (urlExt != null && !urlExt.isEmpty()) fileName += urlExt;
            }
        }
        return fileName;
    }

    /**
     * Matching ignores case, and any type not listed returns null, which sends the caller on to
     * the URL-based guess.
     */
    private String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return null;
        switch (mimeType.toLowerCase()) {
            case "video/mp4": return ".mp4";
            case "video/avi": return ".avi";
            case "video/mpeg": return ".mpeg";
            case "audio/mpeg": case "audio/mp3": return ".mp3";
            case "audio/wav": return ".wav";
            case "application/pdf": return ".pdf";
            case "application/msword": return ".doc";
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
            case "application/vnd.ms-excel": return ".xls";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return ".xlsx";
            case "application/vnd.ms-powerpoint": return ".ppt";
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return ".pptx";
            case "image/jpeg": case "image/jpg": return ".jpg";
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/svg+xml": return ".svg";
            case "image/webp": return ".webp";
            case "text/plain": return ".txt";
            case "text/html": return ".html";
            case "text/css": return ".css";
            case "application/javascript": case "text/javascript": return ".js";
            case "application/zip": return ".zip";
            case "application/x-rar-compressed": return ".rar";
            case "application/x-tar": return ".tar";
            case "application/gzip": return ".gz";
            case "application/vnd.android.package-archive": return ".apk";
            default: return null;
        }
    }

    private String getExtensionFromUrl(String url) {
        if (url == null) return null;
        // Query and fragment are cut only when they are not at index 0.
        int q = url.indexOf('?');
        if (q > 0) url = url.substring(0, q);
        int h = url.indexOf('#');
        if (h > 0) url = url.substring(0, h);
        int last = url.lastIndexOf('.');
        if (last > 0 && last < url.length() - 1) {
            String ext = url.substring(last);
            if (ext.length() <= 10) return ext.toLowerCase();
        }
        return null;
    }

    private boolean hasValidExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) return false;
        int i = fileName.lastIndexOf('.');
        if (i == -1) return false;
        String ext = fileName.substring(i + 1);
        // Valid means 1 to 10 letters or digits after the last dot; "archive.tar.gz" passes, while
        // "name.tmp-1" and "name." fail.
        return ext.length() > 0 && ext.length() <= 10 && ext.matches("^[a-zA-Z0-9]+$");
    }

    private boolean checkStoragePermission() {
        // On Android 11 and later only all-files access counts; on earlier versions both the read
        // and the write permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void startDownload(String url, String fileName, String mimeType) {
        DownloadEngine engine = DownloadEngine.getInstance(this);
        DownloadItem item = new DownloadItem(url, fileName);
        item.setMimeType(mimeType);
        engine.addAndEnqueue(item);
        Toasty.success(this, "已添加到下载队列", Toast.LENGTH_SHORT, true).show();
    }

    private void requestStoragePermissionFromWeb() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("需要存储权限")
                .setMessage("应用需要存储权限才能下载文件，请允许访问存储空间。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    // On Android 11 and later the user is sent to this app's all-files access
                    // screen, or to its app details page if that screen cannot be started; no
                    // result comes back, so the download must be tapped again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    } else {
                        // Request code 1001 is the one checked in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 1001);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            boolean allGranted = true;
            // A single denied result is enough to show the warning; an empty result array leaves
            // allGranted true.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
            }
            if (allGranted) Toasty.success(this, "权限获取成功", Toast.LENGTH_SHORT, true).show();
            else Toasty.warning(this, "权限获取失败，部分功能可能受限", Toast.LENGTH_LONG, true).show();
        }
    }

    public class AdBlockInterface {
        @JavascriptInterface
        public void onElementLongPressed(final String json) {
            // WebView calls bridge methods off the main thread, so the dialog is posted to the
            // main-looper handler.
            handler.post(() -> showBlockDialog(json));
        }
    }
}
