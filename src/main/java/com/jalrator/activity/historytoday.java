/*
 * Fetches a JSON array of historical events with OkHttp, turns it into HistoryEvent entries and
 * renders them as a timeline of rows built in code, with copying of single events or the whole
 * list. loadHistory runs the request off the main thread, and every callback path posts back
 * through handler, which is bound to the main looper, so view and field changes happen on the UI
 * thread. isLoading keeps the refresh button from starting overlapping requests and is reset on
 * every outcome together with the looping progress animation. eventList holds the last parsed
 * result, which copyAllEvents reads.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class historytoday extends BaseActivity {

    private static final String API_URL = "https://api.zxki.cn/api/lssjt";

    private TextView tvToday;
    private TextView tvCount;
    private LinearLayout eventListLayout;
    private MaterialCardView dateCard;
    private MaterialCardView eventCard;
    private ProgressBar progressBar;

    /**
     * Built once in onCreate with 15-second connect and read timeouts and reused for every
     * refresh.
     */
    private OkHttpClient client;
    /**
     * OkHttp callbacks run on a background thread, so every UI change from them goes through this
     * main-looper handler.
     */
    private Handler handler;
    private ValueAnimator progressAnimator;
    private int currentProgress = 0;
    /**
     * True from loadHistory until a callback posts the reset; refresh clicks are ignored
     * meanwhile.
     */
    private boolean isLoading = false;

    /**
     * Events from the last parse, in response order; cleared at the start of each parse.
     */
    private final List<HistoryEvent> eventList = new ArrayList<>();

    /**
     * year holds the text before the first 年 of the raw year field (empty if there is none), date
     * holds the raw year field unchanged, and event holds the description.
     */
    private static class HistoryEvent {
        String year, date, event;
        HistoryEvent(String year, String date, String event) {
            this.year = year;
            this.date = date;
            this.event = event;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.historytoday);

        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // initViews must run before loadHistory, which hides the cards and clears the list layout
        // looked up there.
        initViews();
        setListeners();
        loadHistory();
    }

    private void initViews() {
        tvToday = findViewById(R.id.tv_today);
        tvCount = findViewById(R.id.tv_count);
        eventListLayout = findViewById(R.id.event_list_layout);
        dateCard = findViewById(R.id.date_card);
        eventCard = findViewById(R.id.event_card);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            if (!isLoading) loadHistory();
        });
        findViewById(R.id.btn_copy_all).setOnClickListener(v -> copyAllEvents());
    }

    /* ─── 网络加载 ─── */

    private void loadHistory() {
        // Old cards and rows are removed before the request, so a failed refresh leaves an empty
        // screen rather than the previous list.
        isLoading = true;
        showProgress(true);
        dateCard.setVisibility(View.GONE);
        eventCard.setVisibility(View.GONE);
        eventListLayout.removeAllViews();

        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(API_URL)
                .build();

        // enqueue runs the call asynchronously; neither callback may touch views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    Toasty.error(historytoday.this, "加载失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This path returns before the try, so it resets isLoading and the progress bar
                // itself.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        Toasty.error(historytoday.this, "服务器返回为空", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }
                try {
                    String body = response.body().string().trim();
                    // The body must be a top-level JSON array; an object or other text throws
                    // JSONException and only the error toast is shown.
                    JSONArray jsonArray = new JSONArray(body);
                    // Parsing the text happens on the network thread; building views is posted to
                    // the main thread.
                    handler.post(() -> parseAndShow(jsonArray));
                } catch (JSONException e) {
                    handler.post(() -> Toasty.error(historytoday.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
                } finally {
                    // Posted after parseAndShow or the error toast, so the handler runs the reset
                    // last; the finally also runs when reading the body throws IOException.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                    });
                }
            }
        });
    }

    /* ─── 解析和展示 ─── */

    private void parseAndShow(JSONArray jsonArray) {
        eventList.clear();

        // A malformed element or one without event text is skipped without stopping the rest.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject obj = jsonArray.getJSONObject(i);
                String year = obj.optString("year", "");
                String event = obj.optString("event", "");
                if (event.isEmpty()) continue;

                // 取 "年" 之前的部分作为年份
                String yearDisplay = "";
                // Example: year "1949年10月1日" gives yearIdx 4 and yearDisplay "1949"; a missing or
                // leading 年 leaves it empty, later shown as a dash.
                int yearIdx = year.indexOf("年");
                if (yearIdx > 0) {
                    yearDisplay = year.substring(0, yearIdx);
                }
                eventList.add(new HistoryEvent(yearDisplay, year, event));

            } catch (JSONException ignored) {}
        }

        // When nothing usable was parsed, both cards stay hidden and only a warning appears.
        if (eventList.isEmpty()) {
            Toasty.warning(this, "暂无历史事件数据", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // 更新当前日期（用本地时间）
        SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日", Locale.CHINESE);
        // The header uses the device's local date, not a value from the response.
        String today = dateFormat.format(new Date());

        tvToday.setText("历史上的今天 · " + today);
        tvCount.setText(eventList.size() + " 件大事");
        dateCard.setVisibility(View.VISIBLE);

        // 渲染事件列表
        eventListLayout.removeAllViews();
        for (int i = 0; i < eventList.size(); i++) {
            // The last row gets no connector line below its dot, so the timeline ends at the final
            // event.
            boolean isLast = (i == eventList.size() - 1);
            View row = createEventView(eventList.get(i), isLast);
            eventListLayout.addView(row);
        }

        eventCard.setVisibility(View.VISIBLE);
        Toasty.success(this, "加载成功", Toast.LENGTH_SHORT, true).show();
    }

    /* ─── 创建事件视图 ─── */

    private View createEventView(HistoryEvent ev, boolean isLast) {
        // Builds one row of three columns: a fixed 56dp year and date column, a 20dp dot column
        // and the event text, which takes the remaining width through weight 1.
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setPadding(0, dpToPx(4), 0, dpToPx(4));

        // 1) 左侧：年份 + 日期列
        LinearLayout dateCol = new LinearLayout(this);
        dateCol.setOrientation(LinearLayout.VERTICAL);
        dateCol.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams dateColParams = new LinearLayout.LayoutParams(dpToPx(56), LinearLayout.LayoutParams.WRAP_CONTENT);
        dateColParams.rightMargin = dpToPx(10);
        dateCol.setLayoutParams(dateColParams);

        TextView tvYear = new TextView(this);
        tvYear.setText(ev.year.isEmpty() ? "—" : ev.year);
        tvYear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvYear.setTypeface(null, Typeface.BOLD);
        tvYear.setTextColor(0xFF6750A4);
        tvYear.setGravity(Gravity.CENTER);
        dateCol.addView(tvYear);

        TextView tvDateDesc = new TextView(this);
        // 显示简化的日期(去年)
        String dateDesc = ev.date.replace(ev.year + "年", "");
        tvDateDesc.setText(dateDesc);
        tvDateDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvDateDesc.setTextColor(0xFFBDBDBD);
        tvDateDesc.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dateDescParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dateDescParams.topMargin = dpToPx(1);
        tvDateDesc.setLayoutParams(dateDescParams);
        dateCol.addView(tvDateDesc);

        // 2) 中心竖线 + 圆点
        LinearLayout dotCol = new LinearLayout(this);
        dotCol.setOrientation(LinearLayout.VERTICAL);
        dotCol.setGravity(Gravity.CENTER_HORIZONTAL);
        // MATCH_PARENT height stretches the dot column to the row height, giving the weighted line
        // below the dot space to fill.
        dotCol.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), LinearLayout.LayoutParams.MATCH_PARENT));

        View dot = new View(this);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
        dotParams.topMargin = dpToPx(5);
        dot.setLayoutParams(dotParams);
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(0xFF6750A4);
        dot.setBackground(dotDrawable);
        dotCol.addView(dot);

        if (!isLast) {
            View line = new View(this);
            line.setBackgroundColor(0xFFD1C4E9);
            // Zero height with weight 1 makes the line take all leftover height in the dot column,
            // joining it to the next row.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(dpToPx(2), 0);
            lineParams.weight = 1;
            lineParams.topMargin = dpToPx(4);
            line.setLayoutParams(lineParams);
            dotCol.addView(line);
        }

        // 3) 右侧：事件描述
        TextView tvEvent = new TextView(this);
        tvEvent.setText(ev.event);
        tvEvent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvEvent.setLineSpacing(dpToPx(4), 1.0f);
        LinearLayout.LayoutParams eventParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        eventParams.topMargin = dpToPx(1);
        tvEvent.setLayoutParams(eventParams);

        item.addView(dateCol);
        item.addView(dotCol);
        item.addView(tvEvent);

        // 长按复制
        tvEvent.setOnLongClickListener(v -> {
            // Copies only this event, prefixed with its raw date field.
            copyToClipboard(ev.date + " " + ev.event);
            return true;
        });

        return item;
    }

    /* ─── 复制 ─── */

    private void copyAllEvents() {
        // Reads eventList, so it copies whatever the last successful parse produced.
        if (eventList.isEmpty()) {
            Toasty.warning(this, "暂无内容", Toast.LENGTH_SHORT, true).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("M月d日", Locale.CHINESE);
        sb.append("【历史上的今天 · ").append(sdf.format(new Date())).append("】\n\n");
        for (int i = 0; i < eventList.size(); i++) {
            HistoryEvent ev = eventList.get(i);
            sb.append(ev.date).append(" ").append(ev.event);
            // Entries are separated by newlines with none after the last one.
            if (i < eventList.size() - 1) sb.append("\n");
        }
        copyToClipboard(sb.toString());
    }

    private void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("historytoday", text));
            Toasty.success(this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
        }
    }

    /* ─── 进度条 ─── */

    private void showProgress(boolean visible) {
        // Showing restarts the bar from 0; hiding cancels the animator so it stops updating the
        // hidden bar.
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            animateIndeterminate();
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) progressAnimator.cancel();
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    private void animateIndeterminate() {
        // Any earlier loop is cancelled first so two animators never drive the bar at once.
        if (progressAnimator != null && progressAnimator.isRunning()) progressAnimator.cancel();
        // The request reports no real progress, so the bar loops from 0 to 90 every 3 seconds
        // without reaching 100, until showProgress(false) or onDestroy cancels it.
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            int p = (int) animation.getAnimatedValue();
            progressBar.setProgress(p);
        });
        progressAnimator.start();
    }

    /* ─── 工具 ─── */

    private int dpToPx(int dp) {
        // Converts dp to pixels at the screen density and truncates; at density 2.75, 56dp becomes
        // 154 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The animator repeats forever, so it is cancelled here to stop it updating the bar after
        // the activity is gone.
        if (progressAnimator != null) progressAnimator.cancel();
    }
}
