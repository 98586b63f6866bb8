/*
 * Sends GET requests to one fixed endpoint for a short-drama API's recommend, search and info
 * actions, and hands the raw body text to a listener. Each public method passes name/value pairs
 * to get, which adds them as query parameters and queues the call on the shared OkHttpClient. The
 * single instance is created lazily with double-checked locking on the class, and the volatile
 * field lets other threads see it fully built.
 */
package com.jalrator.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 七猫短剧接口类（推荐 / 搜索 / 详情）
 * 成功时回调原始 JSON 字符串；回调运行在 OkHttp 线程，调用方自行切回 UI 线程。
 */
public class QimaoShortDrama {

    private static final String BASE_URL = "https://qimao-api.example/app/qimao_api.php";
    private static volatile QimaoShortDrama instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private QimaoShortDrama() {}

    public static QimaoShortDrama getInstance() {
        if (instance == null) {
            synchronized (QimaoShortDrama.class) {
                if (instance == null) instance = new QimaoShortDrama();
            }
        }
        return instance;
    }

    /** 推荐短剧：tagId 为空即推荐页，page 从 "1" 开始 */
    public void recommendDrama(String tagId, String page, OnResultListener<String> listener) {
        get(listener, "action", "recommend", "tag_id", tagId, "page", page);
    }

    /** 搜索短剧 */
    public void searchDrama(String keyword, String page, OnResultListener<String> listener) {
        get(listener, "action", "search", "wd", keyword, "page", page);
    }

    /** 短剧详情，data.play_list 为剧集列表 */
    public void dramaInfo(String playletId, OnResultListener<String> listener) {
        get(listener, "action", "info", "playlet_id", playletId);
    }

    /** keyValues: 交替的参数名与参数值（值为 null 时按空串发送） */
    private void get(OnResultListener<String> listener, String... keyValues) {
        HttpUrl.Builder url = HttpUrl.get(BASE_URL).newBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // Pairs are read two at a time, and a trailing name with no value is skipped. Example:
            // ("action", "info", "playlet_id", null) gives action=info&playlet_id= with an empty
            // value.
            url.addQueryParameter(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        client.newCall(new Request.Builder().url(url.build()).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure("网络请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early return
                // for a non-2xx code.
                try (Response resp = response) {
                    if (!resp.isSuccessful()) {
                        listener.onFailure("请求失败，状态码: " + resp.code());
                        return;
                    }
                    // string() reads the whole body on the OkHttp thread. A read error, or an
                    // exception thrown from onSuccess itself, lands in the catch below and is
                    // passed to onFailure.
                    listener.onSuccess(resp.body().string());
                } catch (Exception e) {
                    listener.onFailure("响应处理失败: " + e.getMessage());
                }
            }
        });
    }

    public interface OnResultListener<T> {
        void onSuccess(T result);
        void onFailure(String error);
    }
}
