/*
 * Shows a live movie box-office screen: when the screen is created and on each refresh tap, it
 * sends one authorized GET request with OkHttp, parses the JSON reply, and fills a market summary
 * card plus a list of movie cards built in code. Network callbacks arrive off the main thread, so
 * every view change is posted through a main-looper handler. The isLoading flag, the refresh
 * button state and the looping progress animation are set together when a request starts and reset
 * together however it ends. initViews must run before setListeners and fetchBoxOffice, which use
 * the views it looks up.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class box_office extends BaseActivity {
    private static final String API_URL = "https://uapis.cn/api/v1/misc/movie-box-office";
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Bound to the main looper, so runnables posted from OkHttp's worker threads run where views
     * may be touched, in the order they were posted.
     */
    private Handler handler;
    private OkHttpClient client;
    /**
     * True from the start of a request until one of the reset paths posted by the callback runs;
     * it is only read and written on the main thread.
     */
    private boolean isLoading = false;
    private TextView tvTotalBoxOffice, tvSplitBoxOffice, tvShowCount, tvViewCount, tvUpdateTime;
    private TextView tvListTitle;
    private LinearLayout movieListLayout;
    private MaterialCardView marketCard;
    private MaterialButton btnRefresh;
    private ProgressBar progressBar;
    /**
     * Holds the current looping animator so that hiding the progress bar, starting a new animation
     * or destroying the activity can cancel it.
     */
    private ValueAnimator progressAnimator;
    private int currentProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.box_office);
        handler = new Handler(Looper.getMainLooper());
        // One client is built per activity and reused by every refresh, with 30-second connect,
        // read and write limits and retry on connection failure.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The views must be looked up before the listeners and the first request use them.
        initViews();
        setListeners();
        fetchBoxOffice();
    }

    private void initViews() {
        marketCard = findViewById(R.id.market_card);
        tvTotalBoxOffice = findViewById(R.id.tv_total_box_office);
        tvSplitBoxOffice = findViewById(R.id.tv_split_box_office);
        tvShowCount = findViewById(R.id.tv_show_count);
        tvViewCount = findViewById(R.id.tv_view_count);
        tvUpdateTime = findViewById(R.id.tv_update_time);
        tvListTitle = findViewById(R.id.tv_list_title);
        movieListLayout = findViewById(R.id.movie_list_layout);
        btnRefresh = findViewById(R.id.btn_refresh);
        progressBar = findViewById(R.id.progress_bar);

        // The view with id end closes this screen.
        findViewById(R.id.end).setOnClickListener(view -> finish());
    }

    private void setListeners() {
        btnRefresh.setOnClickListener(v -> {
            // The button is also disabled while loading, and this check drops any tap that still
            // gets through during a request.
            if (isLoading) return;
            fetchBoxOffice();
        });
    }

    /**
     * Starts an asynchronous request and returns at once; the UI stays in its busy state until the
     * callback posts a reset.
     */
    private void fetchBoxOffice() {
        isLoading = true;
        showProgress(true);
        btnRefresh.setEnabled(false);
        btnRefresh.setText("查询中...");

        Request request = new Request.Builder()
                .get()
                .url(API_URL)
                .header("Authorization", "Bearer " + API_KEY)
                .build();

        // enqueue runs the call on OkHttp's own threads, so the callback methods below must not
        // touch views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Covers connection failures and timeouts; it restores the idle state and shows
                // the exception message in a long error toast.
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnRefresh.setEnabled(true);
                    btnRefresh.setText("查询实时票房");
                    Toasty.error(box_office.this, "查询失败，网络错误或服务器未响应: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A null body returns before the try block, so the finally reset below does not
                // run, and this branch must do the reset itself.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnRefresh.setEnabled(true);
                        btnRefresh.setText("查询实时票房");
                        Toasty.error(box_office.this, "服务器返回为空！", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                String responseString;
                try {
                    // string() reads the whole body into memory; trimming strips surrounding
                    // whitespace before JSON parsing.
                    responseString = response.body().string().trim();
                    JSONObject responseJson = new JSONObject(responseString);

                    // An HTTP error status or a reply without a market key counts as a failure,
                    // and the server's message field is shown, or a fallback text if it is absent.
                    // Returning here still runs the finally block, so the UI is reset.
                    if (!response.isSuccessful() || !responseJson.has("market")) {
                        String errorMsg = responseJson.optString("message", "未知错误");
                        handler.post(() -> Toasty.error(box_office.this, "查询失败: " + errorMsg, Toast.LENGTH_LONG, true).show());
                        return;
                    }

                    // This is posted before the reset in finally, so the results are drawn before
                    // the button is re-enabled.
                    handler.post(() -> showResult(responseJson));

                } catch (Exception e) {
                    // Also catches a body that is not a JSON object, which makes the JSONObject
                    // constructor throw.
                    handler.post(() -> Toasty.error(box_office.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
                } finally {
                    // Runs after success, a reported error or a parse failure, so the busy state
                    // never sticks on those paths.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnRefresh.setEnabled(true);
                        btnRefresh.setText("查询实时票房");
                    });
                }
            }
        });
    }

    /**
     * Fills the screen from a parsed reply, keeping any earlier values where a section is missing.
     * For example, an empty update_time leaves the old time label, and a missing market object
     * leaves the card as it was.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void showResult(JSONObject json) {
        try {
            String updateTime = json.optString("update_time", "");
            if (!updateTime.isEmpty()) {
                tvUpdateTime.setText("更新: " + updateTime);
            }

            JSONObject market = json.optJSONObject("market");
            if (market != null) {
                tvTotalBoxOffice.setText(market.optString("box_office", "--"));
                tvSplitBoxOffice.setText(market.optString("split_box_office", "--"));
                tvShowCount.setText(market.optString("show_count", "--"));
                tvViewCount.setText(market.optString("view_count", "--"));
                marketCard.setVisibility(View.VISIBLE);
            }

            // Clears earlier cards so that a refresh replaces the list instead of appending to it.
            movieListLayout.removeAllViews();
            JSONArray list = json.optJSONArray("list");
            if (list != null && list.length() > 0) {
                tvListTitle.setVisibility(View.VISIBLE);
                // The count prefers total_items and falls back to the array length, so a reply
                // with 10 entries and no total_items reports 10.
                tvListTitle.setText("影片排名（共" + json.optInt("total_items", list.length()) + "部）");
                for (int i = 0; i < list.length(); i++) {
                    // getJSONObject throws for a non-object entry; the catch below then stops the
                    // loop, and cards added before it stay on screen.
                    JSONObject movie = list.getJSONObject(i);
                    View itemView = createMovieItemView(movie, i);
                    movieListLayout.addView(itemView);
                }
            } else {
                tvListTitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Toasty.error(this, "数据展示异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Builds one movie card from a list entry: a header row with the rank, name, optional release
     * info and box office, then a row of four stats, an optional cumulative total, and a tap
     * action when a detail link exists.
     */
    @SuppressLint("SetTextI18n")
    private View createMovieItemView(JSONObject movie, int index) {
        try {
            MaterialCardView card = new MaterialCardView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp2px(8);
            card.setLayoutParams(params);
            card.setRadius(dp2px(10));
            card.setCardElevation(dp2px(1));
            card.setStrokeColor(Color.parseColor("#E0E0E0"));
            card.setStrokeWidth(dp2px(0.5f));

            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = dp2px(12);
            content.setPadding(padding, padding, padding, padding);

            LinearLayout headerRow = new LinearLayout(this);
            headerRow.setOrientation(LinearLayout.HORIZONTAL);
            headerRow.setGravity(Gravity.CENTER_VERTICAL);

            TextView rankText = new TextView(this);
            // A missing rank falls back to the position plus one, so the entry at index 0 shows 1.
            int rank = movie.optInt("rank", index + 1);
            rankText.setText(String.valueOf(rank));
            rankText.setTextSize(16);
            rankText.setTypeface(null, Typeface.BOLD);
            rankText.setGravity(Gravity.CENTER);
            // Ranks 1 to 3 get a larger 20sp size and the highlight color; ranks 0 or below would
            // also match this test.
            if (rank <= 3) {
                rankText.setTextColor(Color.parseColor("#F44336"));
                rankText.setTextSize(20);
            }
            LinearLayout.LayoutParams rankParams = new LinearLayout.LayoutParams(dp2px(32), ViewGroup.LayoutParams.WRAP_CONTENT);
            rankText.setLayoutParams(rankParams);
            headerRow.addView(rankText);

            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 makes the name column take the space left between the fixed
            // 32dp rank column and the wrap-content box-office text.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            infoLayout.setLayoutParams(infoParams);

            TextView nameText = new TextView(this);
            nameText.setText(movie.optString("movie_name", ""));
            nameText.setTextSize(15);
            nameText.setTypeface(null, Typeface.BOLD);
            // Keeps long names from growing the card height.
            nameText.setMaxLines(1);
            infoLayout.addView(nameText);

            String releaseInfo = movie.optString("release_info", "");
            if (!releaseInfo.isEmpty()) {
                TextView releaseText = new TextView(this);
                releaseText.setText(releaseInfo);
                releaseText.setTextSize(11);
                releaseText.setTextColor(Color.parseColor("#9e9e9e"));
                LinearLayout.LayoutParams relParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                relParams.topMargin = dp2px(2);
                releaseText.setLayoutParams(relParams);
                infoLayout.addView(releaseText);
            }
            headerRow.addView(infoLayout);

            TextView boxOfficeText = new TextView(this);
            boxOfficeText.setText(movie.optString("box_office", "--"));
            boxOfficeText.setTextSize(16);
            boxOfficeText.setTypeface(null, Typeface.BOLD);
            boxOfficeText.setTextColor(Color.parseColor("#F44336"));
            boxOfficeText.setGravity(Gravity.END);
            LinearLayout.LayoutParams bxParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            boxOfficeText.setLayoutParams(bxParams);
            headerRow.addView(boxOfficeText);
            content.addView(headerRow);

            LinearLayout statsRow = new LinearLayout(this);
            statsRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            statsParams.topMargin = dp2px(8);
            statsRow.setLayoutParams(statsParams);

            statsRow.addView(createInfoItem("票房占比", movie.optString("box_office_rate", "--")));
            statsRow.addView(createInfoItem("排片占比", movie.optString("show_count_rate", "--")));
            statsRow.addView(createInfoItem("上座率", movie.optString("avg_seat_view", "--")));
            statsRow.addView(createInfoItem("场均人次", movie.optString("avg_show_view", "--")));
            content.addView(statsRow);

            // The cumulative row is added only when the field is present and non-empty, so cards
            // may differ in height.
            String sumBox = movie.optString("sum_box_office", "");
            if (!sumBox.isEmpty()) {
                LinearLayout sumRow = new LinearLayout(this);
                sumRow.setOrientation(LinearLayout.HORIZONTAL);
                sumRow.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams sumParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                sumParams.topMargin = dp2px(6);
                sumRow.setLayoutParams(sumParams);

                TextView sumLabel = new TextView(this);
                sumLabel.setText("累计票房: ");
                sumLabel.setTextSize(12);
                sumLabel.setTextColor(Color.parseColor("#9e9e9e"));
                sumRow.addView(sumLabel);

                TextView sumValue = new TextView(this);
                sumValue.setText(sumBox);
                sumValue.setTextSize(13);
                sumValue.setTypeface(null, Typeface.BOLD);
                sumValue.setTextColor(Color.parseColor("#FF9800"));
                sumRow.addView(sumValue);
                content.addView(sumRow);
            }

            // Only cards with a non-empty detail_url become clickable; a tap opens the web
            // activity with the link in the weburl extra.
            String detailUrl = movie.optString("detail_url", "");
            if (!detailUrl.isEmpty()) {
                card.setClickable(true);
                card.setFocusable(true);
                card.setOnClickListener(v -> {
                    try {
                        Intent webIntent = new Intent(box_office.this, web.class);
                        webIntent.putExtra("weburl", detailUrl);
                        startActivity(webIntent);
                    } catch (Exception e) {
                        Toasty.warning(box_office.this, "无法打开链接", Toast.LENGTH_SHORT, true).show();
                    }
                });
            }

            card.addView(content);
            return card;
        } catch (Exception e) {
            TextView errorTv = new TextView(this);
            errorTv.setText("数据加载异常");
            errorTv.setTextColor(Color.parseColor("#9e9e9e"));
            errorTv.setPadding(dp2px(12), dp2px(8), dp2px(12), dp2px(8));
            return errorTv;
        }
    }

    /**
     * Returns a label-over-value column; width 0 with weight 1 lets the four items in a stats row
     * split its width equally.
     */
    private View createInfoItem(String label, String value) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        item.setLayoutParams(params);

        TextView labelTv = new TextView(this);
        labelTv.setText(label);
        labelTv.setTextSize(10);
        labelTv.setTextColor(Color.parseColor("#9e9e9e"));
        labelTv.setGravity(Gravity.CENTER);
        item.addView(labelTv);

        TextView valueTv = new TextView(this);
        valueTv.setText(value);
        valueTv.setTextSize(12);
        valueTv.setTypeface(null, Typeface.BOLD);
        valueTv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        valParams.topMargin = dp2px(2);
        valueTv.setLayoutParams(valParams);
        item.addView(valueTv);

        return item;
    }

    /**
     * Converts dp to whole pixels with round-half-up: at density 2.0, 0.5dp gives 0.5*2+0.5 = 1.5,
     * which truncates to 1px; at density 2.625, 12dp gives 31.5+0.5 = 32px.
     */
    private int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Showing resets the bar to zero and starts a new loop; hiding cancels any running loop first
     * so its update listener stops writing progress.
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

    /**
     * Simulates progress on a determinate bar, since the reply gives no real progress to report.
     */
    private void animateIndeterminate() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // Each cycle runs from 0 to 90 over 3000 ms with ease-in-out and then restarts at 0, so
        // the bar never shows as complete.
        progressAnimator = ValueAnimator.ofInt(0, 90);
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
        // Cancelling the animator on destroy stops its infinite repeats and update callbacks once
        // the screen is gone.
        super.onDestroy();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
