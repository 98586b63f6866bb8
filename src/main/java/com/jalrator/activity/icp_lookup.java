/*
 * Looks up the ICP filing record for a domain over HTTP and shows a result card, a not-found card
 * or an error toast. A query click turns the typed input into a bare host, and queryIcp sends an
 * async GET whose callback posts every UI change back through the main-thread handler. The
 * isLoading flag is set when a query starts and cleared on each completion path, and while it is
 * set query clicks and history-chip taps do nothing. Each successful lookup is added to a history
 * of at most 15 domains, which is stored in shared preferences as one delimited string and rebuilt
 * into chips after every change. onCreate runs initViews before setListeners and loadHistory
 * because both of those use the bound views.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class icp_lookup extends BaseActivity {

    /**
     * Sent unchanged as the Authorization header value of each lookup request.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Base endpoint; queryIcp adds the domain as an encoded query parameter.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/network/icp";

    /**
     * History is stored in this preferences file under KEY_HISTORY, as one string with entries
     * joined by "|||".
     */
    private static final String PREFS_NAME = "icp_lookup_prefs";
    private static final String KEY_HISTORY = "history";

    private TextInputEditText editDomain;
    private MaterialButton btnQuery;
    private MaterialCardView resultCard;
    private MaterialCardView notFoundCard;
    private MaterialCardView historyCard;
    private TextView tvDomain;
    private TextView tvUnitName;
    private TextView tvLicence;
    private TextView tvStatus;
    private TextView tvNotFoundMsg;
    private Chip chipNature;
    private ChipGroup historyChipGroup;
    private MaterialButton btnClearHistory;
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;
    /**
     * One shared instance, so showProgress(true) can remove a hide that an earlier
     * showProgress(false) scheduled; without that, the delayed hide from one query could hide the
     * bar of the next.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);

    private OkHttpClient client;
    private Handler handler;
    /**
     * Written only on the main thread: in queryIcp, which runs from click handlers, and in
     * runnables posted to handler.
     */
    private boolean isLoading = false;
    /**
     * Newest first, with no duplicates and at most 15 entries; addToHistory may replace it with a
     * subList.
     */
    private List<String> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icp_lookup);

        // OkHttp callbacks run off the main thread, so every view update they cause is posted
        // through this main-looper handler.
        handler = new Handler(Looper.getMainLooper());

        // Connect, read and write each time out after 15 seconds, which ends up in onFailure;
        // failed connections are retried.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        initViews();
        setListeners();
        loadHistory();
    }

    private void initViews() {
        editDomain = findViewById(R.id.edit_domain);
        btnQuery = findViewById(R.id.btn_query);
        resultCard = findViewById(R.id.result_card);
        notFoundCard = findViewById(R.id.not_found_card);
        historyCard = findViewById(R.id.history_card);
        tvDomain = findViewById(R.id.tv_domain);
        tvUnitName = findViewById(R.id.tv_unit_name);
        tvLicence = findViewById(R.id.tv_licence);
        tvStatus = findViewById(R.id.tv_status);
        tvNotFoundMsg = findViewById(R.id.tv_not_found_msg);
        chipNature = findViewById(R.id.chip_nature);
        historyChipGroup = findViewById(R.id.history_chip_group);
        btnClearHistory = findViewById(R.id.btn_clear_history);
        progressBar = findViewById(R.id.progress_bar);

        View endBtn = findViewById(R.id.end);
        endBtn.setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnQuery.setOnClickListener(v -> {
            // Ignores taps while a query is in flight, so only one request runs at a time.
            if (isLoading) return;
            // getText() can be null, which is treated as empty input.
            String input = editDomain.getText() != null ? editDomain.getText().toString().trim() : "";
            if (input.isEmpty()) {
                Toasty.warning(this, "请输入域名！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            String domain = cleanDomain(input);
            if (domain.isEmpty()) {
                Toasty.warning(this, "请输入有效的域名！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            // 用清理后的域名更新输入框
            editDomain.setText(domain);
            // Puts the cursor after the cleaned text that was written back into the field.
            editDomain.setSelection(domain.length());
            KeyboardUtils.hideSoftKeyboard(this);
            queryIcp(domain);
        });

        btnClearHistory.setOnClickListener(v -> {
            historyList.clear();
            saveHistory();
            refreshHistoryUI();
            Toasty.success(this, "历史已清空", Toast.LENGTH_SHORT, true).show();
        });

        // Long-press copies the shown value to the clipboard, and an empty value is skipped;
        // returning true consumes the event. The licence and unit-name listeners below work the
        // same way.
        tvDomain.setOnLongClickListener(v -> {
            String val = tvDomain.getText().toString();
            if (!val.isEmpty()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("domain", val));
                Toasty.success(this, "已复制: " + val, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });

        tvLicence.setOnLongClickListener(v -> {
            String val = tvLicence.getText().toString();
            if (!val.isEmpty()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("licence", val));
                Toasty.success(this, "已复制: " + val, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });

        tvUnitName.setOnLongClickListener(v -> {
            String val = tvUnitName.getText().toString();
            if (!val.isEmpty()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("unitName", val));
                Toasty.success(this, "已复制: " + val, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });
    }

    /** 清理域名：去除 http://、https://、端口号、路径等，只保留纯域名 */
    private String cleanDomain(String input) {
        // 去除 http:// 或 https:// 前缀
        String domain = input.replaceFirst("(?i)^(https?://)", "");
        // 去除路径部分
        int slashIndex = domain.indexOf('/');
        if (slashIndex > 0) {
            domain = domain.substring(0, slashIndex);
        }
        // 去除端口号
        int colonIndex = domain.indexOf(':');
        // Runs after the path is removed, so a colon inside a path cannot cut the host.
        if (colonIndex > 0) {
            domain = domain.substring(0, colonIndex);
        }
        return domain.trim();
    }

    /** 查询备案信息 */
    private void queryIcp(String domain) {
        // Clears the previous result and not-found card before the request; each callback path
        // below undoes the loading state.
        isLoading = true;
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.GONE);
        showProgress(true);
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中...");

        HttpUrl url = HttpUrl.parse(API_URL).newBuilder()
                .addQueryParameter("domain", domain)
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", API_KEY)
                .build();

        // enqueue returns at once, and the callback runs on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询备案信息");
                    Toasty.error(icp_lookup.this, "查询失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // With no body the loading state is reset and no message is shown.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询备案信息");
                    });
                    return;
                }

                String responseStr;
                try {
                    // The body can be read only once; a read error goes through onFailure, so the
                    // user gets the same reset and error toast as a network failure.
                    responseStr = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                // For a non-2xx status the shown text is the JSON "message" field if there is one,
                // otherwise the raw body text.
                if (!response.isSuccessful()) {
                    String errorMsg;
                    try {
                        JSONObject errorJson = new JSONObject(responseStr);
                        errorMsg = errorJson.optString("message", responseStr);
                    } catch (Exception e) {
                        errorMsg = responseStr;
                    }
                    String finalErrorMsg = errorMsg;
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询备案信息");
                        // A 404 is shown as the not-found card with the server text, or a default
                        // text when that is empty; every other status shows an error toast.
                        if (response.code() == 404) {
                            // 未找到备案信息 - 显示空状态而非错误
                            showNotFound(finalErrorMsg.isEmpty() ? "未查询到备案信息" : finalErrorMsg);
                        } else {
                            Toasty.error(icp_lookup.this, "查询失败: " + finalErrorMsg, Toast.LENGTH_LONG, true).show();
                        }
                    });
                    return;
                }

                // JSON is parsed on the background thread, and only the parsed object is handed to
                // the main thread.
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    handler.post(() -> {
                        showResult(domain, jsonObject);
                        // 仅查询成功才加入历史
                        addToHistory(domain);
                    });
                } catch (Exception e) {
                    handler.post(() -> Toasty.error(icp_lookup.this, "数据解析异常", Toast.LENGTH_SHORT, true).show());
                } finally {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询备案信息");
                    });
                }
            }
        });
    }

    /** 显示查询结果 */
    private void showResult(String domain, JSONObject json) {
        resultCard.setVisibility(View.VISIBLE);
        notFoundCard.setVisibility(View.GONE);

        tvDomain.setText(domain);
        // Shows "未知" when unitName is missing or empty.
        tvUnitName.setText(json.optString("unitName", "").isEmpty() ? "未知" : json.optString("unitName", "未知"));

        // 备案性质
        String nature = json.optString("natureName", "");
        if (!nature.isEmpty()) {
            chipNature.setVisibility(View.VISIBLE);
            chipNature.setText(nature);
            // 根据性质设置不同颜色
            int color;
            // The first keyword that matches wins, so a value containing both "企业" and "个人" is
            // blue; anything else is brown.
            if (nature.contains("企业")) {
                color = 0xFF1565C0; // 蓝色
            } else if (nature.contains("个人")) {
                color = 0xFF2E7D32; // 绿色
            } else if (nature.contains("政府")) {
                color = 0xFFC62828; // 红色
            } else if (nature.contains("事业单位")) {
                color = 0xFF6A1B9A; // 紫色
            } else {
                color = 0xFF5D4037;
            }
            // Background uses the same hue at 12% of its alpha: round(255 × 0.12) = 31.
            chipNature.setChipBackgroundColor(ColorStateList.valueOf(adjustAlpha(color, 0.12f)));
            chipNature.setTextColor(color);
        } else {
            chipNature.setVisibility(View.GONE);
        }

        // 备案号
        String licence = json.optString("serviceLicence", "");
        // Shows "无" when serviceLicence is missing or empty.
        tvLicence.setText(licence.isEmpty() ? "无" : licence);

        // 状态
        String code = json.optString("code", "");
        // Status comes from the body's "code" field read as a string; only "200" or "0" counts as
        // valid, and anything else, including missing, shows the orange unknown status.
        if ("200".equals(code) || "0".equals(code)) {
            tvStatus.setText("备案信息有效");
            tvStatus.setTextColor(0xFF4CAF50);
        } else {
            tvStatus.setText("备案状态未知");
            tvStatus.setTextColor(0xFFFF9800);
        }
    }

    /** 显示未找到空状态 */
    private void showNotFound(String message) {
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.VISIBLE);
        tvNotFoundMsg.setText(message);
    }

    /** 添加到历史记录 */
    private void addToHistory(String domain) {
        // Removing before inserting moves a repeat to the front instead of duplicating it: adding
        // b to [a, b, c] gives [b, a, c].
        historyList.remove(domain);
        historyList.add(0, domain);
        // Adding a 16th domain drops the oldest one.
        if (historyList.size() > 15) {
            historyList = historyList.subList(0, 15);
        }
        saveHistory();
        refreshHistoryUI();
    }

    /** 保存历史记录 */
    private void saveHistory() {
        // apply() writes in the background; the joined string is what loadHistory splits.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_HISTORY, String.join("|||", historyList))
                .apply();
    }

    /** 加载历史记录 */
    private void loadHistory() {
        String saved = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_HISTORY, "");
        historyList.clear();
        if (!saved.isEmpty()) {
            // Splits on a regex-escaped "|||"; entries are trimmed, and blank ones are dropped.
            for (String s : saved.split("\\|\\|\\|")) {
                if (!s.trim().isEmpty()) {
                    historyList.add(s.trim());
                }
            }
        }
        refreshHistoryUI();
    }

    /** 刷新历史记录UI */
    private void refreshHistoryUI() {
        // Chips are rebuilt from scratch each time; an empty list hides the whole history card.
        historyChipGroup.removeAllViews();
        if (historyList.isEmpty()) {
            historyCard.setVisibility(View.GONE);
            return;
        }
        historyCard.setVisibility(View.VISIBLE);

        for (String domain : historyList) {
            Chip chip = new Chip(this);
            chip.setText(domain);
            chip.setTextSize(12);
            chip.setChipMinHeight(dpToPx(28));
            chip.setEnsureMinTouchTargetSize(false);
            // Each chip keeps its own domain and queries it directly without cleanDomain, because
            // history holds only cleaned domains.
            chip.setOnClickListener(v -> {
                if (isLoading) return;
                editDomain.setText(domain);
                editDomain.setSelection(domain.length());
                queryIcp(domain);
            });
            historyChipGroup.addView(chip);
        }
    }

    /** 进度条动画 */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // Animates to 90 over 2 seconds, so the bar keeps moving without looking finished
            // until showProgress(false) sets it to 100.
            ValueAnimator animator = ValueAnimator.ofInt(0, 90);
            animator.setDuration(2000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> progressBar.setProgress((int) animation.getAnimatedValue()));
            animator.start();
            progressAnimator = animator;
        } else {
            // Cancelling leaves the bar at its current value; it then jumps to 100 and hides 300
            // ms later unless a new query removes the pending hide.
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
            progressBar.setProgress(100);
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 28 dp at density 2.75 is 77.0, plus 0.5 gives 77.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int adjustAlpha(int color, float factor) {
        // Scales only the alpha and keeps red, green and blue, so 0xFF1565C0 at 0.12 becomes
        // 0x1F1565C0.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
