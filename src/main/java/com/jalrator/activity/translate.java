/*
 * Sends the trimmed input text to a remote translation endpoint and shows the result in a card
 * that can be copied to the clipboard. The checked chip's visible label is looked up in langMap to
 * get the target code, which goes in the query string while the text goes in a JSON body.
 * doTranslate sets the isTranslating flag, the disabled button and the looping progress bar
 * together, and each outcome resets them together on the main thread through handler. onDestroy
 * cancels the animator and the pending call and drops queued UI posts.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class translate extends BaseActivity {

    private TextInputEditText editText;
    private ChipGroup chipGroupLang;
    private MaterialButton btnTranslate, btnCopy;
    private MaterialCardView resultCard;
    private TextView resultTranslate;
    private ProgressBar progressBar;

    private Handler handler;
    /**
     * Blocks a second request while one is running; it is only read and written on the main
     * thread, because callback updates are posted through handler.
     */
    private boolean isTranslating = false;
    private ValueAnimator progressAnimator;
    /**
     * Reset to 0 by showProgress; the bar's visible value is driven by progressAnimator, not by
     * this field.
     */
    private int currentProgress = 0;

    private OkHttpClient client;
    /**
     * Kept so onDestroy can cancel the in-flight request; each doTranslate replaces it.
     */
    private Call currentCall;

    private static final String API_URL = "https://uapis.cn/api/v1/translate/text";
    private static final String API_KEY = "YOUR_API_KEY";

    // 完整语言映射表：中文显示名 -> API语言代码
    private final LinkedHashMap<String, String> langMap = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this); // 沉浸式状态栏
        setContentView(R.layout.translate);

        // OkHttp runs callbacks on a background thread, so all view updates go through this
        // main-looper handler.
        handler = new Handler(Looper.getMainLooper());

        // Connect, read and write each time out after 30 seconds, and a timeout arrives as
        // onFailure; retryOnConnectionFailure lets OkHttp retry some connection failures before
        // reporting.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // initViews must run before setListeners because the listeners are attached to the fields
        // it fills.
        initLangMap();
        initViews();
        setListeners();
    }

    /**
     * Keys must match the chip labels exactly, because the click handler looks codes up by chip
     * text; each code is sent unchanged as to_lang, e.g. the Simplified Chinese label sends zh.
     */
    private void initLangMap() {
        langMap.put("英语", "en");
        langMap.put("日语", "ja");
        langMap.put("韩语", "ko");
        langMap.put("法语", "fr");
        langMap.put("德语", "de");
        langMap.put("俄语", "ru");
        langMap.put("西班牙语", "es");
        langMap.put("意大利语", "it");
        langMap.put("葡萄牙语", "pt");
        langMap.put("阿拉伯语", "ar");
        langMap.put("泰语", "th");
        langMap.put("越南语", "vi");
        langMap.put("印地语", "hi");
        langMap.put("印尼语", "id");
        langMap.put("土耳其语", "tr");
        langMap.put("乌克兰语", "uk");
        langMap.put("希腊语", "el");
        langMap.put("希伯来语", "he");
        langMap.put("匈牙利语", "hu");
        langMap.put("斯瓦希里语", "sw");
        langMap.put("苏格兰盖尔语", "gd");
        langMap.put("索马里语", "so");
        langMap.put("宿务语", "ceb");
        langMap.put("泰卢固语", "te");
        langMap.put("泰米尔语", "ta");
        langMap.put("塔吉克语", "tg");
        langMap.put("威尔士语", "cy");
        langMap.put("文言文", "zh-lzh");
        langMap.put("乌尔都语", "ur");
        langMap.put("乌兹别克语", "uz");
        langMap.put("夏威夷语", "haw");
        langMap.put("信德语", "sd");
        langMap.put("修纳语", "sn");
        langMap.put("亚美尼亚语", "hy");
        langMap.put("伊博语", "ig");
        langMap.put("意第绪语", "yi");
        langMap.put("巽他语", "su");
        langMap.put("爪哇语", "jw");
        langMap.put("尤卡坦玛雅语", "yua");
        langMap.put("约鲁巴语", "yo");
        langMap.put("中文(简体)", "zh");
        langMap.put("中文(繁体)", "zh-TW");
    }

    private void initViews() {
        editText = findViewById(R.id.edit_text);
        chipGroupLang = findViewById(R.id.chip_group_lang);
        btnTranslate = findViewById(R.id.btn_translate);
        resultCard = findViewById(R.id.result_card);
        resultTranslate = findViewById(R.id.result_translate);
        btnCopy = findViewById(R.id.btn_copy);
        progressBar = findViewById(R.id.progress_bar);
        // The close view only finishes the activity; any pending call is cancelled later in
        // onDestroy.
        findViewById(R.id.end).setOnClickListener(v-> finish());
    }

    private void setListeners() {
        btnTranslate.setOnClickListener(v -> {
            // Ignores taps while a request is in flight, alongside the button being disabled.
            if (isTranslating) return;

            // getText can be null on an EditText; null and whitespace-only input both become ""
            // and are rejected by the empty check.
            String text = editText.getText() != null ? editText.getText().toString().trim() : "";
            if (text.isEmpty()) {
                Toasty.warning(translate.this, "请输入要翻译的文本！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // NO_ID means no chip is checked, so no request is sent.
            int checkedId = chipGroupLang.getCheckedChipId();
            if (checkedId == ChipGroup.NO_ID) {
                Toasty.warning(translate.this, "请选择目标语言！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            Chip selectedChip = findViewById(checkedId);
            String langDisplayName = selectedChip.getText().toString();
            // A label that is not exactly a langMap key gives null, and the request is skipped
            // with a warning.
            String langCode = langMap.get(langDisplayName);
            if (langCode == null) {
                Toasty.warning(translate.this, "未找到对应语言代码！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            KeyboardUtils.hideSoftKeyboard(this);
            doTranslate(text, langCode);
        });

        btnCopy.setOnClickListener(v -> {
            // Copies whatever is displayed; empty text, as before any translation, is skipped
            // silently.
            String result = resultTranslate.getText().toString();
            if (!result.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("translate_result", result);
                clipboard.setPrimaryClip(clip);
                Toasty.success(translate.this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
            }
        });
    }

    /**
     * Puts the UI into its busy state, builds and enqueues an async POST, and returns at once; the
     * callback handles the reply. Failure, empty body, success, server error, parse error and a
     * request-build exception each end by restoring isTranslating, the progress bar and the button
     * text.
     */
    private void doTranslate(String text, String toLang) {
        isTranslating = true;
        // Hides the previous result so an old translation is not shown while waiting.
        resultCard.setVisibility(View.GONE);
        showProgress(true);
        btnTranslate.setEnabled(false);
        btnTranslate.setText("翻译中...");

        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            MediaType JSON = MediaType.parse("application/json");
            // JSONObject escapes the text, so quotes or newlines in the input still give valid
            // JSON, e.g. {"text":"hello"}.
            RequestBody body = RequestBody.create(JSON, json.toString());

            // The target code goes in the query string, e.g. ?to_lang=zh-TW; langMap codes contain
            // only letters and hyphens.
            Request request = new Request.Builder()
                    .url(API_URL + "?to_lang=" + toLang)
                    .post(body)
                    .header("Authorization", "Bearer " + API_KEY)
                    .header("Content-Type", "application/json")
                    .build();

            currentCall = client.newCall(request);
            currentCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Cancelling in onDestroy also leads here; returning early keeps the callback
                    // from touching a destroyed activity.
                    if (call.isCanceled()) return;
                    handler.post(() -> {
                        isTranslating = false;
                        showProgress(false);
                        btnTranslate.setEnabled(true);
                        btnTranslate.setText("开始翻译");
                        Toasty.error(translate.this, "翻译失败，网络错误或服务器未响应: " + e.getMessage(),
                                Toast.LENGTH_LONG, true).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Resets state here itself, because this path returns before the try/finally
                    // below.
                    if (response.body() == null) {
                        handler.post(() -> {
                            isTranslating = false;
                            showProgress(false);
                            btnTranslate.setEnabled(true);
                            btnTranslate.setText("开始翻译");
                            Toasty.error(translate.this, "服务器返回为空！", Toast.LENGTH_SHORT, true).show();
                        });
                        return;
                    }

                    try {
                        // string() reads and closes the body; a reply that is not JSON makes the
                        // JSONObject constructor throw, which lands in the catch.
                        String res = response.body().string().trim();
                        JSONObject resJson = new JSONObject(res);

                        // Success needs both a 2xx status and a "translate" key; otherwise the
                        // server's "message" field or the fallback text is shown, e.g. a 401
                        // carrying {"message":"..."} shows that message.
                        if (response.isSuccessful() && resJson.has("translate")) {
                            String translateText = resJson.optString("translate", "");
                            handler.post(() -> {
                                resultTranslate.setText(translateText);
                                resultCard.setVisibility(View.VISIBLE);
                            });
                        } else {
                            String msg = resJson.optString("message", "未知错误");
                            handler.post(() -> {
                                Toasty.error(translate.this, "翻译失败: " + msg, Toast.LENGTH_LONG, true).show();
                            });
                        }
                    } catch (Exception e) {
                        // When cancelled, no error toast is shown, though finally still posts the
                        // reset.
                        if (call.isCanceled()) return;
                        handler.post(() -> {
                            Toasty.error(translate.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                        });
                    } finally {
                        // Runs after success, server error and parse failure alike, so the busy
                        // state is cleared once a body is read; posted after the result post, so
                        // the result appears before the button is re-enabled.
                        handler.post(() -> {
                            isTranslating = false;
                            showProgress(false);
                            btnTranslate.setEnabled(true);
                            btnTranslate.setText("开始翻译");
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Reached on the main thread when building the JSON or the request throws; no callback
            // will arrive, so state is reset directly.
            isTranslating = false;
            showProgress(false);
            btnTranslate.setEnabled(true);
            btnTranslate.setText("开始翻译");
            Toasty.error(translate.this, "请求构建失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    // ==================== 进度条控制 ====================
    private void showProgress(boolean show) {
        // Showing restarts the bar from 0 and starts the loop; hiding cancels the loop first so no
        // update keeps setting progress on a hidden bar.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            animateIndeterminate(); // 启动循环动画
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    /**
     * 进度条在0-90%之间循环往复，模拟等待服务器响应的状态
     * 翻译完成后直接隐藏，不需要强制到100%
     */
    private void animateIndeterminate() {
        // 取消之前的动画
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // 进度在 0-90% 之间循环增长
        progressAnimator = ValueAnimator.ofInt(0, 90);
        // Each pass climbs 0 to 90 eased at both ends, then jumps back to 0; the bar never reaches
        // 100 and the loop runs until showProgress(false) or onDestroy cancels it.
        progressAnimator.setDuration(3000); // 3秒一个循环，缓慢增长
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE); // 无限循环
        progressAnimator.setRepeatMode(ValueAnimator.RESTART); // 每次重新开始
        progressAnimator.addUpdateListener(animation -> {
            // ofInt yields Integer values; the interpolator is symmetric, so halfway through a
            // pass (1.5 seconds) progress is 45.
            int progress = (int) animation.getAnimatedValue();
            progressBar.setProgress(progress);
        });
        progressAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the infinite loop so it does not keep updating the bar after destroy.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (currentCall != null) {
            // Cancelling makes OkHttp report the call as cancelled, which the callback checks
            // before showing an error.
            currentCall.cancel();
        }
        // Drops UI updates the callback has already posted, so none run on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
