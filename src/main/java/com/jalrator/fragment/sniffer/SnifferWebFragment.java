/*
 * Hosts a WebView that loads a page and reports image, video and audio URLs it sees to a
 * SnifferCallback set by the host. Reports come in two ways. Requests passed to
 * shouldInterceptRequest are classified by suffix and keywords in classifyAndNotify. Scripts
 * injected after each page finishes call back into SnifferJsInterface with URLs taken from the
 * page's requests, elements and script data. Both ways post to a main-thread Handler before
 * calling the callback, so the handler must exist before any page loads. Page start, finish and
 * progress go to the same callback.
 */
package com.jalrator.fragment.sniffer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;

import com.jalrator.activity.main;
import com.jalrator.list.SnifferResource;

import java.util.Locale;

/**
 * 嗅探内置浏览器 WebView Fragment
 */
public class SnifferWebFragment extends Fragment {

    /**
     * Key under which newInstance stores the start URL; onCreateView reads it back only when
     * loadUrl has not set a URL.
     */
    private static final String ARG_URL = "url";
    /**
     * Created in onCreateView and set to null in onDestroyView; loadUrl, reload and delayed
     * injections check for null, and getWebView returns null while no view exists.
     */
    private WebView webview;
    /**
     * Main-looper handler; shouldInterceptRequest and JavascriptInterface methods run off the UI
     * thread, so their results are posted here before reaching the callback.
     */
    private Handler handler;
    /**
     * Latest URL given to loadUrl; when the view is created or recreated it takes priority over
     * the argument URL.
     */
    private String loadUrl;
    /**
     * May be null; every use checks it, so events before setCallback are dropped, not queued.
     */
    private SnifferCallback callback;

    /**
     * onResourceFound is always reached through a post to the main-thread handler; the page
     * callbacks come straight from the WebView clients.
     */
    public interface SnifferCallback {
        /**
         * Types are ints: 0 image, 1 video, 2 audio. The same URL may arrive many times, because
         * the scan script reruns after each page finish and the hooks fire per request; this class
         * does no de-duplication.
         */
        void onResourceFound(SnifferResource resource);
        void onPageStarted();
        void onPageFinished(String title);
        void onProgressChanged(int progress);
    }

