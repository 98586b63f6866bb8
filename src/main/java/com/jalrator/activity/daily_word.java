/*
 * Shows a screen that fetches a list of daily words from a remote HTTP API and renders each word
 * as a card. The category chips and count slider feed two fields that are read when the request
 * URL is built, along with the date or seed field and three checkbox flags. OkHttp runs the
 * request in the background, and every UI update is posted back to the main thread through a
 * main-looper Handler. The isLoading flag and the disabled generate button keep a second request
 * from starting while one is in flight. An indeterminate-looking progress bar is driven by an
 * animator while the request runs and is completed and hidden when it ends.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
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
import org.json.JSONException;
import org.json.JSONObject;

public class daily_word extends BaseActivity {

    private static final String API_URL = "https://uapis.cn/api/v1/daily/word";
    /**
     * Sent on every request as a bearer token in the Authorization header.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    private ChipGroup chipCategory;
    private SeekBar seekbarCount;
    private TextView tvCount;
    private TextInputEditText editDate, editSeed;
    private MaterialCheckBox cbExample, cbPhonetic, cbDefine;
    private MaterialButton btnGenerate, btnRefresh;
    private MaterialCardView resultCard;
    private TextView tvInfo;
    private LinearLayout wordsContainer;
    private ProgressBar progressBar;

    private OkHttpClient client;
    private Handler handler;
    /**
     * Set at the start of fetchDailyWord and cleared by each callback path on the main thread;
     * both buttons check it before starting a new fetch.
     */
    private boolean isLoading = false;
    /**
     * Kept so that showProgress(false) can cancel the running animation before forcing the bar to
     * 100.
     */
    private ValueAnimator progressAnimator;
    /**
     * A single shared instance, so showProgress(true) can remove a pending hide that an earlier
     * request scheduled.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);

    /**
     * Mirrors the selected chip and is used as-is by the first fetch in onCreate, before the user
     * touches any control.
     */
    private String currentCategory = "all";
    /**
     * Mirrors the slider (progress + 1). It is also read at render time to decide whether cards
     * get an index prefix.
     */
    private int currentCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.daily_word);

        // OkHttp callbacks run on its worker threads, so all view changes are posted through this
        // main-looper handler.
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The order matters: setListeners and fetchDailyWord both dereference the views, so
        // initViews must run first; the first fetch then uses the default category and count.
        initViews();
        setListeners();
        fetchDailyWord();
    }

    private void initViews() {
        chipCategory = findViewById(R.id.chip_category);
        seekbarCount = findViewById(R.id.seekbar_count);
        tvCount = findViewById(R.id.tv_count);
        editDate = findViewById(R.id.edit_date);
        editSeed = findViewById(R.id.edit_seed);
        cbExample = findViewById(R.id.cb_example);
        cbPhonetic = findViewById(R.id.cb_phonetic);
        cbDefine = findViewById(R.id.cb_define);
        btnGenerate = findViewById(R.id.btn_generate);
        btnRefresh = findViewById(R.id.btn_refresh);
        resultCard = findViewById(R.id.result_card);
        tvInfo = findViewById(R.id.tv_info);
        wordsContainer = findViewById(R.id.words_container);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        // Only the first checked id is used; if nothing is checked, or the id matches no chip, the
        // previous category is kept.
        chipCategory.setOnCheckedStateChangeListener((chipGroup, checkedIds) -> {
            if (!checkedIds.isEmpty()) {
                int id = checkedIds.get(0);
                if (id == R.id.chip_all) currentCategory = "all";
                else if (id == R.id.chip_cet4) currentCategory = "cet4";
                else if (id == R.id.chip_cet6) currentCategory = "cet6";
                else if (id == R.id.chip_ielts) currentCategory = "ielts";
                else if (id == R.id.chip_toefl) currentCategory = "toefl";
                else if (id == R.id.chip_gre) currentCategory = "gre";
            }
        });

        seekbarCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slider progress is zero-based, so progress 0 gives count 1 and progress 4 gives
                // count 5.
                currentCount = progress + 1;
                tvCount.setText(String.valueOf(currentCount));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Focusing the date field clears the seed, and the seed listener below does the reverse,
        // so the user normally fills only one of the two.
        editDate.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(editSeed.getText())) {
                editSeed.setText("");
            }
        });

        editSeed.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(editDate.getText())) {
                editDate.setText("");
            }
        });

        btnGenerate.setOnClickListener(v -> {
            // The generate button is disabled while loading but the refresh button is not, so this
            // check is what stops overlapping requests from either button.
            if (isLoading) return;
            KeyboardUtils.hideSoftKeyboard(this);
            fetchDailyWord();
        });

        btnRefresh.setOnClickListener(v -> {
            if (isLoading) return;
            fetchDailyWord();
        });
    }

    // ==================== 核心网络请求 ====================
    private void fetchDailyWord() {
        // Loading state is entered here on the main thread, and every callback branch below posts
        // a matching reset.
        isLoading = true;
        showProgress(true);
        btnGenerate.setEnabled(false);
        btnGenerate.setText("加载中...");

        // The builder percent-encodes each query value, so free text typed into the date or seed
        // field is passed through safely.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder()
                .addQueryParameter("category", currentCategory)
                .addQueryParameter("count", String.valueOf(currentCount));

        // getText can return null; the value is trimmed, so a whitespace-only entry counts as
        // empty and adds no parameter.
        String date = editDate.getText() != null ? editDate.getText().toString().trim() : "";
        String seed = editSeed.getText() != null ? editSeed.getText().toString().trim() : "";

        // When both fields are filled, only date is sent; seed is used only when date is empty.
        if (!date.isEmpty()) {
            urlBuilder.addQueryParameter("date", date);
        } else if (!seed.isEmpty()) {
            urlBuilder.addQueryParameter("seed", seed);
        }

        // All three flags are always sent as the literal strings "true" or "false", even when
        // unchecked.
        urlBuilder.addQueryParameter("example", cbExample.isChecked() ? "true" : "false");
        urlBuilder.addQueryParameter("phonetic", cbPhonetic.isChecked() ? "true" : "false");
        urlBuilder.addQueryParameter("define", cbDefine.isChecked() ? "true" : "false");

        Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .header("Authorization", "Bearer " + API_KEY)
                .build();

        // enqueue returns immediately, and both callbacks run off the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnGenerate.setEnabled(true);
                    btnGenerate.setText("获取每日单词");
                    Toasty.error(daily_word.this, "加载失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // With no body, the UI is reset silently, with no error toast.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnGenerate.setEnabled(true);
                        btnGenerate.setText("获取每日单词");
                    });
                    return;
                }

                final String body;
                try {
                    // string() reads the whole body into memory. A read failure is routed through
                    // onFailure so it gets the same reset and error toast as a network failure.
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                // For a non-2xx status the toast prefers the JSON "message" field. For example,
                // {"message":"bad key"} shows "bad key", a JSON body without that field shows the
                // whole body, and a non-JSON body like "oops" throws, falls to the catch, and
                // shows "oops".
                if (!response.isSuccessful()) {
                    String errorMsg;
                    try {
                        JSONObject errJson = new JSONObject(body);
                        errorMsg = errJson.optString("message", body);
                    } catch (Exception e) {
                        errorMsg = body;
                    }
                    final String msg = errorMsg;
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnGenerate.setEnabled(true);
                        btnGenerate.setText("获取每日单词");
                        Toasty.error(daily_word.this, "请求失败: " + msg, Toast.LENGTH_LONG, true).show();
                    });
                    return;
                }

                try {
                    // JSON is parsed on the worker thread, and only rendering is posted. The
                    // handler runs posts in order, so the result (or the parse-error toast)
                    // appears before the finally block's reset.
                    JSONObject json = new JSONObject(body);
                    handler.post(() -> showResult(json));
                } catch (Exception ex) {
                    handler.post(() -> Toasty.error(daily_word.this, "数据解析异常", Toast.LENGTH_SHORT, true).show());
                } finally {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnGenerate.setEnabled(true);
                        btnGenerate.setText("获取每日单词");
                    });
                }
            }
        });
    }

    // ==================== 结果渲染 ====================
    private void showResult(JSONObject json) {
        // Runs on the main thread. Clearing the container first means each fetch replaces the
        // earlier cards instead of appending to them.
        try {
            resultCard.setVisibility(View.VISIBLE);
            wordsContainer.removeAllViews();

            String lang = json.optString("lang", "en");
            // A missing category falls back to the current chip value, and a missing count shows
            // 0; the header uses this server count, not the length of the words array.
            String category = json.optString("category", currentCategory);
            int count = json.optInt("count", 0);

            tvInfo.setText("📚 " + categoryLabel(category) + " · " + count + "个单词");

            JSONArray words = json.optJSONArray("words");
            // A missing or empty words array shows a centred hint instead of cards, while the
            // header still shows.
            if (words == null || words.length() == 0) {
                addEmptyHint("暂无单词数据");
                return;
            }

            for (int i = 0; i < words.length(); i++) {
                // getJSONObject throws if an element is not an object. The catch below then shows
                // a toast, and the cards already added stay in place.
                JSONObject w = words.getJSONObject(i);
                addWordCard(wordsContainer, w, i + 1);
            }

        } catch (Exception e) {
            Toasty.error(daily_word.this, "数据解析异常", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Builds one card for a word: a line with the index, word and phonetic, then an optional
     * definition, then up to three examples. It throws JSONException when an example entry is not
     * an object.
     */
    private void addWordCard(LinearLayout container, JSONObject w, int index) throws JSONException {
        String word = w.optString("word", "");
        String phonetic = w.optString("phonetic", "");
        String definition = w.optString("definition", "");

        MaterialCardView card = new MaterialCardView(this);
        card.setCardElevation(dpToPx(1));
        card.setStrokeColor(0xFFE0E0E0);
        card.setStrokeWidth(dpToPx(0.5f));
        card.setRadius(dpToPx(10));
        card.setContentPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);

        // 单词行
        LinearLayout wordLine = new LinearLayout(this);
        wordLine.setOrientation(LinearLayout.HORIZONTAL);
        wordLine.setGravity(Gravity.CENTER_VERTICAL);

        // This tests the slider value at render time, not the length of the returned list, to
        // decide whether to number the words.
        if (currentCount > 1) {
            TextView indexTv = createText((index) + ". ", 15);
            indexTv.setTextColor(MaterialColors.getColor(indexTv, android.R.attr.textColorSecondary));
            wordLine.addView(indexTv);
        }

        TextView wordTv = createText(word, 20);
        wordTv.setTextColor(MaterialColors.getColor(wordTv, android.R.attr.textColorPrimary));
        wordTv.setTypeface(null, Typeface.BOLD);
        wordLine.addView(wordTv);

        // Missing fields default to "" through optString, so an absent phonetic or definition
        // simply adds no view.
        if (!phonetic.isEmpty()) {
            TextView phTv = createText("  " + phonetic, 14);
            phTv.setTextColor(MaterialColors.getColor(phTv, android.R.attr.textColorSecondary));
            wordLine.addView(phTv);
        }
        inner.addView(wordLine);

        // 释义
        if (!definition.isEmpty()) {
            TextView defTv = createText(definition, 13);
            defTv.setTextColor(MaterialColors.getColor(defTv, android.R.attr.textColorPrimary));
            LinearLayout.LayoutParams defParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            defParams.topMargin = dpToPx(6);
            inner.addView(defTv, defParams);
        }

        // 例句
        JSONArray examples = w.optJSONArray("examples");
        if (examples != null && examples.length() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(0xFFE0E0E0);
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            divParams.topMargin = dpToPx(10);
            divParams.bottomMargin = dpToPx(8);
            inner.addView(divider, divParams);

            // At most the first three examples are rendered, however many the response contains.
            for (int j = 0; j < examples.length() && j < 3; j++) {
                JSONObject ex = examples.getJSONObject(j);
                String text = ex.optString("text", "");
                String trans = ex.optString("translation", "");

                TextView exTv = createText("• " + text, 12);
                exTv.setTextColor(MaterialColors.getColor(exTv, android.R.attr.textColorSecondary));
                inner.addView(exTv);

                // A translation line is added under its example only when it is non-empty.
                if (!trans.isEmpty()) {
                    TextView transTv = createText("  " + trans, 11);
                    transTv.setTextColor(MaterialColors.getColor(transTv, android.R.attr.textColorSecondary));
                    LinearLayout.LayoutParams txLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    txLp.topMargin = dpToPx(2);
                    inner.addView(transTv, txLp);
                }
            }
        }

        // 长按复制
        card.setOnLongClickListener(v -> {
            ClipboardManager cm = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("word", word);
            cm.setPrimaryClip(clip);
            Toasty.success(daily_word.this, "已复制: " + word, Toast.LENGTH_SHORT, true).show();
            return true;
        });

        card.addView(inner);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dpToPx(10);
        // A top margin is applied to every card, including the first, which separates it from the
        // header above the container.
        container.addView(card, cardParams);
    }

    private void addEmptyHint(String msg) {
        TextView tv = createText(msg, 14);
        tv.setTextColor(MaterialColors.getColor(tv, android.R.attr.textColorSecondary));
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(20);
        wordsContainer.addView(tv, lp);
    }

    /**
     * Sizes are given in sp, so text scales with the user's font-size setting.
     */
    private TextView createText(String text, int sp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return tv;
    }

    private String categoryLabel(String c) {
        switch (c) {
            case "all": return "全部词库";
            case "cet4": return "CET4";
            case "cet6": return "CET6";
            case "ielts": return "IELTS";
            case "toefl": return "TOEFL";
            case "gre": return "GRE";
            // An unknown category is shown upper-cased with the default locale, for example
            // "toeic" becomes "TOEIC".
            default: return c.toUpperCase();
        }
    }

    private void showProgress(boolean show) {
        if (show) {
            // Removing a pending hide first keeps a request that starts within 300 ms of the last
            // one from having its bar hidden mid-load.
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            animateProgress();
        } else {
            // Cancelling stops any further update callbacks, so a late animated value cannot
            // overwrite the 100 set next.
            if (progressAnimator != null) progressAnimator.cancel();
            progressBar.setProgress(100);
            // The delay leaves the full bar visible for 300 ms before it disappears.
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    private void animateProgress() {
        // Animates from 0 to 90 over 3 s with ease-in-out, so the bar never shows completion on
        // its own; only showProgress(false) sets 100.
        ValueAnimator anim = ValueAnimator.ofInt(0, 90);
        anim.setDuration(3000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(a -> progressBar.setProgress((int) a.getAnimatedValue()));
        anim.start();
        progressAnimator = anim;
    }

    /**
     * The pixel value is truncated toward zero. For example, 0.5 dp at density 1.0 gives 0 px and
     * at density 2.0 gives 1 px, while 10 dp at density 2.75 gives 27 px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
}
