/*
 * Measures latency to a host by timing TCP connects on ports 80 and 443, with
 * InetAddress.isReachable as a fallback, for a chosen number of attempts. It shows the DNS result,
 * a per-attempt log and min/avg/max/loss stats. The button handler cleans the typed host, reads
 * the count from the checked chip's label, and calls startPing, which runs the whole sequence on a
 * single background thread. Views are updated only through a main-looper Handler. The volatile
 * isPinging flag blocks overlapping runs and ends the loop before its next attempt once it is
 * cleared.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class pingtest extends BaseActivity {

    private TextInputEditText editHost;
    private ChipGroup chipGroupCount;
    private MaterialButton btnPing;
    private MaterialCardView dnsCard;
    private TextView tvDnsInfo;
    private MaterialCardView statsCard;
    private TextView tvSent, tvReceived, tvLoss;
    private TextView tvMin, tvAvg, tvMax;
    private MaterialCardView logCard;
    private TextView tvPingLog;
    private ProgressBar progressBar;

    private Handler handler;
    /**
     * A single thread, so the DNS lookup and the attempts of one run happen strictly in order.
     */
    private ExecutorService executor;
    /**
     * Volatile because the worker reads it in its loop condition while the main thread writes it.
     */
    private volatile boolean isPinging = false;
    private int currentProgress = 0;
    private ValueAnimator progressAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.pingtest);

        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();

        initViews();
        setListeners();
    }

    private void initViews() {
        editHost = findViewById(R.id.edit_host);
        chipGroupCount = findViewById(R.id.chip_group_count);
        btnPing = findViewById(R.id.btn_ping);
        dnsCard = findViewById(R.id.dns_card);
        tvDnsInfo = findViewById(R.id.tv_dns_info);
        statsCard = findViewById(R.id.stats_card);
        tvSent = findViewById(R.id.tv_sent);
        tvReceived = findViewById(R.id.tv_received);
        tvLoss = findViewById(R.id.tv_loss);
        tvMin = findViewById(R.id.tv_min);
        tvAvg = findViewById(R.id.tv_avg);
        tvMax = findViewById(R.id.tv_max);
        logCard = findViewById(R.id.log_card);
        tvPingLog = findViewById(R.id.tv_ping_log);
        progressBar = findViewById(R.id.progress_bar);

        View btnEnd = findViewById(R.id.end);
        btnEnd.setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnPing.setOnClickListener(v -> {
            if (isPinging) return;

            String host = editHost.getText() != null
                    ? editHost.getText().toString().trim()
                    : "";

            if (host.isEmpty()) {
                Toasty.warning(this, "请输入域名或IP地址！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            host = cleanHost(host);
            // Writes the cleaned host back into the field, so the user sees exactly what is being
            // pinged.
            editHost.setText(host);

            int checkedId = chipGroupCount.getCheckedChipId();
            if (checkedId == View.NO_ID) {
                Toasty.warning(this, "请选择Ping次数！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            int count;
            Chip selectedChip = findViewById(checkedId);
            // The count comes from the chip label with the "次" suffix removed, so "10次" gives 10.
            // Each chip's label must be a plain integer plus that suffix.
            String chipText = selectedChip.getText().toString().replace("次", "");
            count = Integer.parseInt(chipText);

            KeyboardUtils.hideSoftKeyboard(this);
            startPing(host, count);
        });
    }

    private String cleanHost(String host) {
        host = host.trim();
        if (host.regionMatches(true, 0, "http://", 0, 7)) {
            host = host.substring(7);
        }
        if (host.regionMatches(true, 0, "https://", 0, 8)) {
            host = host.substring(8);
        }
        int slashIdx = host.indexOf('/');
        // The check is > 0 rather than >= 0, so a leading slash is kept instead of leaving an
        // empty host.
        if (slashIdx > 0) {
            host = host.substring(0, slashIdx);
        }
        int colonIdx = host.lastIndexOf(':');
        // A colon is treated as a port separator only if it comes after the last ']' and is
        // either the only colon or follows a bracketed host, so "[::1]:80" becomes "[::1]".
        if (colonIdx > 0 && colonIdx > host.lastIndexOf(']')
                && (host.indexOf(':') == colonIdx || host.startsWith("["))) {
            // Only a numeric tail is removed; "host:abc" is returned unchanged.
            String portPart = host.substring(colonIdx + 1);
            try {
                Integer.parseInt(portPart);
                host = host.substring(0, colonIdx);
            } catch (NumberFormatException ignored) {}
        }
        return host;
    }

    private void startPing(String host, int count) {
        // This setup runs on the main thread before the work is handed to the executor, so a
        // second tap already sees isPinging set.
        isPinging = true;
        btnPing.setEnabled(false);
        btnPing.setText("Ping 中...");
        showProgress(true);

        dnsCard.setVisibility(View.GONE);
        statsCard.setVisibility(View.GONE);
        logCard.setVisibility(View.GONE);
        tvPingLog.setText("");

        final int totalCount = count;
        final List<Long> pingResults = new ArrayList<>();

        executor.execute(() -> {
            // Resolved once here for display only. If it fails, the message takes the IP's place
            // and the loop still runs, with doPing resolving the name again on each attempt.
            String resolvedIp = "";
            try {
                InetAddress inetAddr = InetAddress.getByName(host);
                resolvedIp = inetAddr.getHostAddress();
            } catch (Exception e) {
                resolvedIp = "解析失败: " + e.getMessage();
            }
            final String finalIp = resolvedIp;

            handler.post(() -> {
                tvDnsInfo.setText(host + " → " + finalIp);
                dnsCard.setVisibility(View.VISIBLE);
                logCard.setVisibility(View.VISIBLE);
            });

            int received = 0;
            // minMs starts at Long.MAX_VALUE so the first success always replaces it. It is
            // displayed only when at least one attempt succeeded.
            long minMs = Long.MAX_VALUE;
            long maxMs = 0;
            long totalMs = 0;
            int pingTimeout = 3000;

            for (int i = 0; i < totalCount && isPinging; i++) {
                final int pingIndex = i;
                long elapsed = doPing(host, pingTimeout);

                // Integer percentage of attempts done, e.g. the 3rd of 4 gives 300 / 4 = 75.
                int progress = ((pingIndex + 1) * 100) / totalCount;

                if (elapsed >= 0) {
                    received++;
                    totalMs += elapsed;
                    if (elapsed < minMs) minMs = elapsed;
                    if (elapsed > maxMs) maxMs = elapsed;
                    pingResults.add(elapsed);

                    final String logMsg = String.format(Locale.getDefault(),
                            "[%d/%d] %s 延迟: %dms",
                            pingIndex + 1, totalCount, host, elapsed);
                    handler.post(() -> appendLog(logMsg));
                } else {
                    final String logMsg = String.format(Locale.getDefault(),
                            "[%d/%d] %s 超时",
                            pingIndex + 1, totalCount, host);
                    handler.post(() -> appendLog(logMsg));
                }

                handler.post(() -> progressBar.setProgress(progress));

                // Waits 500 ms only between successful attempts and never after the last one. A
                // failed attempt has already spent its timeouts.
                if (pingIndex < totalCount - 1 && elapsed >= 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {}
                }
            }

            final int finalReceived = received;
            final long finalMin = minMs;
            final long finalMax = maxMs;
            final long finalTotal = totalMs;

            handler.post(() -> {
                isPinging = false;
                showProgress(false);
                btnPing.setEnabled(true);
                btnPing.setText("开始 Ping");

                tvSent.setText(String.valueOf(totalCount));
                tvReceived.setText(String.valueOf(finalReceived));
                // Loss as a percentage of sent attempts, e.g. 4 sent and 3 received gives 25%. The
                // "%.0f" format rounds to a whole number.
                float lossRate = totalCount > 0 ? (float)(totalCount - finalReceived) * 100 / totalCount : 0;
                tvLoss.setText(String.format(Locale.getDefault(), "%.0f%%", lossRate));

                if (finalReceived > 0) {
                    tvMin.setText(finalMin + "ms");
                    tvMax.setText(finalMax + "ms");
                    long avg = finalTotal / finalReceived;
                    tvAvg.setText(avg + "ms");
                } else {
                    tvMin.setText("--");
                    tvAvg.setText("--");
                    tvMax.setText("--");
                }

                statsCard.setVisibility(View.VISIBLE);

                // Three endings: no loss, every attempt failed (no averages, which also avoids
                // dividing by zero), or partial loss with the rate shown.
                if (lossRate == 0 && finalReceived > 0) {
                    appendLog(String.format(Locale.getDefault(),
                            "\n--- 完成 --- 丢包: 0%% | 最小: %dms | 平均: %dms | 最大: %dms",
                            finalMin, finalTotal / finalReceived, finalMax));
                } else if (finalReceived == 0) {
                    appendLog("\n--- 完成 --- 所有请求超时");
                } else {
                    appendLog(String.format(Locale.getDefault(),
                            "\n--- 完成 --- 丢包: %.0f%% | 最小: %dms | 平均: %dms | 最大: %dms",
                            lossRate, finalMin, finalTotal / finalReceived, finalMax));
                }
            });
        });
    }

    // TCP connect on port 80, then 443; falls back to ICMP reachability. Returns -1 on timeout.
    private long doPing(String host, int timeout) {
        // Each port and the fallback get the full timeout, so an unreachable host can take about
        // three timeouts, up to 9 s at 3000 ms. Milliseconds are truncated, so 1.9 ms reports as
        // 1.
        int[] ports = {80, 443};
        for (int port : ports) {
            try {
                Socket socket = new Socket();
                long start = System.nanoTime();
                // The InetSocketAddress is built after start is read, so any name lookup it does
                // counts toward the measured time.
                socket.connect(new InetSocketAddress(host, port), timeout);
                long end = System.nanoTime();
                socket.close();
                return (end - start) / 1_000_000;
            } catch (IOException e) {
                // Any IOException, including a refused connection or a timeout, moves on to the
                // next port or to the reachability check.
                continue;
            }
        }
        try {
            InetAddress addr = InetAddress.getByName(host);
            long start = System.nanoTime();
            boolean reachable = addr.isReachable(timeout);
            long end = System.nanoTime();
            if (reachable) {
                return (end - start) / 1_000_000;
            }
        } catch (IOException ignored) {}
        return -1;
    }

    /**
     * Rebuilds the whole text on each call, joining lines with newlines and adding no leading
     * newline to the first line.
     */
    private void appendLog(String line) {
        String current = tvPingLog.getText().toString();
        if (current.isEmpty()) {
            tvPingLog.setText(line);
        } else {
            tvPingLog.setText(current + "\n" + line);
        }
    }

    /**
     * Only toggles visibility and resets the value; the bar's progress during a run comes from the
     * per-attempt posts in startPing.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
        } else {
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the loop at its next check. shutdownNow interrupts the worker,
        // which cuts a pending sleep short.
        super.onDestroy();
        isPinging = false;
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