    /**
     * The URL goes into the fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static SnifferWebFragment newInstance(String url) {
        SnifferWebFragment fragment = new SnifferWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The callback is not saved with fragment state, so a recreated fragment reports nothing until
     * the host sets it again.
     */
    public void setCallback(SnifferCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the WebView in code, wires touch handling and clients, then loads the chosen URL.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 直接在代码中创建 WebView
        webview = new WebView(requireContext());
        webview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // 检测竖向滑动时通知父容器不要拦截事件，其余情况交由父容器处理
        webview.setOnTouchListener(new View.OnTouchListener() {
            // Gesture start point, recorded on ACTION_DOWN and compared on each move.
            private float downX;
            private float downY;
            // Set once the finger passes the threshold, so the direction is decided once per
            // gesture and later moves leave the parent's state alone.
            private boolean disallowIntercept = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        disallowIntercept = false;
                        // Resets the parent at gesture start so the previous gesture's lock does
                        // not carry over.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!disallowIntercept) {
                            float deltaX = Math.abs(event.getX() - downX);
                            float deltaY = Math.abs(event.getY() - downY);
                            // The 8-pixel threshold ignores small jitter before a direction is
                            // chosen.
                            if (deltaX > 8 || deltaY > 8) {
                                disallowIntercept = true;
                                // Vertical wins only when clearly steeper: dx 10, dy 10 gives 10 >
                                // 12 false, so the parent may take the gesture; dx 5, dy 10 gives
                                // 10 > 6 true, and the parent is told not to intercept.
                                if (deltaY > deltaX * 1.2f) {
                                    // 竖向滑动：放行给 WebView 内部滚动
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releases the lock at gesture end so the parent can intercept the next
                        // gesture.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false keeps the WebView's own touch handling working; the listener
                // only steers the parent.
                return false;
            }
        });

        // Created before initWebView and the first load, since the clients set up there post to it
        // once requests start.
        handler = new Handler(Looper.getMainLooper());

        initWebView();

        // A URL given to loadUrl before the view existed beats the argument; a null or empty URL
        // leaves the WebView blank.
        String url = loadUrl;
        if (url == null && getArguments() != null) url = getArguments().getString(ARG_URL);
        if (url != null && !url.isEmpty()) webview.loadUrl(url);

        return webview;
    }

    /**
     * Must run after the WebView is created and before the first loadUrl so the clients see the
     * first request.
     */
    private void initWebView() {
        WebSettings settings = webview.getSettings();
        settings.setUserAgentString(main.User_Agent);
        // JavaScript must be on for the injected sniffing scripts to run and reach
        // SnifferInterface.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // 视频相关配置，确保视频能正常加载播放
        settings.setAllowContentAccess(true);      // 允许内容访问
        settings.setAllowFileAccess(true);          // 允许文件访问
        settings.setBlockNetworkImage(false);       // 不屏蔽网络图片
        settings.setBlockNetworkLoads(false);       // 不屏蔽网络资源加载
        // 允许混合内容（HTTPS 页面包含 HTTP 资源）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // 允许算法深色模式
        try { WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true); } catch (UnsupportedOperationException ignored) { } // WebView without the feature

        // 注册 JS 接口接收注入脚本上报的资源
        webview.addJavascriptInterface(new SnifferJsInterface(), "SnifferInterface");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                classifyAndNotify(url);
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (callback != null) callback.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (callback != null) callback.onPageFinished(view.getTitle());
                // 多次注入 JS 以捕获延迟加载的资源
                injectSnifferJs();
                // Injection runs 0, 0.8, 2, 4, 7 and 12 seconds after each page finish; the hook
                // script installs once per page, while the scan script reruns each time to catch
                // media added later.
                handler.postDelayed(() -> injectSnifferJs(), 800);
                handler.postDelayed(() -> injectSnifferJs(), 2000);
                handler.postDelayed(() -> injectSnifferJs(), 4000);
                handler.postDelayed(() -> injectSnifferJs(), 7000);
                handler.postDelayed(() -> injectSnifferJs(), 12000);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is forwarded as given, in the 0 to 100 range the WebChromeClient
                // reports.
                if (callback != null) callback.onProgressChanged(newProgress);
            }
        });
    }

    /**
     * 加载 URL
     */
    public void loadUrl(String url) {
        // Remembered even with no view, so the next onCreateView loads it.
        this.loadUrl = url;
        if (webview != null) {
            webview.loadUrl(url);
        }
    }

    /**
     * 重新加载
     */
    public void reload() {
        // Does nothing while the view is absent; unlike loadUrl, nothing is deferred.
        if (webview != null) {
            webview.reload();
        }
    }

    /**
     * 获取 WebView 实例
     */
    public WebView getWebView() {
        // Null before onCreateView and after onDestroyView.
        return webview;
    }

    /**
     * 根据 URL 后缀分类通知资源（类型：0 图片，1 视频，2 音频）
     */
    private void classifyAndNotify(String url) {
        // Called from shouldInterceptRequest off the UI thread for each request; matches go to
        // notifyFound, which moves them to the main thread.
        if (url == null || url.isEmpty()) return;
        String lower = url.toLowerCase(Locale.ROOT);
        // 去掉查询参数
        int qIdx = lower.indexOf('?');
        String pathOnly = qIdx > 0 ? lower.substring(0, qIdx) : lower;
        int type;
        // Suffixes guessMime does not list, such as .heic, .avif, .ico, .f4v or .wma, fall back to
        // application/octet-stream.
        String mime = null;

        // Branches are tried in order: image, video and audio suffixes, then stream keywords, then
        // media path keywords; the first match decides the type.
        if (pathOnly.endsWith(".jpg") || pathOnly.endsWith(".jpeg") || pathOnly.endsWith(".png")
                || pathOnly.endsWith(".gif") || pathOnly.endsWith(".webp") || pathOnly.endsWith(".bmp")
                || pathOnly.endsWith(".svg") || pathOnly.endsWith(".ico") || pathOnly.endsWith(".heic")
                || pathOnly.endsWith(".avif")) {
            type = 0;
            mime = guessMime(pathOnly);
        } else if (pathOnly.endsWith(".mp4") || pathOnly.endsWith(".m3u8") || pathOnly.endsWith(".webm")
                || pathOnly.endsWith(".mkv") || pathOnly.endsWith(".avi") || pathOnly.endsWith(".mov")
                || pathOnly.endsWith(".flv") || pathOnly.endsWith(".ts") || pathOnly.endsWith(".wmv")
                || pathOnly.endsWith(".m4v") || pathOnly.endsWith(".3gp") || pathOnly.endsWith(".mpd")
                || pathOnly.endsWith(".m3u") || pathOnly.endsWith(".f4v") || pathOnly.endsWith(".ogv")
                || pathOnly.endsWith(".divx") || pathOnly.endsWith(".rmvb") || pathOnly.endsWith(".rm")) {
            type = 1;
            mime = guessMime(pathOnly);
        } else if (pathOnly.endsWith(".mp3") || pathOnly.endsWith(".wav") || pathOnly.endsWith(".ogg")
                || pathOnly.endsWith(".aac") || pathOnly.endsWith(".flac") || pathOnly.endsWith(".m4a")
                || pathOnly.endsWith(".wma") || pathOnly.endsWith(".opus")) {
            type = 2;
            mime = guessMime(pathOnly);
        } else if (isVideoStreamUrl(lower)) {
            notifyFound(new SnifferResource(url, 1, "video/mp4"));
            return;
        } else if (lower.contains("/video/") || lower.contains("/audio/") || lower.contains("/music/")
                || lower.contains(".mp4?") || lower.contains(".m3u8?") || lower.contains(".mp3?")
                || lower.contains(".mpd?") || lower.contains(".m3u?")) {
            // URL 格式符合但无明确扩展名的媒体资源（可能带查询参数）
            type = lower.contains("/video/") || lower.contains(".mp4?") || lower.contains(".m3u8?")
                    || lower.contains(".mpd?") ? 1 : 2;
            mime = guessMime(pathOnly);
        } else {
            // Any other URL is dropped without a report.
            return;
        }

        notifyFound(new SnifferResource(url, type, mime));
    }

    /**
     * 判断 URL 是否可能是视频流地址（基于路径关键词匹配）
     */
    private boolean isVideoStreamUrl(String lowerUrl) {
        // URL 路径包含常见流相关关键词（即使没有明确扩展名）
        String[] streamPatterns = {
            "/hls/", "/dash/", "/stream/", "/playlist/", "/manifest",
            "/vod/", "/live/", "/transcode/", "/encoding/", "/segments/",
            "m3u8", "mpd", "video/", ".ts?",
        };
        for (String pattern : streamPatterns) {
            if (lowerUrl.contains(pattern)) return true;
        }
        // 检查域名/路径中是否包含常见视频 CDN 特征
        return (lowerUrl.contains("cdn") || lowerUrl.contains("media") || lowerUrl.contains("movie"))
                && (lowerUrl.contains("video") || lowerUrl.contains("stream") || lowerUrl.contains("play"));
    }

    /**
     * 根据文件扩展名猜测 MIME 类型
     */
    private String guessMime(String url) {
        // Expects a lowercased path without a query, as both callers pass; an unlisted suffix or a
        // trailing slash falls through to application/octet-stream.
        if (url.endsWith(".jpg") || url.endsWith(".jpeg")) return "image/jpeg";
        if (url.endsWith(".png")) return "image/png";
        if (url.endsWith(".gif")) return "image/gif";
        if (url.endsWith(".webp")) return "image/webp";
        if (url.endsWith(".svg")) return "image/svg+xml";
        if (url.endsWith(".bmp")) return "image/bmp";
        if (url.endsWith(".mp4") || url.endsWith(".m4v") || url.endsWith(".3gp")) return "video/mp4";
        if (url.endsWith(".m3u8") || url.endsWith(".m3u")) return "application/x-mpegURL";
        if (url.endsWith(".webm")) return "video/webm";
        if (url.endsWith(".mkv")) return "video/x-matroska";
        if (url.endsWith(".flv")) return "video/x-flv";
        if (url.endsWith(".mpd")) return "application/dash+xml";
        if (url.endsWith(".ts")) return "video/mp2t";
        if (url.endsWith(".avi")) return "video/x-msvideo";
        if (url.endsWith(".mov")) return "video/quicktime";
        if (url.endsWith(".wmv")) return "video/x-ms-wmv";
        if (url.endsWith(".ogv")) return "video/ogg";
        if (url.endsWith(".mp3")) return "audio/mpeg";
        if (url.endsWith(".wav")) return "audio/wav";
        if (url.endsWith(".ogg") || url.endsWith(".opus")) return "audio/ogg";
        if (url.endsWith(".aac")) return "audio/aac";
        if (url.endsWith(".flac")) return "audio/flac";
        if (url.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private void notifyFound(SnifferResource resource) {
        // Posts instead of calling directly because callers run off the UI thread; with no
        // callback the resource is dropped.
        if (callback != null) {
            handler.post(() -> callback.onResourceFound(resource));
        }
    }

    /**
     * 注入嗅探脚本：
     * 1. 劫持 XMLHttpRequest / fetch 捕获网络请求
     * 2. MutationObserver 监听 DOM 动态内容
     * 3. 扫描 video/audio/img/iframe 元素
     * 4. 读取常见视频播放器全局变量、内联脚本和 SSR 数据中的地址
     */
    private void injectSnifferJs() {
        // 延迟注入时视图可能已销毁
        if (webview == null) return;
        // ======== 第一段：劫持 XHR + fetch，监听 DOM 变化 ========
        String hookJs = "(function(){"
                + "if(window.__sniffer_installed)return;"
                + "window.__sniffer_installed=1;"
                + "var send=function(t,u){if(u&&typeof u==='string'&&u.indexOf('data:')!==0&&u.indexOf('blob:')!==0){try{window.SnifferInterface.onResourceFound(t,u);}catch(e){}}};"
                // 劫持 XMLHttpRequest
                + "(function(){"
                + "var XHR=XMLHttpRequest.prototype;"
                + "var origOpen=XHR.open;"
                + "XHR.open=function(method,url){"
                + "this.__sniff_url=url;"
                + "return origOpen.apply(this,arguments);"
                + "};"
                + "var origSend=XHR.send;"
                + "XHR.send=function(){"
                + "var u=this.__sniff_url;"
                + "if(u&&typeof u==='string'){"
                + "var l=u.toLowerCase();"
                + "if(/\\.(mp4|m3u8|webm|mkv|avi|mov|flv|ts|wmv|m4v|3gp|mpd|m3u|f4v|ogv|mp3|wav|ogg|aac|flac|m4a|wma|opus)(\\?|$)/i.test(l)"
                + "||/\\/(hls|dash|stream|vod|playlist|manifest|transcode|segments)\\//i.test(l)"
                + "){var t=/\\.(mp3|wav|ogg|aac|flac|m4a|wma|opus)(\\?|$)/i.test(l)?'audio':'video';send(t,u);}"
                + "}"
                + "return origSend.apply(this,arguments);};"
                + "})();"
                // 劫持 fetch
                + "(function(){"
                + "var origFetch=window.fetch;"
                + "window.fetch=function(input,init){"
                + "var u=typeof input==='string'?input:(input&&input.url?input.url:'');"
                + "if(u){var l=u.toLowerCase();"
                + "if(/\\.(mp4|m3u8|webm|mkv|avi|mov|flv|ts|wmv|m4v|3gp|mpd|m3u|f4v|ogv|mp3|wav|ogg|aac|flac|m4a|wma|opus)(\\?|$)/i.test(l)"
                + "||/\\/(hls|dash|stream|vod|playlist|manifest|transcode|segments)\\//i.test(l)"
                + "){var t=/\\.(mp3|wav|ogg|aac|flac|m4a|wma|opus)(\\?|$)/i.test(l)?'audio':'video';send(t,u);}"
                + "}"
                + "return origFetch.apply(this,arguments);};"
                + "})();"
                // MutationObserver 监听动态 DOM 变化
                + "(function(){"
                + "var scanElement=function(el){"
                + "if(el.tagName==='VIDEO'){"
                + "send('video',el.currentSrc||el.src);"
                + "var srcs=el.querySelectorAll('source');"
                + "for(var i=0;i<srcs.length;i++)send('video',srcs[i].src);"
                + "}else if(el.tagName==='AUDIO'){"
                + "send('audio',el.currentSrc||el.src);"
                + "var srcs=el.querySelectorAll('source');"
                + "for(var i=0;i<srcs.length;i++)send('audio',srcs[i].src);"
                + "}else if(el.tagName==='SOURCE'){"
                + "var p=el.parentElement;var t2=p&&p.tagName==='VIDEO'?'video':(p&&p.tagName==='AUDIO'?'audio':null);"
                + "if(t2)send(t2,el.src);"
                + "}else if(el.tagName==='IMG'){"
                + "send('image',el.src);"
                + "}else if(el.tagName==='IFRAME'){"
                + "var sr=el.src;"
                + "if(sr&&(sr.indexOf('player')>-1||sr.indexOf('video')>-1||sr.indexOf('tv')>-1||sr.indexOf('bilibili')>-1||sr.indexOf('youtube')>-1||sr.indexOf('vimeo')>-1||sr.indexOf('youku')>-1||sr.indexOf('iqiyi')>-1||sr.indexOf('qq.com')>-1)){"
                + "send('video',sr);"
                + "}"
                + "}"
                + "if(el.querySelectorAll){var vs=el.querySelectorAll('video,audio,source,img');for(var i=0;i<vs.length;i++)scanElement(vs[i]);}"
                + "};"
                + "var obs=new MutationObserver(function(mutations){"
                + "for(var i=0;i<mutations.length;i++){"
                + "var nodes=mutations[i].addedNodes;"
                + "for(var j=0;j<nodes.length;j++){if(nodes[j].nodeType===1)scanElement(nodes[j]);}"
                + "}});"
                + "obs.observe(document.documentElement,{childList:true,subtree:true});"
                + "})();"
                + "})();";
        // Sets window.__sniffer_installed, so repeated injections on one page install once; a new
        // page starts without the flag. It wraps XMLHttpRequest open/send and window.fetch and
        // reports URLs with a media extension followed by ? or the end, or with a hls, dash,
        // stream or similar path segment. Audio extensions get 'audio' and everything else
        // 'video'. A MutationObserver scans each added element and its video, audio, source and
        // img descendants. send drops empty, data: and blob: URLs.
        webview.evaluateJavascript(hookJs, null);

        // ======== 第二段：扫描所有视频元素和资源 ========
        String scanJs = "(function(){"
                + "function send(t,u){if(u&&typeof u==='string'&&u.indexOf('data:')!==0&&u.indexOf('blob:')!==0){try{window.SnifferInterface.onResourceFound(t,u);}catch(e){}}}"
                // 扫描 img
                + "var imgs=document.querySelectorAll('img');"
                + "for(var i=0;i<imgs.length;i++){"
                + "send('image',imgs[i].src);"
                + "var ds=imgs[i].dataset;"
                + "if(ds){if(ds.src)send('image',ds.src);if(ds.original)send('image',ds.original);}"
                + "}"
                // 扫描 video
                + "var vids=document.querySelectorAll('video');"
                + "for(var i=0;i<vids.length;i++){"
                + "var v=vids[i];"
                + "send('video',v.currentSrc||v.src);"
                + "var srcs=v.querySelectorAll('source');"
                + "for(var j=0;j<srcs.length;j++)send('video',srcs[j].src);"
                // 读取 video 元素上挂载的播放器地址
                + "if(v.player&&v.player.src)send('video',v.player.src);"
                + "if(v.__hls&&v.__hls.url)send('video',v.__hls.url);"
                + "}"
                // 扫描 audio
                + "var auds=document.querySelectorAll('audio');"
                + "for(var i=0;i<auds.length;i++){var a=auds[i];"
                + "send('audio',a.currentSrc||a.src);"
                + "var srcs=a.querySelectorAll('source');"
                + "for(var j=0;j<srcs.length;j++)send('audio',srcs[j].src);"
                + "}"
                // 扫描 iframe（视频播放器嵌套）
                + "var ifms=document.querySelectorAll('iframe');"
                + "for(var i=0;i<ifms.length;i++){var sr=ifms[i].src;"
                + "if(sr){var l=sr.toLowerCase();"
                + "if(l.indexOf('player')>-1||l.indexOf('video')>-1||l.indexOf('embed')>-1"
                + "||l.indexOf('bilibili')>-1||l.indexOf('youtube')>-1||l.indexOf('vimeo')>-1"
                + "||l.indexOf('youku')>-1||l.indexOf('iqiyi')>-1||l.indexOf('qq.com')>-1"
                + "||l.indexOf('douyin')>-1||l.indexOf('kuaishou')>-1){send('video',sr);}}}"
                // 扫描 CSS 背景图
                + "var all=document.querySelectorAll('div,section,article,li,figure,a,span');"
                + "for(var i=0;i<all.length;i++){try{var bg=getComputedStyle(all[i]).backgroundImage;"
                + "if(bg&&bg.indexOf('url(')===0){var u=bg.replace(/^url\\([\"']?|[\"']?\\)$/g,'');if(u&&u.indexOf('data:')!==0&&u!=='none')send('image',u);}"
                + "}catch(e){}}"
                // 扫描常见视频播放器全局变量
                + "try{"
                + "var playerConfigs=['player','videojs','jwplayer','dplayer','ckplayer','plyr','flowplayer',"
                + "'tcplayer','xgplayer','chplayer','vodPlayer','hlsPlayer','dashPlayer'];"
                + "for(var k=0;k<playerConfigs.length;k++){"
                + "var cfg=window[playerConfigs[k]];if(!cfg)continue;"
                + "var instances=cfg.getPlayers?cfg.getPlayers():[];"
                + "if(!instances.length&&cfg.src)instances=[cfg];"
                + "for(var m=0;m<instances.length;m++){"
                + "var p=instances[m];"
                + "if(p.src)send('video',p.src);"
                + "if(p.currentSrc)send('video',p.currentSrc);"
                + "if(p.cache_&&p.cache_.src)send('video',p.cache_.src);"
                + "if(p.url)send('video',p.url);"
                + "if(p.video&&p.video.src)send('video',p.video.src);"
                + "if(p.video&&p.video.currentSrc)send('video',p.video.currentSrc);"
                + "}"
                + "}"
                + "}catch(e){}"
                // 扫描内联 script 内容中的视频/音频 URL
                + "try{"
                + "var scripts=document.querySelectorAll('script:not([src])');"
                + "var videoRegex=/https?:\\/\\/[^\"'\\s<>]+\\.(?:mp4|m3u8|webm|mkv|flv|ts|mpd|m3u)(?:[?][^\"'\\s<>]*)?/gi;"
                + "var audioRegex=/https?:\\/\\/[^\"'\\s<>]+\\.(?:mp3|wav|ogg|aac|flac|m4a|wma|opus)(?:[?][^\"'\\s<>]*)?/gi;"
                + "for(var i=0;i<scripts.length;i++){"
                + "var txt=scripts[i].textContent||'';"
                + "if(txt.length>50000)txt=txt.substring(0,50000);" // 限制扫描大小
                + "var m;"
                + "while((m=videoRegex.exec(txt))!==null){send('video',m[0]);}"
                + "while((m=audioRegex.exec(txt))!==null){send('audio',m[0]);}"
                + "}"
                + "}catch(e){}"
                // 扫描 SSR 框架常见初始化数据（__NEXT_DATA__, __NUXT__ 等）
                + "try{"
                + "var ssrKeys=['__NEXT_DATA__','__NUXT__','__NUXT_DATA__','__INITIAL_STATE__','__STORE__'];"
                + "for(var k=0;k<ssrKeys.length;k++){"
                + "var ssrData=window[ssrKeys[k]];"
                + "if(ssrData){var jsonStr=JSON.stringify(ssrData).substring(0,100000);"
                + "var vm=jsonStr.match(/https?:\\/\\/[^\"'\\s<>]+\\.(?:mp4|m3u8|webm|mkv|flv|ts|mpd|m3u)(?:[?][^\"'\\s<>]*)?/gi);"
                + "if(vm)for(var m=0;m<vm.length;m++)send('video',vm[m]);"
                + "}}"
                + "}catch(e){}"
                + "})();";
        // Runs on every injection, so URLs repeat. It reports img src and data-src/data-original,
        // video and audio sources, iframes whose src has player-like words, container background
        // images, and src fields of known player globals. It also reports absolute media URLs in
        // the first 50000 characters of each inline script and video URLs in the first 100000
        // characters of serialized SSR state. The background, player, inline-script and SSR
        // sections catch their own errors, so a failure there skips only that section or element.
        webview.evaluateJavascript(scanJs, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loads an empty URL before destroy; nulling the field turns later loadUrl, reload and
        // pending delayed injections into no-ops.
        if (webview != null) {
            webview.loadUrl("");
            webview.destroy();
            webview = null;
        }
    }

    /**
     * JS → Java 的通信接口
     */
    public class SnifferJsInterface {
        /**
         * Called by page scripts through window.SnifferInterface off the UI thread; only the
         * labels video, audio and image are accepted, mapped to 1, 2 and 0, and others are dropped
         * inside the posted task.
         */
        @JavascriptInterface
        public void onResourceFound(String type, String url) {
            // Repeats the script-side empty and data: checks; blob: URLs are filtered only in the
            // scripts.
            if (url == null || url.isEmpty() || url.startsWith("data:")) return;
            handler.post(() -> {
                int resType;
                switch (type) {
                    case "video":
                        resType = 1;
                        break;
                    case "audio":
                        resType = 2;
                        break;
                    case "image":
                        resType = 0;
                        break;
                    default:
                        return;
                }
                // MIME comes from the query-free path, as in classifyAndNotify: .../clip.m3u8?k=1
                // gives application/x-mpegURL. The type comes from the script's label, so a URL
                // labelled video with a .mp3 path keeps type 1 and gets audio/mpeg.
                String lower = url.toLowerCase(Locale.ROOT);
                int q = lower.indexOf('?');
                String pathOnly = q > 0 ? lower.substring(0, q) : lower;
                String mime = guessMime(pathOnly);
                // The callback is read when the task runs on the main thread, so one cleared after
                // posting drops the report.
                if (callback != null) {
                    callback.onResourceFound(new SnifferResource(url, resType, mime));
                }
            });
        }
    }
}
