/*
 * Looks up DNS records for a domain through a remote HTTP API, shows them as cards and keeps a
 * short list of recent domains. The query button or a history chip calls queryDns. queryDns hides
 * old results, starts the progress animation and enqueues an OkHttp request carrying the chosen
 * record type. Its callback runs off the main thread, so it posts every UI change through the
 * main-looper handler. On success, showResult builds one card per record and addToHistory moves
 * the domain to the front of the saved list. The isLoading flag is set before sending and cleared
 * on every callback path, and it keeps a second query from starting while one is in flight.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dns_lookup extends BaseActivity {

    private static final String API_URL = "https://uapis.cn/api/v1/network/dns";
    /**
     * Sent unchanged as the Authorization header of every query.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Preference file and key under which the whole history is stored as one delimited string.
     */
    private static final String PREFS_NAME = "dns_lookup_prefs";
    private static final String KEY_HISTORY = "history";

    private TextInputEditText editDomain;
    private ChipGroup chipType;
    private MaterialButton btnQuery;
    private MaterialCardView resultCard, notFoundCard, historyCard;
    private TextView tvDomain, tvRecordCount, tvNotFoundMsg;
    private Chip chipTypeResult;
    private LinearLayout recordsContainer;
    private ChipGroup historyChipGroup;
    private MaterialButton btnClearHistory;
    private ProgressBar progressBar;

    /**
     * Bound to the main looper because OkHttp delivers callbacks on its own threads, and views may
     * only be touched from the main thread.
     */
    private Handler handler;
    /**
     * True from queryDns until its callback resets it; both the query button and the history chips
     * return early while it is set.
     */
    private boolean isLoading = false;
    private OkHttpClient client;
    /**
     * Record type sent with the next query; it stays A until a type chip is checked.
     */
    private String currentType = "A";
    /**
     * Holds the newest domain first and is capped at 15 entries by addToHistory.
     */
    private List<String> historyList = new ArrayList<>();
    /**
     * Kept so that showProgress(false) can cancel the fill animation that is still running.
     */
    private ValueAnimator progressAnimator;
    /**
     * Stored in a field so that a new query can remove a hide that is still pending from the
     * previous query.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dns_lookup);
        handler = new Handler(Looper.getMainLooper());

        // Connect, read and write each time out after 15 seconds, and a failed connection is
        // retried by the client.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Views must be bound before listeners are attached and before loadHistory builds the
        // history chips into them.
        initViews();
        setListeners();
        loadHistory();
    }

    private void initViews() {
        editDomain = findViewById(R.id.edit_domain);
        chipType = findViewById(R.id.chip_type);
        btnQuery = findViewById(R.id.btn_query);

        resultCard = findViewById(R.id.result_card);
        notFoundCard = findViewById(R.id.not_found_card);
        historyCard = findViewById(R.id.history_card);

        tvDomain = findViewById(R.id.tv_domain);
        tvRecordCount = findViewById(R.id.tv_record_count);
        tvNotFoundMsg = findViewById(R.id.tv_not_found_msg);
        chipTypeResult = findViewById(R.id.chip_type_result);
        recordsContainer = findViewById(R.id.records_container);

        historyChipGroup = findViewById(R.id.history_chip_group);
        btnClearHistory = findViewById(R.id.btn_clear_history);

        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        chipType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection leaves currentType at its last value; only the first checked id
            // is used, and an unmatched id also changes nothing.
            if (checkedIds.isEmpty()) return;
            int id = checkedIds.get(0);
            if (id == R.id.chip_a) currentType = "A";
            else if (id == R.id.chip_aaaa) currentType = "AAAA";
            else if (id == R.id.chip_cname) currentType = "CNAME";
            else if (id == R.id.chip_mx) currentType = "MX";
            else if (id == R.id.chip_ns) currentType = "NS";
            else if (id == R.id.chip_txt) currentType = "TXT";
        });

        btnQuery.setOnClickListener(v -> {
            if (isLoading) return;
            // A null Editable is treated as empty input.
            String domain = editDomain.getText() != null
                    ? editDomain.getText().toString().trim() : "";
            if (domain.isEmpty()) {
                Toasty.warning(this, "请输入域名！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            String cleaned = cleanDomain(domain);
            if (cleaned.isEmpty()) {
                Toasty.warning(this, "请输入有效的域名！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            // Writes the cleaned form back so the field shows exactly what is being queried, with
            // the cursor at its end.
            editDomain.setText(cleaned);
            editDomain.setSelection(cleaned.length());
            KeyboardUtils.hideSoftKeyboard(this);
            queryDns(cleaned);
        });

        // Clears the in-memory list, the stored string and the chips together so the three stay in
        // step.
        btnClearHistory.setOnClickListener(v -> {
            historyList.clear();
            saveHistory();
            refreshHistoryUI();
            Toasty.success(this, "历史已清空", Toast.LENGTH_SHORT, true).show();
        });

        // Long press copies the shown domain; returning true consumes the event.
        tvDomain.setOnLongClickListener(v -> {
            String domain = tvDomain.getText().toString();
            if (!domain.isEmpty()) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("domain", domain));
                Toasty.success(this, "已复制: " + domain, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });
    }

    private String cleanDomain(String input) {
        String domain = input.replaceFirst("(?i)^(https?://)", "");
        int slash = domain.indexOf('/');
        if (slash > 0) domain = domain.substring(0, slash);
        int colon = domain.indexOf(':');
        if (colon > 0) domain = domain.substring(0, colon);
        return domain.trim();
    }

    // ======================== 核心：查询DNS ========================

    private void queryDns(String domain) {
        // The flag, the disabled button and the progress bar are all set before the request is
        // sent, so a rapid second tap is ignored.
        isLoading = true;
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.GONE);
        showProgress(true);
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中...");

        // addQueryParameter percent-encodes the domain and the current type into the query string.
        HttpUrl url = HttpUrl.parse(API_URL).newBuilder()
                .addQueryParameter("domain", domain)
                .addQueryParameter("type", currentType)
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", API_KEY)
                .build();

        // enqueue returns at once; one of the two callbacks below runs later on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and body-read failures all end here; the exception
                // message is shown in a long toast.
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询DNS记录");
                    Toasty.error(dns_lookup.this, "查询失败: " + e.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // With no body there is nothing to show, so the UI is only reset and no message
                // appears.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询DNS记录");
                    });
                    return;
                }
                String jsonStr;
                try {
                    // Reads the whole body into a string; a read error goes to onFailure so that
                    // it resets the UI and shows the error toast.
                    jsonStr = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // For a non-2xx status, the body is parsed to take its message field, falling back
                // to the raw body text when parsing fails or the field is absent.
                if (!response.isSuccessful()) {
                    String msg = jsonStr;
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        msg = obj.optString("message", jsonStr);
                    } catch (Exception ignored) {}
                    // The message is copied into a new variable because the lambda needs one that
                    // is effectively final.
                    String finalMsg = msg;
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询DNS记录");
                        // A 404 shows the not-found card, with default text when the message is
                        // empty; any other status only shows a toast.
                        if (response.code() == 404) {
                            showNotFound(finalMsg.isEmpty() ? "未找到DNS记录" : finalMsg);
                        } else {
                            Toasty.error(dns_lookup.this, "查询失败: " + finalMsg,
                                    Toast.LENGTH_LONG, true).show();
                        }
                    });
                    return;
                }
                try {
                    // JSON parsing happens on the callback thread, and only the parsed object is
                    // handed to the main thread.
                    JSONObject json = new JSONObject(jsonStr);
                    // History is updated only after a 2xx response whose body parses as JSON, even
                    // when that response lists zero records.
                    handler.post(() -> {
                        showResult(domain, json);
                        addToHistory(domain);
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        Toasty.error(dns_lookup.this, "数据解析异常",
                                Toast.LENGTH_SHORT, true).show();
                    });
                } finally {
                    // This is posted after the result or error post, and the handler runs posts in
                    // order, so the UI reset always follows what is displayed.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnQuery.setEnabled(true);
                        btnQuery.setText("查询DNS记录");
                    });
                }
            }
        });
    }

    // ======================== 显示结果 ========================

    private void showResult(String domain, JSONObject json) {
        resultCard.setVisibility(View.VISIBLE);
        notFoundCard.setVisibility(View.GONE);

        recordsContainer.removeAllViews();

        tvDomain.setText(domain);
        // The type echoed in the response takes precedence; currentType is only the fallback and
        // may have changed since the request was sent.
        String type = json.optString("type", currentType);
        chipTypeResult.setText(type);

        int typeColor;
        // Each of the six known types gets a fixed text color, and any other type gets the default
        // color.
        switch (type) {
            case "A": typeColor = 0xFF1565C0; break;
            case "AAAA": typeColor = 0xFF00838F; break;
            case "CNAME": typeColor = 0xFF6A1B9A; break;
            case "MX": typeColor = 0xFFE65100; break;
            case "NS": typeColor = 0xFF2E7D32; break;
            case "TXT": typeColor = 0xFF37474F; break;
            default: typeColor = 0xFF757575; break;
        }
        // The chip background uses the same color at 12% of its alpha: alpha 255 becomes 31 after
        // rounding 30.6.
        chipTypeResult.setChipBackgroundColor(
                ColorStateList.valueOf(adjustAlpha(typeColor, 0.12f)));
        chipTypeResult.setTextColor(typeColor);

        JSONArray records = json.optJSONArray("records");
        // A missing or empty records array shows a zero count and leaves the cleared list empty.
        if (records == null || records.length() == 0) {
            tvRecordCount.setText("共 0 条记录");
            return;
        }

        tvRecordCount.setText("共 " + records.length() + " 条记录");

        // Entries that are not JSON objects are skipped but still counted in the total; numbering
        // follows the array position.
        for (int i = 0; i < records.length(); i++) {
            try {
                JSONObject record = records.getJSONObject(i);
                addRecordItem(recordsContainer, record, i + 1, type);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Builds one card for a record. The top row holds the index, an optional priority and the main
     * value; an optional second row holds port, weight and the TXT text.
     */
    private void addRecordItem(LinearLayout container, JSONObject record, int index, String recordType) {
        String rContent = record.optString("content", "");
        String rTarget = record.optString("target", "");
        // Priority defaults to -1 so that a real priority of 0 is still shown; port and weight
        // default to 0 and appear only when positive.
        int pri = record.optInt("pri", -1);
        int port = record.optInt("port", 0);
        int weight = record.optInt("weight", 0);

        MaterialCardView card = new MaterialCardView(this);
        card.setCardElevation(dpToPx(1));
        card.setStrokeColor(0xFFE0E0E0);
        card.setStrokeWidth(dpToPx(1));
        card.setRadius(dpToPx(8));
        card.setContentPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
        card.setOnLongClickListener(v -> {
            // Long press copies the content, or the target when the content is empty; nothing is
            // copied when both are empty.
            String copyVal = rContent.isEmpty() ? rTarget : rContent;
            if (!copyVal.isEmpty()) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("dns", copyVal));
                Toasty.success(this, "已复制: " + copyVal, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvIndex = createText("#" + index + "  ", 12);
        tvIndex.setTextColor(MaterialColors.getColor(tvIndex, android.R.attr.textColorSecondary));
        topRow.addView(tvIndex);

        if (pri >= 0) {
            TextView tvPri = createText("[优先 " + pri + "] ", 12);
            tvPri.setTextColor(0xFFE65100);
            tvPri.setTypeface(null, android.graphics.Typeface.BOLD);
            topRow.addView(tvPri);
        }

        // The main text prefers the target over the content, and shows a placeholder when both are
        // empty.
        TextView tvContent = createText(!rTarget.isEmpty() ? rTarget :
                (!rContent.isEmpty() ? rContent : "(空)"), 13);
        tvContent.setTextColor(MaterialColors.getColor(tvContent, android.R.attr.textColorPrimary));
        tvContent.setTypeface(null, android.graphics.Typeface.BOLD);
        topRow.addView(tvContent);

        inner.addView(topRow);

        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);

        boolean hasSecondary = false;
        // Port is never shown for TXT records.
        if (port > 0 && !"TXT".equals(recordType)) {
            TextView tvPort = createText("端口:" + port, 11);
            tvPort.setTextColor(MaterialColors.getColor(tvPort, android.R.attr.textColorSecondary));
            bottomRow.addView(tvPort);
            hasSecondary = true;
        }
        if (weight > 0) {
            // A spacer is added only when an earlier item is already in the row.
            if (hasSecondary) bottomRow.addView(createText("  ", 11));
            TextView tvWeight = createText("权重:" + weight, 11);
            tvWeight.setTextColor(MaterialColors.getColor(tvWeight, android.R.attr.textColorSecondary));
            bottomRow.addView(tvWeight);
            hasSecondary = true;
        }
        // For TXT records, content appears here only when the target already fills the main slot.
        // Text longer than 60 characters is cut to its first 60 plus an ellipsis.
        if ("TXT".equals(recordType) && !rContent.isEmpty() && !rTarget.isEmpty()) {
            if (hasSecondary) bottomRow.addView(createText("  ", 11));
            TextView tvFullTxt = createText(rContent.length() > 60 ?
                    rContent.substring(0, 60) + "…" : rContent, 11);
            tvFullTxt.setTextColor(MaterialColors.getColor(tvFullTxt, android.R.attr.textColorSecondary));
            bottomRow.addView(tvFullTxt);
            hasSecondary = true;
        }

        // The second row is attached only when it holds at least one item, so records without
        // extra fields stay on one line.
        if (hasSecondary) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = dpToPx(4);
            inner.addView(bottomRow, p);
        }

        card.addView(inner);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(8);
        container.addView(card, lp);
    }

    private void showNotFound(String msg) {
        // The two cards are shown one at a time.
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.VISIBLE);
        tvNotFoundMsg.setText(msg);
    }

    // ======================== 历史与进度 ========================

    private void addToHistory(String domain) {
        // Removing the domain first makes a repeated query move it to the front instead of adding
        // a duplicate.
        historyList.remove(domain);
        historyList.add(0, domain);
        // Keeps only the 15 newest entries, dropping those from index 15 onward.
        if (historyList.size() > 15) {
            historyList = historyList.subList(0, 15);
        }
        saveHistory();
        refreshHistoryUI();
    }

    private void saveHistory() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Entries are joined with "|||", the same separator that loadHistory splits on.
        prefs.edit().putString(KEY_HISTORY, String.join("|||", historyList)).apply();
    }

    private void loadHistory() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String data = prefs.getString(KEY_HISTORY, "");
        historyList.clear();
        if (!data.isEmpty()) {
            // The pipes are escaped because split takes a regex; each piece is trimmed, and blank
            // pieces are skipped.
            for (String h : data.split("\\|\\|\\|")) {
                if (!h.trim().isEmpty()) historyList.add(h.trim());
            }
        }
        refreshHistoryUI();
    }

    private void refreshHistoryUI() {
        // Rebuilds every chip from historyList and hides the card when the list is empty.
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
            // A tap is ignored while a query is running; otherwise the saved domain is queried as
            // is with the current type, without passing through cleanDomain.
            chip.setOnClickListener(v -> {
                if (isLoading) return;
                editDomain.setText(domain);
                editDomain.setSelection(domain.length());
                queryDns(domain);
            });
            historyChipGroup.addView(chip);
        }
    }

    private void showProgress(boolean show) {
        if (show) {
            // Cancelling a pending hide keeps the previous query's delayed runnable from hiding
            // the bar of this query.
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            // Eases from 0 to 90 over 2 seconds and stops there; the last 10 are filled only when
            // the request ends.
            ValueAnimator a = ValueAnimator.ofInt(0, 90);
            a.setDuration(2000);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.addUpdateListener(v -> progressBar.setProgress((int) v.getAnimatedValue()));
            a.start();
            progressAnimator = a;
        } else {
            if (progressAnimator != null) progressAnimator.cancel();
            // Jumps to 100 and hides the bar 300 ms later so the full bar is briefly visible.
            progressBar.setProgress(100);
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    // ======================== 工具方法 ========================

    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 1 dp at density 2.75 gives
        // 3.25, which becomes 3.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel and keeps the red, green and blue values unchanged.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private TextView createText(String text, int sp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        // The size is set in sp, so it follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return tv;
    }
}
