/*
 * Lets the user enter a parcel tracking number, sends it as a query parameter in a GET request to
 * a carrier-detection web service, and shows the carrier name, code and alternative carriers from
 * the JSON reply, or a not-found card on a 404. The request runs asynchronously on OkHttp threads,
 * and every view update is posted back to the main looper through handler. While a request is
 * pending, isLoading blocks a second one from starting. Each successful lookup is moved to the
 * front of a history list of at most 15 numbers, which is saved in SharedPreferences as one
 * delimited string and shown as chips that rerun the lookup. A progress bar animates while waiting
 * and is completed and hidden when the request ends.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class tracking_detect extends BaseActivity {

    /**
     * detectCarrier parses this base URL and appends the tracking number as the tracking_number
     * query parameter.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/misc/tracking/detect";
    /**
     * Sent unchanged as the Authorization header value on every request.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Preference file and key under which saveHistory stores the whole history as one string
     * joined by |||.
     */
    private static final String PREFS_NAME = "tracking_detect_prefs";
    private static final String KEY_HISTORY = "history";

    private OkHttpClient client;
    private Handler handler;

    private TextInputEditText editTracking;
    private MaterialButton btnDetect;
    private MaterialCardView resultCard;
    private MaterialCardView notFoundCard;
    private MaterialCardView historyCard;
    private TextView tvTrackingNo;
    private TextView tvCarrierName;
    private TextView tvAltTitle;
    private TextView tvNotFoundMsg;
    private Chip chipCarrierCode;
    private ChipGroup chipAlternatives;
    private ChipGroup historyChipGroup;
    private MaterialButton btnClearHistory;
    private ProgressBar progressBar;

    /**
     * Set at the start of detectCarrier and cleared by the reset task posted back on completion;
     * the detect button and the history chips ignore taps while it is set.
     */
    private boolean isLoading = false;
    private ValueAnimator progressAnimator;
    /**
     * Kept as one field instance so showProgress(true) can remove a hide still pending from the
     * previous run.
     */
    private final Runnable hideProgressRunnable = () -> progressBar.setVisibility(View.GONE);
    /**
     * Latest request, held so onDestroy can cancel it.
     */
    private Call currentCall;
    /**
     * Newest first, without repeats and with at most 15 entries, as kept by addToHistory.
     */
    private List<String> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_detect);

        // OkHttp callbacks run on background threads, so they post every view update through this
        // main-looper handler.
        handler = new Handler(Looper.getMainLooper());

        // Connect, read and write may each take up to 15 seconds before the call fails into
        // onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Views must be bound before setListeners and loadHistory, because both use them.
        initViews();
        setListeners();
        loadHistory();
    }

    private void initViews() {
        editTracking = findViewById(R.id.edit_tracking);
        btnDetect = findViewById(R.id.btn_detect);
        resultCard = findViewById(R.id.result_card);
        notFoundCard = findViewById(R.id.not_found_card);
        historyCard = findViewById(R.id.history_card);
        tvTrackingNo = findViewById(R.id.tv_tracking_no);
        tvCarrierName = findViewById(R.id.tv_carrier_name);
        tvAltTitle = findViewById(R.id.tv_alt_title);
        tvNotFoundMsg = findViewById(R.id.tv_not_found_msg);
        chipCarrierCode = findViewById(R.id.chip_carrier_code);
        chipAlternatives = findViewById(R.id.chip_alternatives);
        historyChipGroup = findViewById(R.id.history_chip_group);
        btnClearHistory = findViewById(R.id.btn_clear_history);
        progressBar = findViewById(R.id.progress_bar);

        View end = findViewById(R.id.end);
        end.setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnDetect.setOnClickListener(v -> {
            if (isLoading) return;
            // getText may be null, so fall back to an empty string; trimming makes input of only
            // spaces count as empty.
            String input = editTracking.getText() != null
                    ? editTracking.getText().toString().trim() : "";
            if (input.isEmpty()) {
                Toasty.warning(this, "请输入快递单号！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            KeyboardUtils.hideSoftKeyboard(this);
            detectCarrier(input);
        });

        btnClearHistory.setOnClickListener(v -> {
            historyList.clear();
            saveHistory();
            refreshHistoryUI();
            Toasty.success(this, "历史已清空", Toast.LENGTH_SHORT, true).show();
        });

        // 长按复制快递公司名称
        tvCarrierName.setOnLongClickListener(v -> {
            // Only a non-empty name is copied; the listener returns true in every case, so the
            // long press is always consumed.
            String copyText = tvCarrierName.getText().toString();
            if (!copyText.isEmpty()) {
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip =
                        ClipData.newPlainText("carrier", copyText);
                clipboard.setPrimaryClip(clip);
                Toasty.success(this, "已复制: " + copyText, Toast.LENGTH_SHORT, true).show();
            }
            return true;
        });
    }

    private void detectCarrier(String trackingNumber) {
        // Hide both old cards and lock the button before sending, so a stale result never shows
        // while the new request runs.
        isLoading = true;
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.GONE);
        showProgress(true);
        btnDetect.setEnabled(false);
        btnDetect.setText("识别中...");

        // 构建URL
        HttpUrl.Builder urlBuilder = HttpUrl.parse(API_URL).newBuilder();
        // addQueryParameter percent-encodes the number, so spaces or symbols reach the server
        // intact.
        urlBuilder.addQueryParameter("tracking_number", trackingNumber);
        String url = urlBuilder.build().toString();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .header("Authorization", API_KEY)
                .build();

        // enqueue runs the call off the main thread, so neither callback may touch views directly.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancel from onDestroy also arrives here; returning early keeps the callback
                // from posting UI work for a destroyed activity.
                if (call.isCanceled()) return;
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    btnDetect.setEnabled(true);
                    btnDetect.setText("识别快递公司");
                    Toasty.error(tracking_detect.this, "识别失败: " + e.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnDetect.setEnabled(true);
                        btnDetect.setText("识别快递公司");
                    });
                    return;
                }
                String responseBody;
                try {
                    // The body can be read only once; a read failure goes through onFailure so it
                    // gets the same reset and error toast.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (call.isCanceled()) return;

                // For a non-2xx reply, the JSON message field is preferred, with the raw body used
                // when that field is absent or the body is not JSON at all.
                if (!response.isSuccessful()) {
                    String errMsg;
                    try {
                        JSONObject errJson = new JSONObject(responseBody);
                        errMsg = errJson.optString("message", responseBody);
                    } catch (Exception e) {
                        errMsg = responseBody;
                    }
                    // The lambda needs an effectively final copy of the message.
                    String finalErrMsg = errMsg;
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnDetect.setEnabled(true);
                        btnDetect.setText("识别快递公司");
                        // Only a 404 opens the not-found card, with a default text when the
                        // message is empty; every other failing code gives a toast.
                        if (response.code() == 404) {
                            showNotFound(finalErrMsg.isEmpty() ? "无法识别该快递单号" : finalErrMsg);
                        } else {
                            Toasty.error(tracking_detect.this, "识别失败: " + finalErrMsg,
                                    Toast.LENGTH_LONG, true).show();
                        }
                    });
                    return;
                }

                // Only the parsing is inside this try; showResult and addToHistory run later on
                // the main thread.
                try {
                    JSONObject json = new JSONObject(responseBody);
                    handler.post(() -> {
                        showResult(trackingNumber, json);
                        addToHistory(trackingNumber);
                    });
                } catch (Exception e) {
                    handler.post(() -> Toasty.error(tracking_detect.this, "数据解析异常", Toast.LENGTH_SHORT, true).show());
                } finally {
                    // Posted after the result or error task on the same handler, so on the main
                    // looper the reset runs after the views are filled in.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        btnDetect.setEnabled(true);
                        btnDetect.setText("识别快递公司");
                    });
                }
            }
        });
    }

    private void showResult(String trackingNumber, JSONObject json) {
        resultCard.setVisibility(View.VISIBLE);
        notFoundCard.setVisibility(View.GONE);

        tvTrackingNo.setText("单号: " + trackingNumber);

        // A missing carrier_name shows a fixed placeholder text instead of being left blank.
        String carrierName = json.optString("carrier_name", "未知");
        tvCarrierName.setText(carrierName);

        // The code chip is shown only when carrier_code is present and non-empty.
        String carrierCode = json.optString("carrier_code", "");
        if (!carrierCode.isEmpty()) {
            chipCarrierCode.setText(carrierCode);
            chipCarrierCode.setVisibility(View.VISIBLE);
        } else {
            chipCarrierCode.setVisibility(View.GONE);
        }

        // 显示备选列表
        chipAlternatives.removeAllViews();
        // Reset the alternatives block first so chips from an earlier result don't carry over; it
        // is shown again only for a non-empty alternatives array.
        chipAlternatives.setVisibility(View.GONE);
        tvAltTitle.setVisibility(View.GONE);
        JSONArray alternatives = json.optJSONArray("alternatives");
        if (alternatives != null && alternatives.length() > 0) {
            tvAltTitle.setVisibility(View.VISIBLE);
            chipAlternatives.setVisibility(View.VISIBLE);
            for (int i = 0; i < alternatives.length(); i++) {
                JSONObject alt = alternatives.optJSONObject(i);
                // Non-object entries are skipped, and a missing name or code leaves that part
                // blank, so an entry with only a name A shows as "A ()".
                if (alt == null) continue;
                String altName = alt.optString("name", "");
                String altCode = alt.optString("code", "");
                Chip chip = new Chip(this);
                chip.setText(altName + " (" + altCode + ")");
                chip.setTextSize(11f);
                chip.setChipMinHeight(dpToPx(28));
                // These chips are display-only: no enlarged touch area, not clickable and not
                // checkable.
                chip.setEnsureMinTouchTargetSize(false);
                chip.setClickable(false);
                chip.setCheckable(false);
                chipAlternatives.addView(chip);
            }
        }
    }

    private void showNotFound(String message) {
        resultCard.setVisibility(View.GONE);
        notFoundCard.setVisibility(View.VISIBLE);
        tvNotFoundMsg.setText(message);
    }

    // ===== 历史记录管理 =====

    private void addToHistory(String trackingNumber) {
        String key = trackingNumber;
        // Removing the number before reinserting it at index 0 moves a repeated lookup to the
        // front instead of adding it twice.
        historyList.remove(key);
        historyList.add(0, key);
        // Keeps only the 15 newest entries, so a 16th distinct lookup drops the oldest one.
        if (historyList.size() > 15) {
            historyList = historyList.subList(0, 15);
        }
        // Save first and then redraw, so the stored list and the chips match.
        saveHistory();
        refreshHistoryUI();
    }

    private void saveHistory() {
        // apply writes in the background, and the in-memory list stays the source for the UI.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_HISTORY, String.join("|||", historyList))
                .apply();
    }

    private void loadHistory() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String saved = prefs.getString(KEY_HISTORY, "");
        historyList.clear();
        if (!saved.isEmpty()) {
            // Splits on a literal ||| with the pipes escaped for the regex; entries are trimmed
            // and blank ones dropped, so a stored "A|||B" gives [A, B].
            String[] items = saved.split("\\|\\|\\|");
            for (String item : items) {
                if (!item.trim().isEmpty()) {
                    historyList.add(item.trim());
                }
            }
        }
        // Runs even when nothing was saved, so an empty history hides its card.
        refreshHistoryUI();
    }

    private void refreshHistoryUI() {
        historyChipGroup.removeAllViews();
        if (historyList.isEmpty()) {
            historyCard.setVisibility(View.GONE);
            return;
        }
        historyCard.setVisibility(View.VISIBLE);
        for (String history : historyList) {
            Chip chip = new Chip(this);
            // Numbers longer than 8 characters are shortened to the first four, an ellipsis and
            // the last four, so 1234567890123 shows as 1234...0123; a number of 8 or fewer
            // characters is shown whole.
            chip.setText(history.length() > 8 ? history.substring(0, 4) + "..." + history.substring(history.length() - 4) : history);
            chip.setTextSize(12f);
            chip.setChipMinHeight(dpToPx(28));
            chip.setEnsureMinTouchTargetSize(false);
            // A tap puts the full number back in the field, moves the cursor to its end and reruns
            // detection, unless a request is already running.
            chip.setOnClickListener(v -> {
                if (isLoading) return;
                editTracking.setText(history);
                editTracking.setSelection(history.length());
                detectCarrier(history);
            });
            historyChipGroup.addView(chip);
        }
    }

    /**
     * Simulated progress: the bar eases from 0 to 90 over 2 seconds while waiting, then jumps to
     * 100 when the request finishes and hides 300 ms later.
     */
    private void showProgress(boolean show) {
        if (show) {
            // Cancel a hide left over from the last run, or it would hide this new bar
            // mid-request.
            progressBar.removeCallbacks(hideProgressRunnable);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            ValueAnimator animator = ValueAnimator.ofInt(0, 90);
            animator.setDuration(2000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> progressBar.setProgress((int) animation.getAnimatedValue()));
            animator.start();
            progressAnimator = animator;
        } else {
            // Stop the animator so it cannot set the progress below 100 after completion.
            if (progressAnimator != null) progressAnimator.cancel();
            progressBar.setProgress(100);
            progressBar.postDelayed(hideProgressRunnable, 300);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling lets the callbacks' isCanceled checks skip their UI work, and clearing the
        // handler drops UI tasks that were already posted.
        if (currentCall != null) {
            currentCall.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 28 dp at density 2.625 is
        // 73.5, and adding 0.5 gives 74 px.
        return (int) (dp * density + 0.5f);
    }
}
