/*
 * Sends the video service's GET requests for category lists, details, play-link parsing and
 * search, and hands the raw response text to an OnResultListener. Each public method queues a task
 * on a three-thread pool that builds the query URL and passes it to executeGet, which enqueues the
 * call on OkHttp's own dispatcher and returns at once. The listener is then called on an OkHttp
 * background thread, not the main thread, so callers must post any UI work back themselves. A null
 * listener is allowed because every callback is guarded.
 */
package com.jalrator.util;

import android.util.Log;

import java.io.IOException;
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
 * 影视接口类
 * 统一处理所有 vod_api.php 相关网络请求
 */
public class VodApi {

    private static final String TAG = "VodApi";
    private static volatile VodApi instance;
    private final OkHttpClient client;
    private final ExecutorService executorService;

    private static final String BASE_URL = "https://vod-api.example/app/vod_api.php";

    private VodApi() {
        // Connect and write give up after 15 seconds and reads after 30; a timeout reaches
        // onFailure with the 网络请求失败 prefix.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        executorService = Executors.newFixedThreadPool(3);
    }

    public static VodApi getInstance() {
        if (instance == null) {
            synchronized (VodApi.class) {
                if (instance == null) {
                    instance = new VodApi();
                }
            }
        }
        return instance;
    }

    /**
     * 获取分类列表
     */
    public void getList(String typeId, int page, OnResultListener<String> listener) {
        executorService.execute(() -> {
            try {
                // typeId and page are appended as-is; for example, typeId "1" and page 2 give
                // ?action=list&type_id=1&page=2, so typeId must already be URL-safe.
                String url = BASE_URL + "?action=list&type_id=" + typeId + "&page=" + page;
                executeGet(url, listener);
            } catch (Exception e) {
                Log.e(TAG, "getList error: " + e.getMessage());
                if (listener != null) listener.onFailure("获取列表失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取影片详情
     */
    public void getDetail(String id, OnResultListener<String> listener) {
        executorService.execute(() -> {
            try {
                String url = BASE_URL + "?action=detail&vod_id=" + id;
                executeGet(url, listener);
            } catch (Exception e) {
                Log.e(TAG, "getDetail error: " + e.getMessage());
                if (listener != null) listener.onFailure("获取详情失败: " + e.getMessage());
            }
        });
    }

    /**
     * 解析视频链接
     */
    public void parseUrl(String playUrl, OnResultListener<String> listener) {
        executorService.execute(() -> {
            try {
                // The play URL is percent-encoded as UTF-8 so that its own ?, & and / characters
                // survive as a single parameter value.
                String url = BASE_URL + "?action=parse&url=" + URLEncoder.encode(playUrl, "UTF-8");
                executeGet(url, listener);
            } catch (Exception e) {
                Log.e(TAG, "parseUrl error: " + e.getMessage());
                if (listener != null) listener.onFailure("解析失败: " + e.getMessage());
            }
        });
    }

    /**
     * 搜索影视
     */
    public void search(String keyword, int page, OnResultListener<String> listener) {
        executorService.execute(() -> {
            try {
                // A null keyword makes URLEncoder throw, which reaches onFailure with the 搜索失败
                // prefix.
                String url = BASE_URL + "?action=search&wd=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page;
                executeGet(url, listener);
            } catch (Exception e) {
                Log.e(TAG, "search error: " + e.getMessage());
                if (listener != null) listener.onFailure("搜索失败: " + e.getMessage());
            }
        });
    }

    private void executeGet(String url, OnResultListener<String> listener) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue is asynchronous, so the pool thread is freed as soon as the call is queued.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "请求失败: " + e.getMessage());
                if (listener != null) listener.onFailure("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, releasing its connection.
                try (Response resp = response) {
                    // Any status outside 200-299 goes to onFailure with its code; for example, 404
                    // gives 请求失败，状态码: 404.
                    if (resp.isSuccessful() && resp.body() != null) {
                        // string() reads the whole body into memory; an IOException while reading
                        // is caught below and reported as 响应处理失败.
                        String json = resp.body().string();
                        if (listener != null) listener.onSuccess(json);
                    } else {
                        if (listener != null) listener.onFailure("请求失败，状态码: " + resp.code());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "响应处理失败: " + e.getMessage());
                    if (listener != null) listener.onFailure("响应处理失败: " + e.getMessage());
                }
            }
        });
    }

    public interface OnResultListener<T> {
        void onSuccess(T result);
        void onFailure(String error);
    }
}
