/*
 * Lets the user look up a parcel by tracking number, with an optional phone number, and shows the
 * carrier, status, completion time and a timeline of track entries. A button tap checks the input
 * and calls queryTracking, which clears the old result, starts the progress animation and sends an
 * asynchronous GET request with OkHttp. OkHttp reports back on a background thread, so every view
 * change from its callbacks is posted to a main-thread Handler. A successful reply goes to
 * showResult, which fills the info card and builds one row per track entry through
 * createTrackItemView. The isLoading flag and the disabled button block a second request until a
 * posted reset runs.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class tracking extends BaseActivity {

    /**
     * Sent after "Bearer " in the Authorization header of every query.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Base URL; the tracking number and any phone number are appended to it as query parameters.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/misc/tracking/query";

    private TextInputEditText editTrackingNumber, editPhone;
    private MaterialButton btnQuery;
    private MaterialCardView infoCard;
    private TextView tvCarrierName, tvStatus, tvTrackingNumber, tvCompletedAt, tvTrackTitle;
    private LinearLayout trackListLayout;
    private ProgressBar progressBar;
    /**
     * Built once in onCreate and reused for every query.
     */
    private OkHttpClient client;
    /**
     * Bound to the main looper so that work posted from OkHttp's background callbacks can touch
     * views.
     */
    private Handler handler;
    private ValueAnimator progressAnimator;
    private int currentProgress = 0;
    /**
     * Set to true in queryTracking and set back to false only by a posted reset, so taps made in
     * between are ignored.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.tracking);
        // The handler and client must exist before setListeners wires the button, because a tap
        // calls queryTracking, which uses both.
        handler = new Handler(Looper.getMainLooper());
        // 配置OkHttpClient：延长超时+重试
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true) // 连接失败时自动重试
                .build();
        // Must run before setListeners, which needs btnQuery to be already found.
        initViews();
        setListeners();
    }

    private void initViews() {
        editTrackingNumber = findViewById(R.id.edit_tracking_number);
        editPhone = findViewById(R.id.edit_phone);
        btnQuery = findViewById(R.id.btn_query);
        infoCard = findViewById(R.id.info_card);
        tvCarrierName = findViewById(R.id.tv_carrier_name);
        tvStatus = findViewById(R.id.tv_status);
        tvTrackingNumber = findViewById(R.id.tv_tracking_number);
        tvCompletedAt = findViewById(R.id.tv_completed_at);
        tvTrackTitle = findViewById(R.id.tv_track_title);
        trackListLayout = findViewById(R.id.track_list_layout);
        progressBar = findViewById(R.id.progress_bar);
        // The view with id end closes the screen.
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnQuery.setOnClickListener(v -> {
            // Drops taps while a request is still in flight.
            if (isLoading) return;
            // A null editor text counts as empty, and trimming means a number made only of spaces
            // is rejected too.
            String trackingNumber = editTrackingNumber.getText() != null ? editTrackingNumber.getText().toString().trim() : "";
            if (trackingNumber.isEmpty()) {
                Toasty.warning(this,"请输入快递单号！", Toast.LENGTH_SHORT,true).show();
                return;
            }
            // The phone is optional; an empty string here means the phone parameter is left out of
            // the URL.
            String phone = editPhone.getText() != null ? editPhone.getText().toString().trim() : "";
            KeyboardUtils.hideSoftKeyboard(this);
            queryTracking(trackingNumber, phone);
        });
    }

    /**
     * Runs on the main thread from the click listener; it resets the UI to a loading state, then
     * enqueues the request and returns at once.
     */
    private void queryTracking(String trackingNumber, String phone) {
        isLoading = true;
        // Hides and clears the previous result first, so a failed query does not leave old data on
        // screen.
        infoCard.setVisibility(View.GONE);
        tvTrackTitle.setVisibility(View.GONE);
        trackListLayout.removeAllViews();
        showProgress(true);
        // The button stays disabled until one of the callback paths below restores it and its
        // label.
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中...");

        // 使用 HttpUrl.Builder 构建 URL
        HttpUrl.Builder httpBuilder = HttpUrl.parse(API_URL).newBuilder();
        // addQueryParameter encodes the value, so spaces or symbols in the number are safe in the
        // URL.
        httpBuilder.addQueryParameter("tracking_number", trackingNumber);

        // 手机号非必填，有数据才拼接
        if (!phone.isEmpty()) {
            httpBuilder.addQueryParameter("phone", phone);
        }

        // 构建 Request
        Request request = new Request.Builder()
                .get() // 显式使用GET请求
                .url(httpBuilder.build())
                .header("Authorization", "Bearer " + API_KEY)
                .build();

        // 发起异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers timeouts and connection errors; the whole reset runs on the
                // main thread because it changes views.
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询物流");
                    Toasty.error(tracking.this, "查询失败，网络错误或服务器未响应: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body resets the UI here and returns, before the try block, so the
                // finally reset below does not run for this case.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询物流");
                        Toasty.error(tracking.this, "服务器返回为空！", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }
                try {
                    // Reads the whole body as text; a reply that is not JSON makes the next line
                    // throw, and the catch below reports it.
                    String responseBody = response.body().string().trim();
                    JSONObject json = new JSONObject(responseBody);
                    // Both a 2xx status and a "tracks" key are needed; a 2xx reply without
                    // "tracks" falls through to the error branch.
                    if (response.isSuccessful() && json.has("tracks")) {
                        handler.post(() -> showResult(json));
                    } else {
                        String errorMsg = json.optString("message", "未知错误");
                        String errorCode = json.optString("code", "");
                        // This code gets a warning that suggests entering the phone tail digits
                        // instead of the generic error.
                        if ("NO_TRACKING_DATA".equals(errorCode)) {
                            handler.post(() -> Toasty.warning(tracking.this, "暂无物流信息，如果是顺丰请尝试填写手机尾号", Toast.LENGTH_LONG, true).show());
                        } else {
                            handler.post(() -> Toasty.error(tracking.this, "查询失败: " + errorMsg, Toast.LENGTH_LONG, true).show());
                        }
                    }
                } catch (Exception e) {
                    handler.post(() -> Toasty.error(tracking.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
                } finally {
                    // Posted after the showResult post on the same main-thread queue, so the
                    // result is drawn before the button is enabled again.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询物流");
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread; any missing field falls back to an empty string or false instead of
     * throwing.
     */
    private void showResult(JSONObject json) {
        try {
            // 基础信息
            String carrierName = json.optString("carrier_name", "");
            String trackingNumber = json.optString("tracking_number", "");
            String status = json.optString("status", "");
            String statusCode = json.optString("status_code", "");
            boolean isCompleted = json.optBoolean("is_completed", false);
            String completedAt = json.optString("completed_at", "");

            tvCarrierName.setText(carrierName);
            tvTrackingNumber.setText("单号: " + trackingNumber);
            tvStatus.setText(status);

            // 状态颜色
            int statusColor = getStatusColor(statusCode);
            tvStatus.setTextColor(Color.WHITE);
            // Colours the whole status label background according to status_code, with white text
            // on top.
            tvStatus.setBackgroundColor(statusColor);

            // 完成时间
            if (isCompleted && !completedAt.isEmpty()) {
                tvCompletedAt.setText("完成时间: " + completedAt);
                tvCompletedAt.setVisibility(View.VISIBLE);
            } else {
                tvCompletedAt.setVisibility(View.GONE);
            }
            infoCard.setVisibility(View.VISIBLE);

            // 加载物流轨迹列表
            JSONArray tracksArray = json.optJSONArray("tracks");
            // Clears the list again so rows are never appended to those of an earlier result.
            trackListLayout.removeAllViews();
            if (tracksArray != null && tracksArray.length() > 0) {
                tvTrackTitle.setVisibility(View.VISIBLE);
                tvTrackTitle.setText("物流轨迹（共" + tracksArray.length() + "条）");
                for (int i = 0; i < tracksArray.length(); i++) {
                    JSONObject trackItem = tracksArray.getJSONObject(i);
                    // Example with 3 entries: index 0 gets a large green dot and a line, index 1 a
                    // small grey dot and a line, and index 2 a small grey dot with no line below
                    // it.
                    View itemView = createTrackItemView(trackItem, i == 0, i == tracksArray.length() - 1);
                    trackListLayout.addView(itemView);
                }
            } else {
                tvTrackTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Toasty.error(this, "数据展示异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    // 构建单条轨迹视图，出错时返回提示文本
    private View createTrackItemView(JSONObject trackItem, boolean isFirst, boolean isLast) {
        try {
            String time = trackItem.optString("time", "");
            String context = trackItem.optString("context", "");

            // Each row is a horizontal pair: a fixed-width dot column on the left and a text
            // column filling the rest.
            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            LinearLayout dotLayout = new LinearLayout(this);
            dotLayout.setOrientation(LinearLayout.VERTICAL);
            dotLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The column is 40dp wide and as tall as the row, so the connector line below can
            // stretch down the full height of the entry.
            dotLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    dp2px(40), LinearLayout.LayoutParams.MATCH_PARENT
            ));

            View dotView = new View(this);
            int dotSize = isFirst ? dp2px(12) : dp2px(8);
            dotView.setLayoutParams(new LinearLayout.LayoutParams(dotSize, dotSize));
            int dotColor = isFirst ? Color.parseColor("#4CAF50") : Color.parseColor("#BDBDBD");
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(dotColor);
            dotView.setBackground(dotBg);
            dotLayout.addView(dotView);

            // The last entry draws no connector, so the timeline ends at its dot.
            if (!isLast) {
                View lineView = new View(this);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                        dp2px(2), LinearLayout.LayoutParams.MATCH_PARENT
                );
                lineParams.topMargin = dp2px(4);
                lineView.setLayoutParams(lineParams);
                lineView.setBackgroundColor(Color.parseColor("#E0E0E0"));
                dotLayout.addView(lineView);
            }
            itemLayout.addView(dotLayout);

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives the text column all the width left after the 40dp dot
            // column.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
            );
            // This bottom margin spaces the rows apart, and the connector line spans it too.
            textParams.bottomMargin = dp2px(12);
            textLayout.setLayoutParams(textParams);

            TextView tvContext = new TextView(this);
            tvContext.setText(context);
            tvContext.setTextSize(14);
            textLayout.addView(tvContext);

            TextView tvTime = new TextView(this);
            tvTime.setText(time);
            tvTime.setTextSize(12);
            tvTime.setTextColor(Color.parseColor("#9e9e9e"));
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            timeParams.topMargin = dp2px(4);
            tvTime.setLayoutParams(timeParams);
            textLayout.addView(tvTime);
            itemLayout.addView(textLayout);
            return itemLayout;
        } catch (Exception e) {
            TextView errorView = new TextView(this);
            errorView.setText("数据加载异常");
            errorView.setTextColor(Color.parseColor("#9e9e9e"));
            errorView.setPadding(dp2px(12), dp2px(8), dp2px(12), dp2px(8));
            return errorView;
        }
    }

    /**
     * An empty or unknown status code falls to the default dark grey.
     */
    private int getStatusColor(String statusCode) {
        switch (statusCode) {
            case "pending":
                return Color.parseColor("#9E9E9E"); // 灰色（待揽件）
            case "picked_up":
                return Color.parseColor("#03A9F4"); // 蓝色（已揽件）
            case "in_transit":
                return Color.parseColor("#2196F3"); // 深蓝色（运输中）
            case "out_for_delivery":
                return Color.parseColor("#FF9800"); // 橙色（派送中）
            case "delivered":
                return Color.parseColor("#4CAF50"); // 绿色（已签收）
            case "exception":
                return Color.parseColor("#F44336"); // 红色（异常）
            default:
                return Color.parseColor("#757575"); // 深灰（默认）
        }
    }

    private int dp2px(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel; at density 2.75, 12dp gives 33 + 0.5 = 33.5,
        // which truncates to 33px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Showing always restarts from 0; hiding stops the animator so it no longer updates a hidden
     * bar.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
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
        // Cancels any running animator before a new one is made, so two animators never drive the
        // bar at once.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // The value runs from 0 to 90 over 3 s and then restarts at 0, so the bar never shows as
        // full while a query is pending.
        progressAnimator = ValueAnimator.ofInt(
                0,
                90
        );
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            int progress = (int) animation.getAnimatedValue();
            progressBar.setProgress(progress);
        });
        progressAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endless animator so its listener does not keep updating the bar after the
        // screen is gone.
        if (progressAnimator != null) progressAnimator.cancel();
    }
}
