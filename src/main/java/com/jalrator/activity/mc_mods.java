/*
 * Searches a web API for Minecraft mods and plugins and builds a card for each result directly in
 * code. The chip groups set `currentSource` and `currentType`. The search button, also triggered
 * by the keyboard's search action, checks the query, hides the keyboard and calls `searchMods`.
 * `searchMods` builds the request URL from those fields, locks the button, starts a fake progress
 * animation and sends the request. The OkHttp callbacks run off the main thread and post their UI
 * work through `handler`. Every outcome resets `isLoading` and the button, and the success path
 * hands the parsed JSON to `showResults`, which fills `resultsContainer` through `addResultCard`.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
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

public class mc_mods extends BaseActivity {

    /**
     * Base endpoint; `searchMods` appends query parameters with HttpUrl's builder, which
     * percent-encodes each value.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/game/minecraft/mods";
    /**
     * Sent unchanged as the value of the Authorization header on every search request.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    // ========== Views ==========
    private TextInputEditText editQuery;
    private ChipGroup chipSource;
    private ChipGroup chipType;
    private MaterialButton btnSearch;
    private TextView tvResultCount;
    private TextView tvQueryLabel;
    private View resultHeader;
    private LinearLayout resultsContainer;
    private ProgressBar progressBar;

    private Handler handler;
    private OkHttpClient client;
    private ValueAnimator progressAnimator;
    /**
     * Kept as a single instance so `showProgress(true)` can remove a pending hide; otherwise a
     * search started within 300 ms of the previous one would have its bar hidden mid-load.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);
    /**
     * Main-thread flag: `searchMods` sets it and every completion path clears it. The button's
     * click handler returns early while it is set, so only one request runs at a time.
     */
    private boolean isLoading = false;

    // 当前选中的来源和类型
    private String currentSource = "all";
    /**
     * An empty string means no `type` parameter is sent.
     */
    private String currentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mc_mods);
        // Bound to the main looper because OkHttp calls back on worker threads and views must be
        // touched on the main thread.
        handler = new Handler(Looper.getMainLooper());

        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        initViews();
        setListeners();
    }

    private void initViews() {
        editQuery = findViewById(R.id.edit_query);
        chipSource = findViewById(R.id.chip_source);
        chipType = findViewById(R.id.chip_type);
        btnSearch = findViewById(R.id.btn_search);
        tvResultCount = findViewById(R.id.tv_result_count);
        tvQueryLabel = findViewById(R.id.tv_query_label);
        resultHeader = findViewById(R.id.result_header);
        resultsContainer = findViewById(R.id.results_container);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        // 来源 Chip 切换
        chipSource.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection leaves the previous source unchanged, and only the first checked
            // id is read, which assumes single selection.
            if (!checkedIds.isEmpty()) {
                int id = checkedIds.get(0);
                if (id == R.id.chip_all) currentSource = "all";
                else if (id == R.id.chip_modrinth) currentSource = "modrinth";
                else if (id == R.id.chip_spigot) currentSource = "spigotmc";
            }
        });

        // 类型 Chip 切换
        chipType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Same rule as the source group: a cleared selection keeps the last type, and only the
            // first id counts.
            if (!checkedIds.isEmpty()) {
                int id = checkedIds.get(0);
                if (id == R.id.chip_type_all) currentType = "";
                else if (id == R.id.chip_mod) currentType = "mod";
                else if (id == R.id.chip_plugin) currentType = "plugin";
            }
        });

        // 搜索按钮
        btnSearch.setOnClickListener(v -> {
            // Ignores taps while a request is in flight, including taps simulated by the
            // keyboard's search action.
            if (isLoading) return;
            // `getText` can return null, so null is treated as an empty query.
            String query = editQuery.getText() != null
                    ? editQuery.getText().toString().trim() : "";
            if (query.isEmpty()) {
                Toasty.warning(mc_mods.this, "请输入搜索关键词！",
                        Toasty.LENGTH_SHORT, true).show();
                return;
            }
            KeyboardUtils.hideSoftKeyboard(mc_mods.this);
            searchMods(query);
        });

        // 回车搜索
        editQuery.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Goes through `performClick` so the keyboard path gets the same loading guard,
                // empty check and keyboard hiding as a tap.
                btnSearch.performClick();
                // Returning true consumes the action, so the IME does not handle it a second time.
                return true;
            }
            return false;
        });
    }

    /**
     * Resets the screen before sending: it hides the header, removes the previous cards, starts
     * the progress bar and disables the button until a callback restores it.
     */
    private void searchMods(String query) {
        isLoading = true;
        resultHeader.setVisibility(View.GONE);
        resultsContainer.removeAllViews();
        showProgress(true);
        btnSearch.setEnabled(false);
        btnSearch.setText("搜索中...");

        // With source "modrinth" and the type chip on all, the URL ends in `?query=<encoded
        // query>&limit=20&source=modrinth`.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder()
                .addQueryParameter("query", query)
                .addQueryParameter("limit", "20");

        if (!"all".equals(currentSource)) {
            urlBuilder.addQueryParameter("source", currentSource);
        }
        if (!currentType.isEmpty()) {
            urlBuilder.addQueryParameter("type", currentType);
        }

        Request request = new Request.Builder().get()
                .url(urlBuilder.build())
                .header("Authorization", API_KEY)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Also reached directly from `onResponse` when reading the body throws, so both
                // network and read errors show the same toast.
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnSearch.setEnabled(true);
                    btnSearch.setText("搜索");
                    Toasty.error(mc_mods.this, "搜索失败: " + e.getMessage(),
                            Toasty.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A null body restores the button without any message.
                if (response.body() == null) {
                    handler.post(() -> finishLoading());
                    return;
                }
                String result;
                try {
                    // The body can be read only once, so its text is kept in `result` and reused
                    // for both error and success parsing.
                    result = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // On a non-2xx status the toast shows the JSON `message` field when present; if
                // the body is not JSON or lacks that field, it shows the raw body text.
                if (!response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        result = obj.optString("message", result);
                    } catch (Exception ignored) {}
                    // The lambda needs an effectively final copy, because `result` may be
                    // reassigned above.
                    String msg = result;
                    handler.post(() -> {
                        finishLoading();
                        Toasty.error(mc_mods.this, "搜索失败: " + msg,
                                Toasty.LENGTH_LONG, true).show();
                    });
                    return;
                }

                // Parsed on the worker thread. If the JSON is invalid, the button is restored with
                // no message and an empty results area.
                try {
                    JSONObject json = new JSONObject(result);
                    handler.post(() -> showResults(query, json));
                } catch (Exception e) {
                    handler.post(() -> finishLoading());
                }
            }
        });
    }

    /**
     * Shared reset for the completion paths; `onFailure` does the same steps inline and also shows
     * a toast.
     */
    private void finishLoading() {
        isLoading = false;
        showProgress(false);
        btnSearch.setEnabled(true);
        btnSearch.setText("搜索");
    }

    /**
     * Restores the button first, then fills the header and the cards.
     */
    private void showResults(String query, JSONObject json) {
        finishLoading();

        // The displayed count comes from the server's `count` field, not from the number of cards
        // built, so the two can differ.
        int count = json.optInt("count", 0);
        String source = json.optString("source", "all");

        // 显示结果头
        resultHeader.setVisibility(View.VISIBLE);
        tvResultCount.setText("共 " + count + " 个结果");
        tvQueryLabel.setText("\"" + query + "\"");

        JSONArray results = json.optJSONArray("results");
        // A missing or empty `results` array shows a centred hint instead of cards, with the
        // header still visible.
        if (results == null || results.length() == 0) {
            addEmptyHint("未找到相关 Mod / 插件");
            return;
        }

        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            // Array entries that are not JSON objects are skipped silently.
            if (item == null) continue;
            addResultCard(item);
        }
    }

    /**
     * Builds one card with a title row and source chip, an optional description, an author and
     * downloads row, and buttons for whichever URLs are present. Missing fields fall back to the
     * defaults below.
     */
    private void addResultCard(JSONObject item) {
        String name = item.optString("name", "未知");
        String desc = item.optString("description", "");
        String author = item.optString("author", "");
        String srcName = item.optString("source", "");
        long downloads = item.optLong("downloads", 0);
        String url = item.optString("url", "");
        String dlUrl = item.optString("download_url", "");

        // 卡片容器
        MaterialCardView card = new MaterialCardView(this);
        // All sizes are given in dp and converted with `dpToPx`, so cards look the same across
        // screen densities.
        card.setCardElevation(dpToPx(1));
        card.setStrokeColor(0xFFE0E0E0);
        card.setStrokeWidth(dpToPx(0.5f));
        card.setRadius(dpToPx(12));
        card.setContentPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));

        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.VERTICAL);

        // 标题行
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setText(name);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setTextColor(MaterialColors.getColor(tvName, android.R.attr.textColorPrimary));
        // Zero width with weight 1 makes the name fill the space left in the row, which pushes the
        // source chip to the end.
        titleRow.addView(tvName, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // 来源标签
        if (!srcName.isEmpty()) {
            Chip srcChip = new Chip(this);
            srcChip.setText(srcName);
            srcChip.setTextSize(10);
            srcChip.setChipMinHeight(dpToPx(22));
            // Turning off minimum touch-target sizing keeps the chip at its 22 dp height instead
            // of padding it to the accessibility minimum.
            srcChip.setEnsureMinTouchTargetSize(false);
            srcChip.setClickable(false);
            srcChip.setCheckable(false);
            // Green for exactly "modrinth" and orange for any other source. The chip background is
            // the same colour at 15% alpha: 255 × 0.15 = 38.25, which rounds to 38.
            int color = srcName.equals("modrinth") ? 0xFF1BD96A : 0xFFFFA726;
            srcChip.setChipBackgroundColor(ColorStateList.valueOf(adjustAlpha(color, 0.15f)));
            srcChip.setTextColor(color);
            titleRow.addView(srcChip);
        }
        cardContent.addView(titleRow);

        // 描述
        if (!desc.isEmpty()) {
            TextView tvDesc = new TextView(this);
            tvDesc.setText(desc);
            tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvDesc.setTextColor(MaterialColors.getColor(tvDesc,
                    android.R.attr.textColorSecondary));
            // Long descriptions are cut to two lines and end with an ellipsis.
            tvDesc.setMaxLines(2);
            tvDesc.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descLp.topMargin = dpToPx(4);
            cardContent.addView(tvDesc, descLp);
        }

        // 信息行：作者 + 下载量
        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        if (!author.isEmpty()) {
            TextView tvAuthor = new TextView(this);
            tvAuthor.setText("by " + author);
            tvAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvAuthor.setTextColor(MaterialColors.getColor(tvAuthor,
                    android.R.attr.textColorSecondary));
            infoRow.addView(tvAuthor);
        }

        // Zero or missing download counts are hidden. The separator prefix is added even when no
        // author is shown.
        if (downloads > 0) {
            TextView tvDl = new TextView(this);
            tvDl.setText("  ·  " + formatDownloads(downloads) + " 下载");
            tvDl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvDl.setTextColor(MaterialColors.getColor(tvDl,
                    android.R.attr.textColorSecondary));
            infoRow.addView(tvDl);
        }

        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLp.topMargin = dpToPx(6);
        cardContent.addView(infoRow, infoLp);

        // 操作按钮
        if (!url.isEmpty() || !dlUrl.isEmpty()) {
            LinearLayout btnRow = new LinearLayout(this);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            btnRowLp.topMargin = dpToPx(8);
            cardContent.addView(btnRow, btnRowLp);

            if (!url.isEmpty()) {
                MaterialButton btnDetail = new MaterialButton(this);
                btnDetail.setText("查看详情");
                btnDetail.setTextSize(11);
                btnDetail.setIconResource(android.R.drawable.ic_menu_info_details);
                btnDetail.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                btnDetail.setIconSize(dpToPx(14));
                btnDetail.setCornerRadius(dpToPx(6));
                btnDetail.setPadding(0, 0, 0, 0);
                btnDetail.setMinimumHeight(dpToPx(32));
                // Both buttons open their link in the app's `web` activity rather than an external
                // browser.
                btnDetail.setOnClickListener(v -> openUrl(url));
                btnRow.addView(btnDetail);
            }

            if (!dlUrl.isEmpty()) {
                MaterialButton btnDownload = new MaterialButton(this, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
                btnDownload.setText("下载");
                btnDownload.setTextSize(11);
                btnDownload.setIconResource(android.R.drawable.stat_sys_download);
                btnDownload.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                btnDownload.setIconSize(dpToPx(14));
                btnDownload.setCornerRadius(dpToPx(6));
                btnDownload.setPadding(0, 0, 0, 0);
                btnDownload.setMinimumHeight(dpToPx(32));

                LinearLayout.LayoutParams dlLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The start margin only on the download button keeps a gap between the two buttons
                // when both are present.
                dlLp.setMarginStart(dpToPx(8));
                btnDownload.setLayoutParams(dlLp);
                btnDownload.setOnClickListener(v -> openUrl(dlUrl));
                btnRow.addView(btnDownload);
            }
        }

        card.addView(cardContent);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dpToPx(10);
        resultsContainer.addView(card, cardLp);
    }

    private void openUrl(String url) {
        // Passes the URL under the "weburl" extra for the `web` activity to load.
        startActivity(new Intent(this, web.class).putExtra("weburl", url));
    }

    private void addEmptyHint(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(MaterialColors.getColor(tv, android.R.attr.textColorSecondary));
        tv.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(40);
        resultsContainer.addView(tv, lp);
    }

    /**
     * 1_234_567 gives "1.2M", 15_300 gives "15.3K" and 999 gives "999". Without an explicit
     * locale, `String.format` uses the default locale's decimal separator.
     */
    private String formatDownloads(long count) {
        if (count >= 1_000_000) return String.format("%.1fM", count / 1_000_000f);
        if (count >= 1_000) return String.format("%.1fK", count / 1_000f);
        return String.valueOf(count);
    }

    private void showProgress(boolean show) {
        // Cancelling any running animator first stops two animations from writing to the same bar.
        if (progressAnimator != null) progressAnimator.cancel();
        if (show) {
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // The bar climbs from 0 to 90 over 3 s, easing in and out, and then holds at 90. When
            // the request ends, it jumps to 100 and hides 300 ms later.
            ValueAnimator anim = ValueAnimator.ofInt(0, 90);
            progressAnimator = anim;
            anim.setDuration(3000);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(a -> progressBar.setProgress((int) a.getAnimatedValue()));
            anim.start();
        } else {
            progressBar.setProgress(100);
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 12 dp is 33 + 0.5 and truncates to 33, while
     * 0.5 dp is 1.375 + 0.5 and truncates to 1.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales only the alpha channel and keeps red, green and blue: with factor 0.15, alpha 255
     * becomes round(38.25) = 38.
     */
    private int adjustAlpha(int color, float factor) {
        int a = Math.round(Color.alpha(color) * factor);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }
}
