/*
 * Fetches HTML pages from one fixed site and pulls anime listings, filter options, episode links
 * and video stream URLs out of them with regular expressions. A single shared instance holds an
 * OkHttp client and a main-thread Handler. init must be called with a Context before fetchUrl,
 * because fetchUrl reads and writes the SakuraCache that init creates, and getCache throws
 * otherwise. fetchUrl gives each page to its listener on the main thread, from the cache when a
 * fresh copy exists and otherwise from the network with delayed retries. The caller then passes
 * the HTML to a parse method, which does no I/O and returns plain values.
 */
package com.jalrator.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalrator.activity.main;
import com.jalrator.list.list_sakura_anime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SakuraAnime {
    public static final String BASE_URL = "https://yhhu.cc";
    private final OkHttpClient client;
    /**
     * Bound to the main looper, so every listener callback, success or failure, runs on the UI
     * thread even though OkHttp finishes calls on its own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SakuraCache cache;

    private static SakuraAnime instance;

    /**
     * Redirects are followed, including between http and https, and the connect and read timeouts
     * are 30 seconds each.
     */
    private SakuraAnime() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Synchronized so that two threads calling first at the same time cannot each create a client.
     */
    public static synchronized SakuraAnime getInstance() {
        if (instance == null) {
            instance = new SakuraAnime();
        }
        return instance;
    }

    /**
     * 使用前需调用一次以初始化缓存
     */
    public void init(Context context) {
        this.cache = new SakuraCache(context);
    }

    /** 获取缓存实例，如果未初始化则抛异常 */
    public SakuraCache getCache() {
        if (cache == null) {
            throw new IllegalStateException("SakuraCache not initialized, call init(Context) first");
        }
        return cache;
    }

    public interface OnResultListener<T> {
        void onSuccess(T result);
        void onFailure(String error);
    }

    /**
     * Three retries means at most four attempts in total.
     */
    public void fetchUrl(String url, OnResultListener<String> listener) {
        fetchUrl(url, listener, 3);
    }

    public void fetchUrl(String url, OnResultListener<String> listener, int maxRetries) {
        // Cache entries are keyed by the URL's hashCode, so the same URL string always maps to the
        // same entry.
        String cacheKey = "html_" + url.hashCode();
        String cached = getCache().get(cacheKey);
        if (cached != null) {
            main.log("使用缓存数据: " + url);
            // A cache hit is posted rather than called directly, so the listener never runs before
            // fetchUrl returns.
            handler.post(() -> listener.onSuccess(cached));
            return;
        }

        main.log("请求网络: " + url + " (剩余重试: " + maxRetries + ")");

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", main.User_Agent != null ? main.User_Agent :
                        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")
                .header("Referer", BASE_URL + "/")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // After a connection failure, the code waits 2000 ms on the main handler and calls
                // fetchUrl again with one retry fewer, which also checks the cache again. With the
                // default of 3, the listener only gets the failure after the fourth attempt fails.
                if (maxRetries > 0) {
                    handler.postDelayed(() -> {
                        main.log("重试请求: " + url + " (剩余重试: " + (maxRetries - 1) + ")");
                        fetchUrl(url, listener, maxRetries - 1);
                    }, 2000);
                } else {
                    handler.post(() -> listener.onFailure("网络错误: " + e.getMessage()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only 5xx statuses with retries left are retried. Other unsuccessful statuses are
                // reported as failures, and successful ones go on to read and cache the body.
                if (response.code() >= 500 && maxRetries > 0) {
                    response.close();
                    handler.postDelayed(() -> {
                        main.log("服务器错误 " + response.code() + "，重试: " + url +
                                " (剩余重试: " + (maxRetries - 1) + ")");
                        fetchUrl(url, listener, maxRetries - 1);
                    }, 2000);
                    return;
                }
                if (!response.isSuccessful()) {
                    int code = response.code();
                    response.close();
                    handler.post(() -> listener.onFailure("服务器错误: " + code));
                    return;
                }
                if (response.body() == null) {
                    handler.post(() -> listener.onFailure("服务器返回为空"));
                    return;
                }
                String result;
                try {
                    // string() reads the whole body into memory; a read error here is reported as
                    // a failure without a retry.
                    result = response.body().string();
                } catch (IOException e) {
                    handler.post(() -> listener.onFailure("网络错误: " + e.getMessage()));
                    return;
                }
                // Only successful bodies are cached, so error responses are never stored; the
                // listener gets the same string that was cached.
                getCache().put(cacheKey, result);
                handler.post(() -> listener.onSuccess(result));
            }
        });
    }

    /**
     * 解析列表页面
     */
    public List<list_sakura_anime> parseAnimeList(String html) {
        // Each <article> whose class attribute is exactly u-movie becomes one candidate item, and
        // its inner HTML is searched separately below.
        List<list_sakura_anime> list = new ArrayList<>();

        Pattern articlePattern = Pattern.compile(
                "<article[^>]*class=[\"']u-movie[\"'][^>]*>([\\s\\S]*?)</article>",
                Pattern.CASE_INSENSITIVE);
        Matcher articleMatcher = articlePattern.matcher(html);

        while (articleMatcher.find()) {
            String itemHtml = articleMatcher.group(1);

            String title = "", link = "";
            // The anchor must have title before href for this pattern to match, and only the first
            // such anchor in the block is used.
            Pattern linkPattern = Pattern.compile(
                    "<a[^>]*title=[\"']([^\"']+)[\"'][^>]*href=[\"']([^\"']+)[\"']",
                    Pattern.CASE_INSENSITIVE);
            Matcher linkMatcher = linkPattern.matcher(itemHtml);
            if (linkMatcher.find()) {
                title = linkMatcher.group(1).trim();
                link = linkMatcher.group(2).trim();
            }

            String covers = "";
            // The cover comes from the data-original attribute, not from src.
            Pattern imgPattern = Pattern.compile(
                    "data-original=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
            Matcher imgMatcher = imgPattern.matcher(itemHtml);
            if (imgMatcher.find()) {
                covers = imgMatcher.group(1).trim();
            }

            String updateStatus = "";
            Pattern updatePattern = Pattern.compile(
                    "<div[^>]*class=[\"']zhuangtai[\"'][^>]*>\\s*<span>([^<]+)</span>",
                    Pattern.CASE_INSENSITIVE);
            Matcher updateMatcher = updatePattern.matcher(itemHtml);
            if (updateMatcher.find()) {
                updateStatus = updateMatcher.group(1).trim();
            }

            // A block with no title or no link is dropped, while a missing cover or status just
            // leaves an empty string.
            if (!title.isEmpty() && !link.isEmpty()) {
                if (link.startsWith("/")) {
                    // Site-relative links become absolute, so "/show/1.html" becomes BASE_URL +
                    // "/show/1.html".
                    link = BASE_URL + link;
                }
                String coverUrl = fixImageUrl(covers);
                list.add(new list_sakura_anime(title, coverUrl, link, updateStatus));
            }
        }

        return list;
    }

    /**
     * 解析筛选选项（年份、排序等）
     */
    public List<String> parseFilterOptions(String html, String filterType) {
        // Returns an empty list when filterType matches neither branch.
        List<String> options = new ArrayList<>();

        // A filter name containing 年 collects each four-digit anchor text in page order without
        // duplicates: anchors 2024, 2023, 2024 give [2024, 2023].
        if (filterType.contains("年")) {
            Pattern yearPattern = Pattern.compile("<a[^>]*>(\\d{4})</a>");
            Matcher yearMatcher = yearPattern.matcher(html);
            while (yearMatcher.find()) {
                String year = yearMatcher.group(1);
                if (!options.contains(year)) {
                    options.add(year);
                }
            }
        } else if (filterType.contains("排") || filterType.contains("序") ||
                filterType.contains("最新") || filterType.contains("最热") || filterType.contains("好评")) {
            // Sort filters look only for these three fixed words; each one appears at most once,
            // in this fixed order whatever the page order is.
            String[] sortWords = {"最新", "最热", "好评"};
            for (String word : sortWords) {
                Pattern wordPattern = Pattern.compile("<a[^>]*>" + Pattern.quote(word) + "</a>");
                Matcher wordMatcher = wordPattern.matcher(html);
                if (wordMatcher.find() && !options.contains(word)) {
                    options.add(word);
                }
            }
        }

        return options;
    }

    /**
     * 解析剧集列表页面，返回 LinkedHashMap<集数名, 播放页URL>
     */
    public Map<String, String> parseEpisodeList(String html) {
        // LinkedHashMap keeps episodes in page order; a repeated episode name replaces the URL but
        // keeps its first position.
        Map<String, String> episodeMap = new LinkedHashMap<>();

        Pattern episodePattern = Pattern.compile(
                "<a[^>]+href=[\"'](\\/v\\/[^\"']+)[\"'][^>]*>([^<]+)</a>",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = episodePattern.matcher(html);

        while (matcher.find()) {
            String playUrl = matcher.group(1).trim();
            String episodeName = matcher.group(2).trim();

            // Only names with at least one digit are kept, so anchor text with no number is
            // skipped.
            if (playUrl.contains("/v/") && episodeName.matches(".*\\d+.*")) {
                if (playUrl.startsWith("/")) {
                    playUrl = BASE_URL + playUrl;
                }
                episodeMap.put(episodeName, playUrl);
            }
        }

        return episodeMap;
    }

    /**
     * 从播放页HTML中解析真实视频URL
     */
    public String parseVideoUrl(String html) {
        // Matches a script assignment such as var player_x = {...}; the captured body stops at the
        // first closing brace.
        Pattern playerPattern = Pattern.compile(
                "var\\s+player_\\w+\\s*=\\s*\\{([^}]+)\\}",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = playerPattern.matcher(html);

        while (matcher.find()) {
            String playerContent = matcher.group(1);
            Pattern urlPattern = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");
            Matcher urlMatcher = urlPattern.matcher(playerContent);
            if (urlMatcher.find()) {
                String videoUrl = urlMatcher.group(1);
                // Undoes the escaping of slashes and ampersands so the URL can be requested
                // directly.
                videoUrl = videoUrl.replace("\\/", "/");
                videoUrl = videoUrl.replace("\\u0026", "&");

                // A candidate must start with http and contain m3u8 or mp4; if it does not, the
                // next player object is tried.
                if ((videoUrl.contains("m3u8") || videoUrl.contains("mp4") || videoUrl.contains(".m3u8")) &&
                        videoUrl.startsWith("http")) {
                    return videoUrl;
                }
            }
        }

        // Fallback when no player object yields a URL: the first absolute URL in the page that
        // contains .m3u8 or video.
        Pattern directPattern = Pattern.compile(
                "(https?://[^\"'\\s<>]+(?:\\.m3u8|video)[^\"'\\s<>]*)");
        Matcher directMatcher = directPattern.matcher(html);
        if (directMatcher.find()) {
            String videoUrl = directMatcher.group(1);
            return videoUrl.replace("\\/", "/");
        }

        // null means no playable URL was found, so callers must check for it.
        return null;
    }

    /**
     * Protocol-relative URLs get https:, site-relative ones get BASE_URL, and others come back
     * trimmed; null or empty input gives "".
     */
    private String fixImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return "";
        imageUrl = imageUrl.trim();
        if (imageUrl.startsWith("//")) {
            return "https:" + imageUrl;
        }
        if (imageUrl.startsWith("/")) {
            return BASE_URL + imageUrl;
        }
        return imageUrl;
    }
}
