/*
 * Looks up the carrier, province and city for an 11-digit mobile number by sending it to a remote
 * HTTP service, and shows the reply in a result card. The query button validates the input.
 * queryPhone then runs the request on OkHttp's worker thread and posts every view change back
 * through a main-looper Handler. The isLoading flag is shared by the button and the history chips,
 * so a second request cannot start while one is pending. Numbers that got a successful reply are
 * kept newest first, capped at fifteen, in SharedPreferences, and the chips are rebuilt from them
 * on every change.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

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

public class phone_info extends BaseActivity {

    private TextInputEditText editPhone;
    private MaterialButton btnQuery;
    private MaterialCardView resultCard;
    private MaterialCardView historyCard;
    private TextView tvResultPhone;
    private TextView tvProvince;
    private TextView tvCity;
    private TextView tvFullLocation;
    private Chip chipCarrier;
    private ChipGroup historyChipGroup;
    private MaterialButton btnClearHistory;
    private ProgressBar progressBar;

    private OkHttpClient client;
    private Handler handler;
    /**
     * Set in queryPhone and cleared only inside Handler posts, so all reads and writes happen on
     * the main thread.
     */
    private boolean isLoading = false;
    private ValueAnimator progressAnimator;
    /**
     * Kept as one field so showProgress(true) can cancel a hide that a previous query scheduled
     * with postDelayed; a fresh lambda could not be removed.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);

    private static final String API_URL = "https://uapis.cn/api/v1/misc/phoneinfo";
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String PREFS_NAME = "phone_info_prefs";
    private static final String KEY_HISTORY = "history";

    /**
     * Ordered newest first. Entries come only from addToHistory (11-digit numbers) or from the
     * string that saveHistory wrote.
     */
    private List<String> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.phone_info);

        // OkHttp callbacks arrive on its own threads, and views may only be touched on the main
        // thread, so every UI update goes through this handler.
        handler = new Handler(Looper.getMainLooper());
        // Connect, read and write each get 15 s. With retry on connection failure, OkHttp may
        // retry a route before onFailure is called.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        initViews();
        setListeners();
        // Must run after initViews, because refreshHistoryUI needs the chip group and the history
        // card.
        loadHistory();
    }

    private void initViews() {
        editPhone = findViewById(R.id.edit_phone);
        btnQuery = findViewById(R.id.btn_query);
        resultCard = findViewById(R.id.result_card);
        historyCard = findViewById(R.id.history_card);
        tvResultPhone = findViewById(R.id.tv_result_phone);
        tvProvince = findViewById(R.id.tv_province);
        tvCity = findViewById(R.id.tv_city);
        tvFullLocation = findViewById(R.id.tv_full_location);
        chipCarrier = findViewById(R.id.chip_carrier);
        historyChipGroup = findViewById(R.id.history_chip_group);
        btnClearHistory = findViewById(R.id.btn_clear_history);
        progressBar = findViewById(R.id.progress_bar);

        View btnEnd = findViewById(R.id.end);
        btnEnd.setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnQuery.setOnClickListener(v -> {
            // Taps during a pending request are dropped, so two callbacks never race over the
            // button state and the history.
            if (isLoading) return;

            String phone = editPhone.getText() != null
                    ? editPhone.getText().toString().trim()
                    : "";

            if (phone.isEmpty()) {
                Toasty.warning(this, "请输入手机号码！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // The regex alone already demands exactly eleven digits. For example, "1381234567"
            // (ten digits) and "1381234567a" are both rejected with the same warning.
            if (phone.length() != 11 || !phone.matches("\\d{11}")) {
                Toasty.warning(this, "请输入有效的11位手机号码！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            KeyboardUtils.hideSoftKeyboard(this);
            queryPhone(phone);
        });

        // The empty list is saved as an empty string, which loadHistory treats as having no
        // entries.
        btnClearHistory.setOnClickListener(v -> {
            historyList.clear();
            saveHistory();
            refreshHistoryUI();
            Toasty.success(this, "历史已清空", Toast.LENGTH_SHORT, true).show();
        });

        // Copies the text as displayed, including the spaces showResult inserts, e.g. "138 1234
        // 5678". Returning true consumes the long press.
        tvResultPhone.setOnLongClickListener(v -> {
            String phone = tvResultPhone.getText().toString();
            if (!phone.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("phone", phone);
                clipboard.setPrimaryClip(clip);
                Toasty.success(this, "已复制: " + phone, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });
    }

    /**
     * Locks the UI, builds the request and enqueues it. Every exit from the callback below must
     * clear isLoading and restore the button, or the screen stays locked.
     */
    private void queryPhone(String phone) {
        isLoading = true;
        resultCard.setVisibility(View.GONE);
        showProgress(true);
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中...");

        // addQueryParameter percent-encodes the value and appends it as the phone parameter of the
        // base URL.
        HttpUrl url = HttpUrl.parse(API_URL)
                .newBuilder()
                .addQueryParameter("phone", phone)
                .build();

        // The key constant is sent as a bearer token in the Authorization header.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", "Bearer " + API_KEY)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread, so the state reset and the error toast are posted to
                // the main thread.
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询归属地");
                    Toasty.error(phone_info.this, "查询失败: " + e.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // A missing body gets its own reset-and-toast path, so string() below is never
                // called on null.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询归属地");
                        Toasty.error(phone_info.this, "服务器返回为空", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                String body;
                try {
                    // string() reads the whole body. If the read fails, the error is routed
                    // through onFailure, so it takes the same reset-and-toast path as a network
                    // error.
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                // For a non-2xx reply, the JSON "message" field is shown if present. Otherwise the
                // raw body text is shown, including when the body is not JSON.
                if (!response.isSuccessful()) {
                    String errorMsg = body;
                    try {
                        JSONObject errJson = new JSONObject(body);
                        String msg = errJson.optString("message", body);
                        errorMsg = msg;
                    } catch (Exception ignored) {}
                    final String finalError = errorMsg;
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询归属地");
                        // A 400 shows the bare message as a warning; any other failing code shows
                        // it as an error with a prefix.
                        if (response.code() == 400) {
                            Toasty.warning(phone_info.this, finalError, Toast.LENGTH_LONG, true).show();
                        } else {
                            Toasty.error(phone_info.this, "查询失败: " + finalError, Toast.LENGTH_LONG, true).show();
                        }
                    });
                    return;
                }

                // Only the JSON constructor can throw here. A malformed body gives the parse-error
                // toast, and the number is not added to history.
                try {
                    JSONObject json = new JSONObject(body);
                    handler.post(() -> {
                        showResult(phone, json);
                        addToHistory(phone);
                    });
                } catch (Exception e) {
                    handler.post(() -> Toasty.error(phone_info.this, "数据解析异常", Toast.LENGTH_SHORT, true).show());
                } finally {
                    // Handler posts run in order, so this reset always follows the result or error
                    // post queued just before it.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询归属地");
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread with a number that already passed the 11-digit check, which the
     * fixed substrings below rely on.
     */
    private void showResult(String phone, JSONObject json) {
        resultCard.setVisibility(View.VISIBLE);

        // Groups the digits 3-4-4, for example "13812345678" becomes "138 1234 5678".
        String displayPhone = phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
        tvResultPhone.setText(displayPhone);

        // A missing carrier becomes the placeholder text. A missing province or city becomes an
        // empty string and is shown as "-".
        String sp = json.optString("sp", "未知");
        String province = json.optString("province", "");
        String city = json.optString("city", "");

        chipCarrier.setText(sp);
        int carrierColor;
        // The carrier is matched by substring, and the first match wins. A name matching none of
        // the three gets the fallback color.
        if (sp.contains("移动")) {
            carrierColor = 0xFF07C160;
        } else if (sp.contains("联通")) {
            carrierColor = 0xFFE60012;
        } else if (sp.contains("电信")) {
            carrierColor = 0xFF0066CC;
        } else {
            carrierColor = 0xFF757575;
        }
        // The background is the same color with its alpha scaled to 15%: 255 × 0.15 = 38.25,
        // rounded to 38, so the chip gets a light tint while the text uses the full color.
        chipCarrier.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(
                adjustAlpha(carrierColor, 0.15f)));
        chipCarrier.setTextColor(carrierColor);

        tvProvince.setText(province.isEmpty() ? "-" : province);
        tvCity.setText(city.isEmpty() ? "-" : city);

        // Only the province decides the fallback: a city with an empty province still shows the
        // unknown text.
        if (!province.isEmpty() && !city.isEmpty()) {
            tvFullLocation.setText(province + " " + city);
        } else if (!province.isEmpty()) {
            tvFullLocation.setText(province);
        } else {
            tvFullLocation.setText("未知");
        }
    }

    /**
     * Removing the number first moves a repeated number to the front instead of duplicating it. A
     * 16th entry pushes the oldest one out.
     */
    private void addToHistory(String phone) {
        historyList.remove(phone);
        historyList.add(0, phone);
        if (historyList.size() > 15) {
            historyList = historyList.subList(0, 15);
        }
        saveHistory();
        refreshHistoryUI();
    }

    private void saveHistory() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Joined with "|||", which never occurs in a digit string. For example, two entries become
        // "13800000000|||13900000000".
        String joined = String.join("|||", historyList);
        sp.edit().putString(KEY_HISTORY, joined).apply();
    }

    private void loadHistory() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String joined = sp.getString(KEY_HISTORY, "");
        historyList.clear();
        if (!joined.isEmpty()) {
            // split takes a regex, so the pipes are escaped. Blank pieces are skipped, so an empty
            // or stray delimiter adds no entry.
            for (String item : joined.split("\\|\\|\\|")) {
                if (!item.trim().isEmpty()) {
                    historyList.add(item.trim());
                }
            }
        }
        refreshHistoryUI();
    }

    /**
     * Rebuilds every chip from scratch each time, and hides the card instead of showing an empty
     * group.
     */
    private void refreshHistoryUI() {
        historyChipGroup.removeAllViews();

        if (historyList.isEmpty()) {
            historyCard.setVisibility(View.GONE);
            return;
        }

        historyCard.setVisibility(View.VISIBLE);
        for (String phone : historyList) {
            Chip chip = new Chip(this);
            // Masks the middle four digits, e.g. "13812345678" becomes "138****5678". This needs
            // entries of at least seven characters.
            chip.setText(phone.substring(0, 3) + "****" + phone.substring(7));
            chip.setTextSize(12);
            chip.setChipMinHeight(dpToPx(28));
            // Turns off the extra touch padding, so the 28 dp minimum height actually applies.
            chip.setEnsureMinTouchTargetSize(false);
            chip.setOnClickListener(v -> {
                if (isLoading) return;
                editPhone.setText(phone);
                editPhone.setSelection(phone.length());
                // Skips the validation in the button handler, because history entries were already
                // validated before they were saved.
                queryPhone(phone);
            });
            historyChipGroup.addView(chip);
        }
    }

    /**
     * When shown, the bar animates from 0 to 90 over 2 s so it moves while waiting. When hidden,
     * the bar jumps to 100 and disappears 300 ms later.
     */
    private void showProgress(boolean show) {
        if (show) {
            // Cancels a pending hide from the previous query, which would otherwise hide this new
            // bar in the middle of its animation.
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            ValueAnimator animator = ValueAnimator.ofInt(0, 90);
            progressAnimator = animator;
            animator.setDuration(2000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation ->
                    progressBar.setProgress((int) animation.getAnimatedValue()));
            animator.start();
        } else {
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
            progressBar.setProgress(100);
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 28 dp at density 2.75 gives 77.0 + 0.5, which
        // truncates to 77.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Only the alpha channel is scaled; red, green and blue pass through unchanged.
     */
    private int adjustAlpha(int color, float alpha) {
        int a = Math.round(android.graphics.Color.alpha(color) * alpha);
        int r = android.graphics.Color.red(color);
        int g = android.graphics.Color.green(color);
        int b = android.graphics.Color.blue(color);
        return android.graphics.Color.argb(a, r, g, b);
    }
}
