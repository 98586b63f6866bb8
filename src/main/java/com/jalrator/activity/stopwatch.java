/*
 * Stopwatch screen that keeps the display on and shows minutes, seconds and milliseconds. start
 * stamps SystemClock.elapsedRealtime and posts updateRunnable, which reposts itself on the
 * main-thread handler about every 17 ms to redraw. pause adds the running span to
 * elapsedBeforePause and stops the loop; reset zeroes both and the labels. The shown time is
 * elapsedBeforePause plus the time since the last start.
 */
package com.jalrator.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalrator.R;

public class stopwatch extends BaseActivity {

    // UI
    private TextView tvMinutes, tvSeconds, tvMillis, tvStatus;
    private FloatingActionButton btnStart, btnReset;

    private Handler handler = new Handler(Looper.getMainLooper());

    private long startTime = 0L;          // SystemClock.elapsedRealtime() 起点
    private long elapsedBeforePause = 0L; // 暂停前累计时间
    private boolean isRunning = false;

    private long updateInterval = 17L;  // ≈60FPS

    /**
     * Theme colors read once in onCreate; colorPrimary restores the start button tint after pause
     * and reset, and missing attributes fall back to 0.
     */
    private int colorPrimary, colorSurface, colorOnPrimary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.stopwatch);

        // 获取 Material 颜色
        colorPrimary = MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorPrimary, 0);
        colorSurface = MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorSurface, 0);
        colorOnPrimary = MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorOnPrimary, 0xFFFFFFFF);

        tvMinutes = findViewById(R.id.tv_minutes);
        tvSeconds = findViewById(R.id.tv_seconds);
        tvMillis = findViewById(R.id.tv_millis);
        tvStatus = findViewById(R.id.tv_status);
        btnStart = findViewById(R.id.btn_start);
        btnReset = findViewById(R.id.btn_reset);

        View btnBack = findViewById(R.id.end);
        btnBack.setOnClickListener(v -> finish());

        btnStart.setOnClickListener(v -> {
            // One button toggles between start and pause according to isRunning.
            if (isRunning) pause();
            else start();
        });
        btnReset.setOnClickListener(v -> reset());
    }

    private void start() {
        isRunning = true;
        // startTime is taken fresh on every start so only the current run is added on top of
        // elapsedBeforePause; elapsedRealtime is monotonic and ignores wall-clock changes.
        startTime = SystemClock.elapsedRealtime();
        handler.post(updateRunnable);
        btnStart.setImageResource(android.R.drawable.ic_media_pause);

        // 开始按钮橙色背景
        btnStart.setBackgroundTintList(ColorStateList.valueOf(0xFFFF9800));

        tvStatus.setText("计时中");
    }

    private void pause() {
        isRunning = false;
        // Runs add up: 1500 ms, a pause, then 700 ms more leaves 2200 ms.
        elapsedBeforePause += SystemClock.elapsedRealtime() - startTime;
        handler.removeCallbacks(updateRunnable);
        btnStart.setImageResource(android.R.drawable.ic_media_play);

        // 暂停恢复主题色背景
        btnStart.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));

        tvStatus.setText("已暂停");
    }

    private void reset() {
        isRunning = false;
        // Removing the callback stops the redraw loop whether or not it was running.
        handler.removeCallbacks(updateRunnable);
        startTime = 0L;
        elapsedBeforePause = 0L;

        tvMinutes.setText("00");
        tvSeconds.setText("00");
        tvMillis.setText("000");
        tvStatus.setText("就绪");

        btnStart.setImageResource(android.R.drawable.ic_media_play);

        // 重置恢复主题色背景
        btnStart.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = SystemClock.elapsedRealtime();
            long totalTime = elapsedBeforePause + (currentTime - startTime);
            updateDisplay(totalTime);

            // The runnable reposts itself, so the loop continues until removeCallbacks.
            handler.postDelayed(this, updateInterval);
        }
    };

    private void updateDisplay(long timeMillis) {
        // Example: 3723456 ms gives 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds and 456 ms, shown
        // as 02 03 456; minutes wrap after an hour since hours are not shown.
        long minutes = (timeMillis / 60000) % 60;
        long seconds = (timeMillis / 1000) % 60;
        long millis = timeMillis % 1000;

        tvMinutes.setText(String.format("%02d", minutes));
        tvSeconds.setText(String.format("%02d", seconds));
        tvMillis.setText(String.format("%03d", millis));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the loop from redrawing views after the activity is
        // destroyed.
        handler.removeCallbacks(updateRunnable);
    }
}
