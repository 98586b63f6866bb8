/*
 * Shows three quote texts, each fetched from its own fixed endpoint through one shared OkHttp
 * client, and lets the user refresh or copy each one. loadAll shows a looping progress bar and
 * fires all three requests at once. Every callback posts back to the main-looper handler, writes
 * the body text or an error message into its TextView and calls onLoadFinish. That shared counter
 * hides the bar after three completions. A view whose request failed becomes clickable to retry
 * its own request.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class wag extends BaseActivity {
    private TextView tvTwqh, tvDjt, tvSjyy;
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;  // 动画控制
    /**
     * Shared by every request; the 15-second connect and read timeouts bound how long a failure
     * takes to surface.
     */
    private OkHttpClient client;
    private Handler handler;
    /**
     * Changed only inside handler posts on the main thread, so concurrent callbacks never update
     * it at the same moment.
     */
    private int loadingCount = 0;  // 完成加载的请求数
    /**
     * Reset to 0 on both show and hide; the animator writes to the bar directly, not to this
     * field.
     */
    private int currentProgress = 0;  // 当前进度值

    private static final String API_TWQH = "https://api.zxki.cn/api/twqh";
    private static final String API_DJT = "https://api.zxki.cn/api/djt";
    private static final String API_SJYY = "https://api.zxki.cn/api/sjyy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.wag);

        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

        initViews();
        setListeners();

        loadAll();
    }

    private void initViews() {
        tvTwqh = findViewById(R.id.tv_twqh);
        tvDjt = findViewById(R.id.tv_djt);
        tvSjyy = findViewById(R.id.tv_sjyy);
        progressBar = findViewById(R.id.progress_bar);
		findViewById(R.id.end).setOnClickListener(view->finish());
    }

    private void setListeners() {
        // Refresh buttons call fetchQuote directly without showProgress, yet their completion
        // still counts toward loadingCount.
        findViewById(R.id.btn_twqh_refresh).setOnClickListener(v -> fetchQuote(API_TWQH, tvTwqh));
        findViewById(R.id.btn_djt_refresh).setOnClickListener(v -> fetchQuote(API_DJT, tvDjt));
        findViewById(R.id.btn_sjyy_refresh).setOnClickListener(v -> fetchQuote(API_SJYY, tvSjyy));

        findViewById(R.id.btn_twqh_copy).setOnClickListener(v -> copyText(tvTwqh));
        findViewById(R.id.btn_djt_copy).setOnClickListener(v -> copyText(tvDjt));
        findViewById(R.id.btn_sjyy_copy).setOnClickListener(v -> copyText(tvSjyy));
    }

    private void loadAll() {
        // The bar is shown before the requests are queued, so it is visible even if a callback
        // returns quickly; the three may complete in any order.
        showProgress(true);
        fetchQuote(API_TWQH, tvTwqh);
        fetchQuote(API_DJT, tvDjt);
        fetchQuote(API_SJYY, tvSjyy);
    }

    private void fetchQuote(String apiUrl, TextView targetView) {
		
        Request request = new Request.Builder()
            .get()
            .header("User-Agent", main.User_Agent)
			.url(apiUrl)
            .build();

        client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the text view itself becomes a retry target, calling fetchQuote
                    // again with the same URL and view.
                    handler.post(() -> {
                            targetView.setText("加载失败，点击换一条重试");
                            targetView.setOnClickListener(v -> fetchQuote(apiUrl, targetView));
                            onLoadFinish();
                        });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() == null) {
                        handler.post(() -> {
                                targetView.setText("服务器返回为空");
                                onLoadFinish();
                            });
                        return;
                    }

                    final String content;
                    try {
                        // The whole body is read as a string and trimmed; a read error is routed
                        // to onFailure, so it gets the same retry text and is counted once.
                        content = response.body().string().trim();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    handler.post(() -> {
                            targetView.setText(content);
                            // Success clears any retry click left by an earlier failure.
                            targetView.setOnClickListener(null);
                            onLoadFinish();
                        });
                }
            });
    }

    private void onLoadFinish() {
        loadingCount++;
        // Three completions end a batch: after loadAll the callbacks push the count to 1, 2 and 3,
        // then the bar hides and the count restarts at 0.
        if (loadingCount >= 3) {
            showProgress(false);
            loadingCount = 0;
        }
    }

    private void copyText(TextView targetView) {
        String text = targetView.getText().toString();
        // Skips empty text, the "加载中..." placeholder and failure messages starting with "加载失败".
        if (text.isEmpty() || text.equals("加载中...") || text.startsWith("加载失败")) {
            Toasty.warning(this, "暂无内容可复制", Toast.LENGTH_SHORT, true).show();
            return;
        }

        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("quote", text));
        Toasty.success(this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            // Showing resets the bar to 0 before the looping animation starts.
            currentProgress = 0;
            progressBar.setProgress(currentProgress);
            animateIndeterminate();
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    private void animateIndeterminate() {
        // A running animator is cancelled first, so two never write to the bar at once.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // Animates from 0 to 90 over 3000 ms and restarts from 0 without end, so the bar never
        // reads full. Only showProgress(false) or onDestroy cancels it.
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);  // 循环动画，3秒一循环
        progressAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
                int animatedValue = (int) animation.getAnimatedValue();
                progressBar.setProgress(animatedValue);
            });
        progressAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the infinite animator from calling setProgress after the activity is
        // destroyed.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
