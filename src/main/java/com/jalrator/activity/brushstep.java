/*
 * Collects an account, password and step count from the form, checks them, sends them as query
 * parameters of a GET request and shows the JSON reply in a result card. The submit listener
 * validates input and saves or clears the remembered login before calling submitStep. submitStep
 * locks the button, starts a looping progress animation and enqueues the request on OkHttp's
 * background thread. Each reply or failure is posted back through a main-looper Handler, where the
 * isSubmitting flag, button and progress bar are reset. SharedPreferences keep the remembered
 * login between launches and are read once at startup, after the views are bound.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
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
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class brushstep extends BaseActivity {

    /**
     * Keys inside one private preferences file. saveCredentials writes them and
     * loadSavedCredentials reads them, so renaming a key loses values saved under the old name.
     */
    private static final String PREF_NAME = "brushstep_prefs";
    private static final String KEY_USER = "saved_user";
    private static final String KEY_PASS = "saved_pass";
    private static final String KEY_REMEMBER = "remember";

    private TextInputEditText editUser, editPass, editCount;
    private MaterialCheckBox cbRemember;
    private ChipGroup chipGroupCount;
    private MaterialButton btnSubmit;
    private MaterialCardView resultCard;
    private TextView tvResultUser, tvResultCount, tvResultMsg;
    private ProgressBar progressBar;

    private OkHttpClient client;
    private Handler handler;
    private SharedPreferences prefs;

    // 防重复提交
    private boolean isSubmitting = false;
    // ValueAnimator 用于 ProgressBar 动画
    private ValueAnimator progressAnimator;

    /**
     * Base endpoint; submitStep appends user, pass and count to it as query parameters.
     */
    private static final String API_URL = "https://api.zxki.cn/api/zepp";
    // 平滑进度模拟：0~90% 缓慢增长
    private int currentProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.brushstep);

        // Handler on the main looper. OkHttp callbacks run on a worker thread, so every view
        // change and flag reset inside them is posted through this.
        handler = new Handler(Looper.getMainLooper());

        // 初始化网络（连接/读/写 各30秒）
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Order matters: setListeners and loadSavedCredentials both dereference the view fields
        // that initViews assigns.
        initViews();
        setListeners();
        loadSavedCredentials();
    }

    private void initViews() {
        editUser = findViewById(R.id.edit_user);
        editPass = findViewById(R.id.edit_pass);
        editCount = findViewById(R.id.edit_count);
        cbRemember = findViewById(R.id.cb_remember);
        chipGroupCount = findViewById(R.id.chip_group_count);
        btnSubmit = findViewById(R.id.btn_submit);
        resultCard = findViewById(R.id.result_card);
        tvResultUser = findViewById(R.id.tv_result_user);
        tvResultCount = findViewById(R.id.tv_result_count);
        tvResultMsg = findViewById(R.id.tv_result_msg);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        // 快速步数预设点击
        for (int i = 0; i < chipGroupCount.getChildCount(); i++) {
            // Only Chip children get a listener. Each chip's tag must hold its preset count as a
            // String, because it is cast on click.
            View child = chipGroupCount.getChildAt(i);
            if (child instanceof Chip) {
                Chip chip = (Chip) child;
                chip.setOnClickListener(v -> {
                    String count = (String) chip.getTag();
                    if (count != null) {
                        editCount.setText(count);
                        // Moves the caret to the end of the inserted text, e.g. tag "10000" leaves
                        // it at index 5.
                        editCount.setSelection(count.length());
                    }
                });
            }
        }

        // 提交按钮
        btnSubmit.setOnClickListener(v -> {
            if (isSubmitting) return; // 防重复

            // A null Editable is treated as empty, so the checks below show the matching warning.
            // Fields are checked in the order user, pass, count, and the first empty one gets
            // focus.
            String user = editUser.getText() != null ? editUser.getText().toString().trim() : "";
            String pass = editPass.getText() != null ? editPass.getText().toString().trim() : "";
            String count = editCount.getText() != null ? editCount.getText().toString().trim() : "";

            // 校验
            if (user.isEmpty()) {
                Toasty.warning(this, "请输入 Zepp 账号", Toast.LENGTH_SHORT, true).show();
                editUser.requestFocus();
                return;
            }
            if (pass.isEmpty()) {
                Toasty.warning(this, "请输入 Zepp 密码", Toast.LENGTH_SHORT, true).show();
                editPass.requestFocus();
                return;
            }
            if (count.isEmpty()) {
                Toasty.warning(this, "请输入刷步数量", Toast.LENGTH_SHORT, true).show();
                editCount.requestFocus();
                return;
            }

            // 验证步数范围
            try {
                // The parse only validates; the trimmed string is what gets sent. E.g. "100000"
                // parses but exceeds 99999 and is rejected, and "12a" throws and shows the format
                // warning.
                int c = Integer.parseInt(count);
                if (c < 1 || c > 99999) {
                    Toasty.warning(this, "步数范围：1 ~ 99999", Toast.LENGTH_SHORT, true).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toasty.warning(this, "步数格式不正确", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // 隐藏键盘
            KeyboardUtils.hideSoftKeyboard(this);

            // 保存账号（如果勾选记住）
            saveCredentials(user, pass);

            // 执行提交
            submitStep(user, pass, count);
        });
    }

    /**
     * Allows one request at a time. It sets isSubmitting and disables the button before
     * enqueueing, and relies on the posted callbacks to clear both.
     */
    private void submitStep(String user, String pass, String count) {
        isSubmitting = true;
        // Hides the previous result so an old card is not shown while the new request is pending.
        resultCard.setVisibility(View.GONE);
        showProgress(true);
        btnSubmit.setEnabled(false);
        btnSubmit.setText("提交中...");

        String encodedUser, encodedPass;
        try {
            // Encodes user and password so characters such as & or = cannot split the query
            // string. count is appended as typed.
            encodedUser = URLEncoder.encode(user, "UTF-8");
            encodedPass = URLEncoder.encode(pass, "UTF-8");
        } catch (Exception e) {
            // Falls back to the raw values if encoding throws. UTF-8 is a charset every Java
            // platform must support.
            encodedUser = user;
            encodedPass = pass;
        }

        String url = API_URL + "?user=" + encodedUser + "&pass=" + encodedPass + "&count=" + count;

        // The User-Agent header takes the User_Agent constant of main.
        Request request = new Request.Builder().get().header("User-Agent", main.User_Agent).url(url).build();

        // enqueue runs the call off the main thread, and both callbacks below run on OkHttp's
        // dispatcher thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Restores the idle state: flag cleared, progress hidden, button re-enabled with
                // its original label, then the error toast.
                handler.post(() -> {
                    isSubmitting = false;
                    showProgress(false);
                    btnSubmit.setEnabled(true);
                    btnSubmit.setText("提交刷步");
                    Toasty.error(brushstep.this, "提交失败，请检查网络后重试: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // With no body, the UI is reset here and the method returns before the try, so the
                // finally reset below is not reached on this path.
                if (response.body() == null) {
                    handler.post(() -> {
                        isSubmitting = false;
                        showProgress(false);
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("提交刷步");
                        Toasty.error(brushstep.this, "服务器返回为空！", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }
                try {
                    // string() reads the whole body. A reply that is not a JSON object makes the
                    // constructor throw JSONException.
                    String resBody = response.body().string().trim();
                    JSONObject res = new JSONObject(resBody);
                    // The opt* defaults keep missing fields from throwing: code becomes -1 and the
                    // text fields become empty. E.g. {"msg":"x"} takes the failure branch and
                    // shows "x".
                    int code = res.optInt("code", -1);
                    String msg = res.optString("msg", "");
                    String resUser = res.optString("user", "");
                    String resCount = res.optString("count", "");

                    handler.post(() -> {
                        // Only code 200 counts as success and is shown in green. Any other code,
                        // including the -1 default, is shown in red.
                        if (code == 200) {
                            resultCard.setVisibility(View.VISIBLE);
                            tvResultUser.setText(resUser);
                            tvResultCount.setText(resCount + " 步");
                            tvResultMsg.setText(msg.isEmpty() ? "提交成功" : msg);
                            tvResultMsg.setTextColor(0xFF4CAF50);
                            Toasty.success(brushstep.this, msg.isEmpty() ? "刷步成功！" : msg, Toast.LENGTH_SHORT, true).show();
                        } else {
                            resultCard.setVisibility(View.VISIBLE);
                            // When the reply leaves user empty, the value that was sent is shown.
                            // The count line always shows the sent count.
                            tvResultUser.setText(resUser.isEmpty() ? user : resUser);
                            tvResultCount.setText(count + " 步");
                            tvResultMsg.setText(msg.isEmpty() ? "提交失败，错误码: " + code : msg);
                            tvResultMsg.setTextColor(0xFFF44336);
                            Toasty.error(brushstep.this, msg.isEmpty() ? "提交失败，错误码: " + code : msg, Toast.LENGTH_LONG, true).show();
                        }
                    });
                } catch (JSONException e) {
                    // A parse error only shows a toast. The card stays hidden because submitStep
                    // hid it before the request.
                    handler.post(() -> Toasty.error(brushstep.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
                } finally {
                    // This reset is posted after the result or error post, so the queue runs it
                    // after the result is displayed. An IOException from string() skips the catch
                    // but still reaches this reset.
                    handler.post(() -> {
                        isSubmitting = false;
                        showProgress(false);
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText("提交刷步");
                    });
                }
            }
        });
    }

    /**
     * Runs before every submit, so unticking the box also erases a previously saved account and
     * password.
     */
    private void saveCredentials(String user, String pass) {
        SharedPreferences.Editor editor = prefs.edit();
        if (cbRemember.isChecked()) {
            editor.putString(KEY_USER, user);
            editor.putString(KEY_PASS, pass);
            editor.putBoolean(KEY_REMEMBER, true);
        } else {
            editor.remove(KEY_USER);
            editor.remove(KEY_PASS);
            editor.putBoolean(KEY_REMEMBER, false);
        }
        // apply commits in the background, so the submit click is not delayed by disk I/O.
        editor.apply();
    }

    /**
     * Restores the checkbox state. When it is set, only the non-empty saved fields are refilled,
     * so hints stay visible otherwise.
     */
    private void loadSavedCredentials() {
        boolean remember = prefs.getBoolean(KEY_REMEMBER, false);
        cbRemember.setChecked(remember);
        if (remember) {
            String savedUser = prefs.getString(KEY_USER, "");
            String savedPass = prefs.getString(KEY_PASS, "");
            if (!savedUser.isEmpty()) editUser.setText(savedUser);
            if (!savedPass.isEmpty()) editPass.setText(savedPass);
        }
    }

    /**
     * 进度条控制：
     * show=true → 平滑从 0 增长到 90%（模拟网络请求进度）
     * show=false → 停止动画并隐藏
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            // 启动动画：0 → 90%，耗时约 3 秒，模拟请求中
            animateIndeterminate();
        } else {
            // 停止动画，隐藏进度条
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            // The bar is hidden even when no animator has been created yet.
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    /**
     * 模拟平滑进度增长动画
     * 0 → 90%，每轮 3 秒，循环重复（等待服务器响应）
     */
    private void animateIndeterminate() {
        // 先取消之前的动画
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // 使用 ValueAnimator 平滑动画：0→90%，3秒完成
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // With INFINITE and RESTART the bar sweeps from 0 to 90 every 3 s until
        // showProgress(false) cancels it; it never reaches 100.
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Each frame writes the animated int straight to the bar; currentProgress is not updated
        // here.
        progressAnimator.addUpdateListener(anim -> {
            int val = (int) anim.getAnimatedValue();
            progressBar.setProgress(val);
        });
        progressAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the endless animator so its update listener stops driving the bar once the
        // activity is gone.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
