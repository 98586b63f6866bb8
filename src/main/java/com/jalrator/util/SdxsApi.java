/*
 * Sends GET requests to one API endpoint, picks the operation with an action query parameter, and
 * hands each raw response body to a listener as a String. Each public method builds its URL
 * through buildUrl and passes it to doGet. doGet moves onto a three-thread pool, builds the
 * request there and enqueues it on the shared OkHttp client. Results arrive on OkHttp's callback
 * threads, not the main thread, so listeners that touch views must switch threads themselves.
 */
package com.jalrator.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SdxsApi - 小说API网络请求核心类
 * 基于OkHttp3实现网络请求，单例模式，回调式异步请求
 */
public class SdxsApi {

    private static final String TAG = "SdxsApi";
    private static final String BASE_URL = "https://novel-api.example/sdxs/api.php";

    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile SdxsApi instance;
    private final OkHttpClient client;
    private final ExecutorService executor;

    private SdxsApi() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        // The pool only builds and enqueues requests; the network work itself runs on OkHttp's
        // dispatcher.
        executor = Executors.newFixedThreadPool(3);
    }

    /**
     * 获取单例实例
     */
    public static SdxsApi getInstance() {
        if (instance == null) {
            synchronized (SdxsApi.class) {
                if (instance == null) {
                    instance = new SdxsApi();
                }
            }
        }
        return instance;
    }

    /**
     * 请求回调接口
     */
    public interface OnResultListener {
        void onSuccess(String result);
        void onFailure(String error);
    }

    /**
     * 构建完整请求URL
     */
    private String buildUrl(String action) {
        return BASE_URL + "?action=" + action;
    }

    /**
     * 构建带参数的完整请求URL
     */
    private String buildUrl(String action, String... params) {
        // params are read as name/value pairs, and a pair with a null name or value is skipped.
        // Values are URL-encoded but names are not: ("getNovelList", "catename", "a b", "page",
        // "2") gives BASE_URL?action=getNovelList&catename=a+b&page=2.
        StringBuilder urlBuilder = new StringBuilder(BASE_URL);
        urlBuilder.append("?action=").append(action);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i] != null && params[i + 1] != null) {
                try {
                    String encodedValue = URLEncoder.encode(params[i + 1], "UTF-8");
                    urlBuilder.append("&").append(params[i]).append("=").append(encodedValue);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 始终可用，不会触发此异常
                    urlBuilder.append("&").append(params[i]).append("=").append(params[i + 1]);
                }
            }
        }
        return urlBuilder.toString();
    }

    /**
     * 执行GET请求
     * @param url 完整请求URL
     * @param listener 请求回调
     */
    private void doGet(String url, OnResultListener listener) {
        executor.execute(() -> {
            // http.agent holds the platform's default user agent; a fixed string is used when it
            // is unset.
            String userAgent = System.getProperty("http.agent");
            if (userAgent == null) {
                userAgent = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36";
            }

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", userAgent)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "请求失败: " + e.getMessage());
                    // The listener may be null, and failures are still logged.
                    if (listener != null) {
                        listener.onFailure("网络请求失败: " + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // 处理完毕后关闭响应
                    try (Response closingResponse = response) {
                        // Non-2xx statuses and a missing body both end in onFailure with the
                        // status code.
                        if (closingResponse.isSuccessful() && closingResponse.body() != null) {
                            String body = closingResponse.body().string();
                            if (listener != null) {
                                listener.onSuccess(body);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailure("请求失败，状态码: " + closingResponse.code());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "响应异常: " + e.getMessage());
                        if (listener != null) {
                            listener.onFailure("响应异常: " + e.getMessage());
                        }
                    }
                }
            });
        });
    }

    // ==================== 分类接口 ====================

    /**
     * 获取分类列表
     * GET /sdxs/api.php?action=getCategory
     */
    public void getCategory(OnResultListener listener) {
        doGet(buildUrl("getCategory"), listener);
    }

    // ==================== 小说列表接口 ====================

    /**
     * 获取小说列表
     * GET /sdxs/api.php?action=getNovelList&catename={category}&page={page}
     * @param category 分类名
     * @param page 页码
     */
    public void getNovelList(String category, int page, OnResultListener listener) {
        // The page number is sent as its decimal string, with no range check.
        doGet(buildUrl("getNovelList", "catename", category, "page", String.valueOf(page)), listener);
    }

    // ==================== 小说详情接口 ====================

    /**
     * 获取小说详情
     * GET /sdxs/api.php?action=getNovelInfo&book_id={bookId}
     * @param bookId 小说ID
     */
    public void getNovelInfo(String bookId, OnResultListener listener) {
        doGet(buildUrl("getNovelInfo", "book_id", bookId), listener);
    }

    // ==================== 章节接口 ====================

    /**
     * 获取章节列表
     * GET /sdxs/api.php?action=getChapterList&book_id={bookId}
     * @param bookId 小说ID
     */
    public void getChapterList(String bookId, OnResultListener listener) {
        doGet(buildUrl("getChapterList", "book_id", bookId), listener);
    }

    /**
     * 获取章节内容
     * GET /sdxs/api.php?action=getChapterContent&book_id={bookId}&chapter_id={chapterId}
     * @param bookId 小说ID
     * @param chapterId 章节ID
     */
    public void getChapterContent(String bookId, String chapterId, OnResultListener listener) {
        // Both IDs are sent; if either is null, its pair is left out of the URL.
        doGet(buildUrl("getChapterContent", "book_id", bookId, "chapter_id", chapterId), listener);
    }

    // ==================== 排行接口 ====================

    /**
     * 获取排行榜
     * GET /sdxs/api.php?action=getIndexRank
     */
    public void getIndexRank(OnResultListener listener) {
        doGet(buildUrl("getIndexRank"), listener);
    }

    // ==================== 搜索接口 ====================

    /**
     * 搜索小说
     * GET /sdxs/api.php?action=getSearch&keyword={keyword}
     * @param keyword 搜索关键词
     */
    public void getSearch(String keyword, OnResultListener listener) {
        doGet(buildUrl("getSearch", "keyword", keyword), listener);
    }
}
