/*
 * Measures ambient loudness from the microphone and shows it live. A tap on the toggle button
 * checks the record-audio permission, then opens a mono 16-bit recorder and starts a worker
 * thread. That thread reads blocks of samples, turns each block into a decibel figure, updates the
 * min, average and max, and posts the results to the main thread through a shared Handler. The
 * same handler drives a once-a-second elapsed-time label. Stopping clears the volatile flag the
 * loop polls, stops the recorder, waits for the thread and only then releases it; pausing or
 * destroying the screen stops recording the same way.
 */
package com.jalrator.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.util.DecibelGaugeView;
import com.jalrator.util.DecibelWaveView;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

public class decibel_meter extends BaseActivity {
    private DecibelGaugeView gaugeView;
    private DecibelWaveView waveView;
    private TextView tvDbValue;
    private TextView tvStatusTitle, tvStatusDesc, tvStatusScene, tvStatusEmoji;
    private TextView tvMin, tvAvg, tvMax, tvDuration;
    private MaterialButton btnToggle;
    private MaterialCardView cardStatus;
    private View statusDot;

    // 录音相关
    private AudioRecord audioRecord;
    /**
     * Written on the main thread and polled by the worker loop, hence volatile; clearing it ends
     * both the loop and the duration ticker.
     */
    private volatile boolean isRecording = false;
    private Thread recordThread;
    private Handler handler;
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // 测量统计
    private float minDb = Float.MAX_VALUE;
    private float maxDb = 0;
    private float sumDb = 0;
    private int sampleCount = 0;
    private long startTime;

    // 分贝等级定义
    private static class DbLevel {
        /**
         * Each level covers the half-open range [min, max) in decibels.
         */
        float min, max;
        String title, emoji, color, desc, scene;
        DbLevel(float min, float max, String title, String emoji, String color, String desc, String scene) {
            this.min = min; this.max = max; this.title = title; this.emoji = emoji;
            this.color = color; this.desc = desc; this.scene = scene;
        }
    }

    /**
     * Ten levels with contiguous ranges from 0 up to 999, each max equal to the next min, so any
     * clamped reading from 0 to 120 matches exactly one entry; 120 itself falls in the last.
     */
    private static final DbLevel[] DB_LEVELS = {
        new DbLevel(0, 20, "极安静", "\uD83D\uDE34", "#4CAF50", "几乎听不到任何声音，非常安静的环境", "深夜卧室、消音室、偏远山区"),
        new DbLevel(20, 40, "安静", "\uD83E\uDD2B", "#66BB6A", "轻微的背景音，适合专注工作和休息", "图书馆、安静的办公室、轻声耳语"),
        new DbLevel(40, 60, "正常", "\uD83D\uDE0A", "#8BC34A", "日常生活中的正常声音，不会造成干扰", "正常交谈、家庭环境、轻柔的音乐"),
        new DbLevel(60, 70, "较吵", "\uD83D\uDDE3\uFE0F", "#FFC107", "声音开始变得明显，可能影响注意力", "嘈杂的餐厅、吸尘器、洗衣机"),
        new DbLevel(70, 80, "吵闹", "\uD83D\uDE24", "#FF9800", "较吵闹的环境，长时间可能感到不适", "繁忙的街道、闹钟铃声、大声说话"),
        new DbLevel(80, 90, "很吵", "\uD83D\uDE23", "#FF5722", "持续暴露可能开始影响听力，建议远离", "嘈杂的工厂、摩托车引擎、割草机"),
        new DbLevel(90, 100, "有害", "\u26A0\uFE0F", "#F44336", "长期暴露会导致听力损伤！请做好防护", "电锯、夜店、摩托车近距离"),
        new DbLevel(100, 110, "危险", "\uD83D\uDEA8", "#D32F2F", "短时间即可造成听力损伤，请立即远离！", "电钻、摇滚演唱会、汽车喇叭"),
        new DbLevel(110, 120, "极度危险", "\uD83D\uDC80", "#B71C1C", "极度危险！即使短时间也可能造成永久性听力损伤", "飞机起飞、雷声、枪声"),
        new DbLevel(120, 999, "疼痛阈值", "\u2620\uFE0F", "#880000", "已超过人类疼痛阈值！会造成即时听力损伤", "喷气发动机、火箭发射")
    };

