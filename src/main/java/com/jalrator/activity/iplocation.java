/*
 * Looks up where an IP address or domain is located and who runs its network, using a remote JSON
 * service, and shows the answer in a set of cards. A tap on the query button calls
 * queryIpLocation. It hides the old cards, starts a looping progress bar, resolves a domain on the
 * single background executor if needed, and sends an asynchronous OkHttp GET. The reply is parsed
 * off the main thread and passed to showResult through the main-thread handler. showResult fills
 * the cards, builds the copyable summary and appends one line to a query history in
 * SharedPreferences, capped at 20 lines.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class iplocation extends BaseActivity {

    /* ======================== UI 控件 ======================== */
    private TextInputEditText editIp;
    private ChipGroup chipGroupAction;
    private Chip chipCurrentIp, chipLocalIp;
    private MaterialButton btnQuery;

    // 状态卡片
    private MaterialCardView dnsCard, ipCard, locationCard, networkCard, summaryCard, logCard;
    private ProgressBar progressBar;

    // 结果展示
    private TextView tvDnsInfo;
    private TextView tvQueryIp, tvProxy, tvCountry, tvRegion, tvCity, tvLatlon, tvTimezone;
    private TextView tvIsp, tvOrg, tvAs, tvAsname, tvReverse, tvMobile, tvHosting;
    private TextView tvSummary;
    private TextView tvQueryLog;

    // 区域布局
    private LinearLayout layoutProxy, layoutAsname, layoutReverse;

    // 按钮
    private MaterialButton btnCopyIp, btnCopyLatlon, btnCopyAll, btnClearLog;

    /* ======================== 网络 & 线程 ======================== */
    private OkHttpClient client;
    /**
     * Bound to the main looper. Every result from the executor or from OkHttp's callback thread is
     * posted through it before any view is touched.
     */
    private Handler handler;
    /**
     * A single thread, so DNS lookups and local-address probes queue behind each other instead of
     * running in parallel. It is shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Set at the start of queryIpLocation and cleared only by resetQueryState. While it is true,
     * the query button's listener returns at once.
     */
    private boolean isQuerying = false;
    private ValueAnimator progressAnimator;

    /* ======================== 查询日志 ======================== */
    private static final String PREF_NAME = "ip_query_log";
    private static final String KEY_LOG = "log";
    /**
     * addToLog keeps this many lines in total: the newest MAX_LOG_LINES - 1 stored lines plus the
     * new entry.
     */
    private static final int MAX_LOG_LINES = 20;
    private SharedPreferences logPrefs;

    /* ======================== 缓存 ======================== */
    private String summaryText = "";

    /* ======================== 正则 ======================== */
    // IPv4
    private static final Pattern IPV4_PATTERN = Pattern.compile("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");
    // 简化 IPv6
    private static final Pattern IPV6_PATTERN = Pattern.compile("^([\\da-fA-F]{1,4}:){7}[\\da-fA-F]{1,4}$|^(([\\da-fA-F]{1,4}:)*[\\da-fA-F]{1,4})?::(([\\da-fA-F]{1,4}:)*[\\da-fA-F]{1,4})?$");

    /* ======================== onCreate ======================== */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.iplocation);

        handler = new Handler(Looper.getMainLooper());
        // A connect or read that passes 15 seconds reaches onFailure in queryIpLocation as an
        // IOException.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        executor = Executors.newSingleThreadExecutor();
        logPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // initViews must run first, because setListeners and loadSavedLog both dereference the
        // view fields it fills.
        initViews();
        setListeners();
        // Restores the history from earlier sessions, so the log card can be visible before any
        // query runs.
        loadSavedLog();
    }

    /* ======================== 初始化控件 ======================== */
    private void initViews() {
        editIp = findViewById(R.id.edit_ip);
        chipGroupAction = findViewById(R.id.chip_group_action);
        chipCurrentIp = findViewById(R.id.chip_current_ip);
        chipLocalIp = findViewById(R.id.chip_local_ip);
        btnQuery = findViewById(R.id.btn_query);

        dnsCard = findViewById(R.id.dns_card);
        ipCard = findViewById(R.id.ip_card);
        locationCard = findViewById(R.id.location_card);
        networkCard = findViewById(R.id.network_card);
        summaryCard = findViewById(R.id.summary_card);
        logCard = findViewById(R.id.log_card);

        tvDnsInfo = findViewById(R.id.tv_dns_info);
        tvQueryIp = findViewById(R.id.tv_query_ip);
        tvProxy = findViewById(R.id.tv_proxy);
        tvCountry = findViewById(R.id.tv_country);
        tvRegion = findViewById(R.id.tv_region);
        tvCity = findViewById(R.id.tv_city);
        tvLatlon = findViewById(R.id.tv_latlon);
        tvTimezone = findViewById(R.id.tv_timezone);
        tvIsp = findViewById(R.id.tv_isp);
        tvOrg = findViewById(R.id.tv_org);
        tvAs = findViewById(R.id.tv_as);
        tvAsname = findViewById(R.id.tv_asname);
        tvReverse = findViewById(R.id.tv_reverse);
        tvMobile = findViewById(R.id.tv_mobile);
        tvHosting = findViewById(R.id.tv_hosting);
        tvSummary = findViewById(R.id.tv_summary);
        tvQueryLog = findViewById(R.id.tv_query_log);

        layoutProxy = findViewById(R.id.layout_proxy);
        layoutAsname = findViewById(R.id.layout_asname);
        layoutReverse = findViewById(R.id.layout_reverse);

        btnCopyIp = findViewById(R.id.btn_copy_ip);
        btnCopyLatlon = findViewById(R.id.btn_copy_latlon);
        btnCopyAll = findViewById(R.id.btn_copy_all);
        btnClearLog = findViewById(R.id.btn_clear_log);

        progressBar = findViewById(R.id.progress_bar);

        // The view with id end closes the screen.
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    /* ======================== 事件监听 ======================== */
    private void setListeners() {
        // ChipGroup 人机交互 - 用 checkedIds 判断分支
        chipGroupAction.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // With no chip checked, only the hint is reset and the current text is left as it is.
            if (checkedIds.isEmpty()) {
                editIp.setHint("\u8F93\u5165 IP \u5730\u5740\u6216\u57DF\u540D");
                return;
            }
            // The chip group is read as single-choice, so only the first checked id decides the
            // branch.
            int id = checkedIds.get(0);
            if (id == R.id.chip_current_ip) {
                // Clearing the text makes the next query send an empty input, which
                // queryIpLocation turns into a request with no type parameter.
                editIp.setText("");
                editIp.setHint("\u5C06\u81EA\u52A8\u67E5\u8BE2\u5F53\u524D\u516C\u7F51IP");
            } else if (id == R.id.chip_local_ip) {
                editIp.setHint("\u83B7\u53D6\u4E2D...");
                // The lookup can block on a socket connect for up to 3 seconds, so it runs on the
                // executor and only the result is posted back to the UI.
                executor.execute(() -> {
                    String localIP = getLocalIPAddress();
                    handler.post(() -> {
                        editIp.setText(localIP);
                        editIp.setHint("\u8F93\u5165 IP \u5730\u5740\u6216\u57DF\u540D");
                        Toasty.info(iplocation.this, "\u5C40\u57DF\u7F51IP: " + localIP, Toast.LENGTH_SHORT, true).show();
                    });
                });
            }
        });

        // 查询按钮
        btnQuery.setOnClickListener(v -> {
            // Ignores taps while a request is in flight.
            if (isQuerying) return;
            // Surrounding whitespace is trimmed, so an input of only spaces counts as empty.
            String input = editIp.getText() != null ? editIp.getText().toString().trim() : "";

            // 如果选中"使用本地 IP"Chip，自动获取
            if (chipLocalIp != null && chipLocalIp.isChecked()) {
                // Unchecks the chip first so the next tap takes the normal typed-input path. The
                // query itself waits until the local address has been fetched in the background.
                chipGroupAction.clearCheck();
                executor.execute(() -> {
                    String localIP = getLocalIPAddress();
                    handler.post(() -> {
                        editIp.setText(localIP);
                        KeyboardUtils.hideSoftKeyboard(iplocation.this);
                        queryIpLocation(localIP);
                    });
                });
                return;
            }

            KeyboardUtils.hideSoftKeyboard(this);
            queryIpLocation(input);
        });

        // 复制 IP
        btnCopyIp.setOnClickListener(v -> {
            // Copies whatever the view shows right now, which may be left over from an earlier
            // result.
            String ip = tvQueryIp.getText().toString();
            if (!ip.isEmpty()) {
                copyToClipboard("IP\u5730\u5740", ip);
            }
        });

        // 复制经纬度
        btnCopyLatlon.setOnClickListener(v -> {
            String latlon = tvLatlon.getText().toString();
            if (!latlon.isEmpty()) {
                copyToClipboard("\u7ECF\u7EAC\u5EA6", latlon);
            }
        });

        // 全部复制
        btnCopyAll.setOnClickListener(v -> {
            // summaryText stays empty until showResult succeeds once, so before that this button
            // does nothing.
            if (!summaryText.isEmpty()) {
                copyToClipboard("IP\u5F52\u5C5E\u5730\u4FE1\u606F", summaryText);
            }
        });

        // 清空日志
        btnClearLog.setOnClickListener(v -> {
            // Removes the stored history as well as the text on screen, so it does not come back
            // on the next launch.
            logPrefs.edit().remove(KEY_LOG).apply();
            tvQueryLog.setText("");
            logCard.setVisibility(View.GONE);
            Toasty.info(iplocation.this, "\u67E5\u8BE2\u8BB0\u5F55\u5DF2\u6E05\u7A7A", Toast.LENGTH_SHORT, true).show();
        });
    }

    /* ======================== 查询核心 ======================== */
    private void queryIpLocation(String input) {
        isQuerying = true;
        // The log card is not hidden here, so the history stays visible during a new query.
        hideAllCards();
        showProgress(true);
        btnQuery.setEnabled(false);
        btnQuery.setText("\u67E5\u8BE2\u4E2D...");

        boolean isQueryEmpty = input.isEmpty();
        boolean isDomain = !isQueryEmpty && !isValidIP(input);

        // 域名: 先显示 DNS 信息
        if (isDomain) {
            // The DNS lookup and the HTTP request run independently, so the DNS card may appear
            // before or after the result cards.
            executor.execute(() -> {
                String dnsResult = resolveDNS(input);
                handler.post(() -> {
                    tvDnsInfo.setText(input + " \u2192 " + dnsResult);
                    dnsCard.setVisibility(View.VISIBLE);
                });
            });
        }

        // 构造请求（输入作为查询参数编码）
        String url;
        if (isQueryEmpty) {
            url = "https://api.zxki.cn/api/ip";
        } else {
            // addQueryParameter percent-encodes the raw input, so spaces or other special
            // characters in a domain cannot break the URL.
            url = HttpUrl.get("https://api.zxki.cn/api/ip").newBuilder()
                    .addQueryParameter("type", input)
                    .build()
                    .toString();
        }

        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(url)
                .build();

        // OkHttp calls these callbacks on its own worker thread, which is why each branch posts to
        // the handler before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(() -> {
                    resetQueryState();
                    Toasty.error(iplocation.this, "\u67E5\u8BE2\u5931\u8D25: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A missing body is reported separately from a parse error and leaves the cards
                // hidden.
                if (response.body() == null) {
                    handler.post(() -> {
                        resetQueryState();
                        Toasty.error(iplocation.this, "\u670D\u52A1\u5668\u8FD4\u56DE\u4E3A\u7A7A", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                try {
                    // Reading and parsing the JSON happens here on the worker thread; only the
                    // parsed object crosses to the main thread.
                    String body = response.body().string().trim();
                    JSONObject root = new JSONObject(body);
                    handler.post(() -> showResult(root, input, isDomain));
                } catch (Exception e) {
                    handler.post(() -> {
                        resetQueryState();
                        Toasty.error(iplocation.this, "\u6570\u636E\u89E3\u6790\u5F02\u5E38: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                    });
                } finally {
                    // Posted after the showResult post, so on the main looper the button and
                    // progress bar are restored only after the cards are filled. In the error
                    // paths the reset is queued twice, which just repeats the same assignments.
                    handler.post(() -> resetQueryState());
                }
            }
        });
    }

    /* ======================== 展示结果 ======================== */
    private void showResult(JSONObject root, String queryInput, boolean isDomain) {
        try {
            // 接口使用 code 字段: 200=成功
            int code = root.optInt("code", -1);
            // A missing code reads as -1, so any reply without an explicit 200 is treated as a
            // failure.
            if (code != 200) {
                // Takes "msg" first, then "message", then a fixed fallback text.
                String msg = root.optString("msg", root.optString("message", "\u672A\u77E5\u9519\u8BEF"));
                Toasty.error(this, "\u67E5\u8BE2\u5931\u8D25: " + msg, Toast.LENGTH_LONG, true).show();
                return;
            }

            // A 200 reply without a "data" object ends here, after the cards were already hidden
            // by queryIpLocation.
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                Toasty.error(this, "\u8FD4\u56DE\u6570\u636E\u4E3A\u7A7A", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // ===== 提取字段 =====
            String queryIp = data.optString("ip", queryInput.isEmpty() ? "\u5F53\u524D\u516C\u7F51IP" : queryInput);
            String beginip = data.optString("beginip", "");
            String endip = data.optString("endip", "");
            String country = data.optString("country", "\u672A\u77E5");
            String region = data.optString("region", "");
            String city = data.optString("city", "");
            String isp = data.optString("isp", "\u672A\u77E5");
            String org = data.optString("org", "");
            String as = data.optString("as", "");

            // ===== IP 信息 =====
            ipCard.setVisibility(View.VISIBLE);
            tvQueryIp.setText(queryIp);

            // IP 段
            if (!beginip.isEmpty() && !endip.isEmpty()) {
                layoutProxy.setVisibility(View.VISIBLE);
                tvProxy.setText("IP\u6BB5: " + beginip + " ~ " + endip);
            } else {
                layoutProxy.setVisibility(View.GONE);
            }

            // ===== 地理位置 =====
            locationCard.setVisibility(View.VISIBLE);
            tvCountry.setText(country);
            tvRegion.setText(region.isEmpty() ? "\u6682\u65E0\u6570\u636E" : region);
            tvCity.setText(city.isEmpty() ? "\u6682\u65E0\u6570\u636E" : city);
            // The fields read from the reply do not include coordinates or a timezone, so these
            // two views always get the same placeholder text.
            tvLatlon.setText("\u6682\u65E0\u6570\u636E");
            tvTimezone.setText("\u6682\u65E0\u6570\u636E");

            // ===== 网络 & 服务商 =====
            networkCard.setVisibility(View.VISIBLE);
            tvIsp.setText(isp);
            tvOrg.setText(org.isEmpty() ? "\u6682\u65E0\u6570\u636E" : org);
            tvAs.setText(as.isEmpty() ? "\u6682\u65E0\u6570\u636E" : as);
            // The AS-name and reverse rows are always hidden, and the mobile and hosting views get
            // the placeholder, for the same reason.
            layoutAsname.setVisibility(View.GONE);
            layoutReverse.setVisibility(View.GONE);
            tvMobile.setText("\u6682\u65E0\u6570\u636E");
            tvHosting.setText("\u6682\u65E0\u6570\u636E");

            // ===== 汇总信息 =====
            summaryText = buildSummary(queryIp, beginip, endip, country, region, city, isp, org, as);
            summaryCard.setVisibility(View.VISIBLE);
            tvSummary.setText(summaryText);

            // ===== 记录到日志 =====
            String logEntry = buildLogEntry(queryIp, country, region, city, isp);
            addToLog(logEntry);

            // 成功 Toast
            if (isDomain) {
                Toasty.success(this, "\u57DF\u540D\u5F52\u5C5E\u5730\u67E5\u8BE2\u5B8C\u6210", Toast.LENGTH_SHORT, true).show();
            } else {
                Toasty.success(this, "\u67E5\u8BE2\u5B8C\u6210", Toast.LENGTH_SHORT, true).show();
            }

        } catch (Exception e) {
            // Any exception while filling views is reported as a toast, and the cards filled
            // before it stay visible.
            Toasty.error(this, "\u6570\u636E\u89E3\u6790\u5F02\u5E38: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    /* ======================== 构建汇总文本 ======================== */
    private String buildSummary(String ip, String beginip, String endip,
                                String country, String region, String city,
                                String isp, String org, String as) {
        StringBuilder sb = new StringBuilder();
        sb.append("IP: ").append(ip).append("\n");
        if (!beginip.isEmpty() && !endip.isEmpty()) {
            sb.append("IP\u6BB5: ").append(beginip).append(" ~ ").append(endip).append("\n");
        }
        sb.append("\u56FD\u5BB6: ").append(country).append("\n");
        if (!region.isEmpty()) sb.append("\u7701\u4EFD: ").append(region).append("\n");
        if (!city.isEmpty()) sb.append("\u57CE\u5E02: ").append(city).append("\n");
        sb.append("\u8FD0\u8425\u5546: ").append(isp);
        if (!org.isEmpty()) sb.append("\n\u7EC4\u7EC7: ").append(org);
        if (!as.isEmpty()) sb.append("\nAS\u53F7: ").append(as);
        return sb.toString();
    }

    /* ======================== 构建日志条目 ======================== */
    private String buildLogEntry(String ip, String country, String region, String city, String isp) {
        // trim removes only the outer spaces. Country "X" with an empty region and city gives "X",
        // but an empty region with city "Z" gives "X  Z", keeping a double space.
        String loc = (country + " " + region + " " + city).trim();
        return ip + " | " + loc + " | " + isp;
    }

    /* ======================== DNS 解析 ======================== */
    private String resolveDNS(String domain) {
        try {
            // Returns only the first address found. Any lookup failure, including an unknown host,
            // yields the fixed failure text instead of throwing.
            java.net.InetAddress address = java.net.InetAddress.getByName(domain);
            return address.getHostAddress();
        } catch (Exception e) {
            return "\u89E3\u6790\u5931\u8D25";
        }
    }

    /* ======================== IP 校验 ======================== */
    private boolean isValidIP(String input) {
        return IPV4_PATTERN.matcher(input).matches() || IPV6_PATTERN.matcher(input).matches();
    }

    /* ======================== 复制到剪贴板 ======================== */
    private void copyToClipboard(String label, String text) {
        // The label is also shown in the toast, so it doubles as the user-facing name of what was
        // copied.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            Toasty.success(this, label + " \u5DF2\u590D\u5236\u5230\u526A\u8D34\u677F", Toast.LENGTH_SHORT, true).show();
        }
    }

    /* ======================== 获取本机 IP ======================== */
    private String getLocalIPAddress() {
        // 方法1: 通过 Socket 连接取本地出口地址
        try {
            // Connecting to a public host on port 80 makes the OS pick the outgoing interface, and
            // that interface's address is the one read back. If the connect fails or times out
            // after 3 s, method 2 is used. The setting jalrator.route.probe replaces the host.
            java.net.Socket socket = new java.net.Socket();
            socket.connect(new java.net.InetSocketAddress(System.getProperty("jalrator.route.probe", "8.8.8.8"), 80), 3000);
            String ip = socket.getLocalAddress().getHostAddress();
            socket.close();
            if (ip != null && !ip.equals("0.0.0.0")) return ip;
        } catch (IOException ignored) {}

        // 方法2: 遍历网络接口
        try {
            // Returns the first non-loopback IPv4 address, in the order the system lists
            // interfaces and their addresses. IPv6-only interfaces are skipped.
            java.util.List<java.net.NetworkInterface> interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
            for (java.net.NetworkInterface intf : interfaces) {
                java.util.List<java.net.InetAddress> addrs = java.util.Collections.list(intf.getInetAddresses());
                for (java.net.InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr instanceof java.net.Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        // Returned when both methods fail. Callers show this text, and the query button can send
        // it as the query.
        return "\u65E0\u6CD5\u83B7\u53D6";
    }

    /* ======================== 日志管理（SharedPreferences，最多20条） ======================== */
    private void addToLog(String entry) {
        String existing = logPrefs.getString(KEY_LOG, "");
        // An empty stored value gives zero lines; splitting it would give one empty line instead.
        String[] lines = existing.isEmpty() ? new String[0] : existing.split("\n");

        // 保留最近 19 条 + 新增 1 条
        StringBuilder sb = new StringBuilder();
        int start = Math.max(0, lines.length - (MAX_LOG_LINES - 1));
        for (int i = start; i < lines.length; i++) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(lines[i]);
        }
        if (sb.length() > 0) sb.append("\n");
        sb.append(entry);

        // apply writes asynchronously, and the on-screen text is updated from the same string so
        // the two stay equal.
        logPrefs.edit().putString(KEY_LOG, sb.toString()).apply();
        tvQueryLog.setText(sb.toString());
        logCard.setVisibility(View.VISIBLE);
    }

    private void loadSavedLog() {
        String saved = logPrefs.getString(KEY_LOG, "");
        // An empty or missing history leaves the log card in its layout-defined visibility.
        if (!saved.isEmpty()) {
            tvQueryLog.setText(saved);
            logCard.setVisibility(View.VISIBLE);
        }
    }

    /* ======================== UI 状态管理 ======================== */
    private void hideAllCards() {
        dnsCard.setVisibility(View.GONE);
        ipCard.setVisibility(View.GONE);
        locationCard.setVisibility(View.GONE);
        networkCard.setVisibility(View.GONE);
        summaryCard.setVisibility(View.GONE);
        layoutProxy.setVisibility(View.GONE);
        layoutAsname.setVisibility(View.GONE);
        layoutReverse.setVisibility(View.GONE);
    }

    /**
     * Used on every completion path (success, HTTP failure, empty body and parse error) to give
     * control back to the user.
     */
    private void resetQueryState() {
        isQuerying = false;
        showProgress(false);
        btnQuery.setEnabled(true);
        btnQuery.setText("\u67E5\u8BE2\u5F52\u5C5E\u5730");
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            // Restarting from 0 avoids a jump from the value left by the previous query's
            // animation.
            progressBar.setProgress(0);
            animateIndeterminate();
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    private void animateIndeterminate() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        // Runs 0 to 90 over 3 seconds and then restarts from 0 without end, so the bar never shows
        // completion. It stops only when showProgress(false) or onDestroy cancels it.
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            progressBar.setProgress((int) animation.getAnimatedValue());
        });
        progressAnimator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running lookup and drops queued ones, so no background task
        // posts to this activity's views after it is gone.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        // Cancelling stops the update listener from writing to progressBar after the activity is
        // destroyed.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