    private Runnable durationRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                // Whole seconds since startTime; for example 125 seconds shows as 02:05.
                long elapsed = (System.currentTimeMillis() - startTime) / 1000;
                int mins = (int)(elapsed / 60);
                int secs = (int)(elapsed % 60);
                tvDuration.setText(String.format(Locale.getDefault(), "测量时长：%02d:%02d", mins, secs));
                // Reschedules itself only while recording, so it stops on its own once the flag is
                // cleared.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.decibel_meter);

        // Bound to the main looper so Runnables posted from the worker thread touch views on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        initViews();
        setListeners();
    }

    private void initViews() {
        gaugeView = findViewById(R.id.gauge_view);
        waveView = findViewById(R.id.wave_view);
        tvDbValue = findViewById(R.id.tv_db_value);
        tvStatusTitle = findViewById(R.id.tv_status_title);
        tvStatusDesc = findViewById(R.id.tv_status_desc);
        tvStatusScene = findViewById(R.id.tv_status_scene);
        tvStatusEmoji = findViewById(R.id.tv_status_emoji);
        tvMin = findViewById(R.id.tv_min);
        tvAvg = findViewById(R.id.tv_avg);
        tvMax = findViewById(R.id.tv_max);
        tvDuration = findViewById(R.id.tv_duration);
        btnToggle = findViewById(R.id.btn_toggle);
        cardStatus = findViewById(R.id.card_status);
        statusDot = findViewById(R.id.status_dot);

        // 返回按钮
        View endBtn = findViewById(R.id.end);
        endBtn.setOnClickListener(v -> finish());

        // 设置初始状态
        updateStatus(0);
    }

    private void setListeners() {
        btnToggle.setOnClickListener(v -> {
            if (isRecording) {
                stopRecording();
            } else {
                checkPermissionAndStart();
            }
        });
    }

    private void checkPermissionAndStart() {
        // When permission is not yet granted the request is asynchronous, and recording starts
        // later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the dialog is dismissed, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                Toasty.error(this, "需要麦克风权限才能测量分贝", Toast.LENGTH_LONG, true).show();
            }
        }
    }

    private void startRecording() {
        try {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            // At least 4096 bytes, which matches the 2048 16-bit samples recordLoop reads per
            // call.
            if (bufferSize < 4096) bufferSize = 4096;

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

            // A recorder that failed to initialize is released right away, and the method returns
            // before any statistics or UI change.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Toasty.error(this, "无法初始化录音设备", Toast.LENGTH_LONG, true).show();
                audioRecord.release();
                audioRecord = null;
                return;
            }

            // 重置统计
            minDb = Float.MAX_VALUE;
            maxDb = 0;
            sumDb = 0;
            sampleCount = 0;
            startTime = System.currentTimeMillis();
            waveView.clear();

            // Set before the thread starts so the loop's first check sees true.
            isRecording = true;
            audioRecord.startRecording();

            btnToggle.setText("停止测量");
            btnToggle.setIconResource(android.R.drawable.ic_media_pause);

            recordThread = new Thread(this::recordLoop);
            recordThread.start();

            handler.post(durationRunnable);

            Toasty.success(this, "开始测量", Toast.LENGTH_SHORT, true).show();
        } catch (Exception e) {
            Toasty.error(this, "启动录音失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    private void recordLoop() {
        // 2048 samples at 44100 Hz is about 46 ms of audio, so roughly 21 readings per second are
        // posted to the UI.
        short[] buffer = new short[2048];
        // Local copy so stopRecording can null the field without the loop reading null; the loop
        // keeps using this instance until the flag is cleared.
        AudioRecord record = audioRecord;

        while (isRecording) {
            // A zero or negative return is skipped and the loop polls the flag again.
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                float db = calculateDb(buffer, read);
                // Clamped to 0..120 so the level table and gauge always get an in-range value.
                db = Math.max(0, Math.min(120, db));

                if (db < minDb) minDb = db;
                if (db > maxDb) maxDb = db;
                sumDb += db;
                sampleCount++;

                // Snapshots for the lambda, since the fields keep changing on this thread while
                // the post waits in the queue.
                final float currentDb = db;
                final float avgDb = sumDb / sampleCount;
                final float finalMin = minDb;
                final float finalMax = maxDb;

                handler.post(() -> {
                    tvDbValue.setText(String.format(Locale.getDefault(), "%.0f", currentDb));
                    gaugeView.setCurrentDb(currentDb);
                    waveView.addDbValue(currentDb);
                    updateStatus(currentDb);

                    tvMin.setText(String.format(Locale.getDefault(), "%.0f", finalMin));
                    tvAvg.setText(String.format(Locale.getDefault(), "%.0f", avgDb));
                    tvMax.setText(String.format(Locale.getDefault(), "%.0f", finalMax));
                });
            }
        }
    }

    private float calculateDb(short[] buffer, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            // Each square is at most 32768 squared, which fits in an int before it is added to the
            // double sum.
            sum += buffer[i] * buffer[i];
        }
        // Root mean square amplitude of the block.
        double rms = Math.sqrt(sum / length);

        // 参考值设为 32767 (最大16位值)，对应 120 dB
        double reference = 32767.0;
        // Full scale maps to 120 dB: rms 32767 gives 120, and rms 327.67 gives 20*log10(0.01)+120
        // = 80. The floor of 1 avoids the log of zero on silence and puts the lowest possible
        // reading at about 29.7 dB.
        double db = 20 * Math.log10(Math.max(rms, 1) / reference) + 120;
        return (float) db;
    }

    private void updateStatus(float db) {
        for (DbLevel level : DB_LEVELS) {
            // First match wins; a value outside every range would leave the display unchanged.
            if (db >= level.min && db < level.max) {
                tvStatusTitle.setText(level.title);
                tvStatusDesc.setText(level.desc);
                tvStatusScene.setText("典型场景：" + level.scene);
                tvStatusEmoji.setText(level.emoji);

                // 更新状态点颜色
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                try {
                    dot.setColor(Color.parseColor(level.color));
                } catch (Exception e) {
                    // Fallback if the colour string can't be parsed; it is the same value as the
                    // first level's colour.
                    dot.setColor(0xFF4CAF50);
                }
                statusDot.setBackground(dot);
                break;
            }
        }
    }

    private void stopRecording() {
        // Cleared first so the loop exits after its current read; stop() then lets a blocked read
        // return.
        isRecording = false;
        btnToggle.setText("开始测量");
        btnToggle.setIconResource(0);

        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {}
        }

        if (recordThread != null) {
            try {
                // Waits at most one second so the UI thread cannot hang on the worker; release
                // comes only after this wait, so the loop has normally finished reading.
                recordThread.join(1000);
            } catch (InterruptedException ignored) {}
            recordThread = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception ignored) {}
            audioRecord = null;
        }

        // Removes any pending tick, although the runnable would also stop itself once it sees the
        // flag false.
        handler.removeCallbacks(durationRunnable);

        Toasty.info(this, "已停止测量", Toast.LENGTH_SHORT, true).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the microphone whenever the screen leaves the foreground; the user must tap
        // again to resume, and the statistics reset then.
        if (isRecording) {
            stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            stopRecording();
        }
        // Drops any UI updates the loop posted that have not yet run.
        handler.removeCallbacksAndMessages(null);
    }
}
