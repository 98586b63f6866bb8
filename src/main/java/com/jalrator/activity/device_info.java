/*
 * Gathers device identity, CPU, system build, memory and storage, and screen details, then shows
 * them as label/value rows in five containers plus a storage progress bar. onCreate binds the
 * views, wires the refresh and copy buttons, then runs collectAllInfo. That method builds five
 * ordered maps on a worker thread, formats them into one text block, and posts a UI runnable that
 * clears the containers, fills them, and stores the text in allInfoText for the copy button.
 * Memory keys starting with an underscore carry progress-bar data rather than visible rows.
 * Per-core CPU frequencies reach their own TextView through a separate UI post.
 */
package com.jalrator.activity;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen showing read-only device details. Every view change happens on the UI thread, while the
 * data is read from Build, system services, /proc and /sys on a worker thread.
 */
public class device_info extends BaseActivity {

    private MaterialButton btnRefresh, btnCopyAll;
    /**
     * Containers that collectAllInfo empties and refills, one for each section map.
     */
    private LinearLayout layoutBasic, layoutCpu, layoutSystem, layoutMemory, layoutScreen;
    /**
     * Hidden until collectCpuFrequencies finds at least one per-core maximum frequency; only then
     * are they made visible and filled.
     */
    private TextView tvCpuCoresTitle, tvCpuCores;
    private ProgressBar progressStorage;
    /**
     * Title and caption for the storage bar; displayMemorySection shows them together with
     * progressStorage.
     */
    private TextView tvStorageBarTitle, tvStorageBarText;

    /**
     * Holds the formatted text of the last finished collection. It is written only inside the UI
     * runnable and read by the copy button, so it is empty from the start of a refresh until that
     * runnable runs.
     */
    private final StringBuilder allInfoText = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.device_info);

        // Views must be bound before listeners are set and before collectAllInfo, which touches
        // the containers at once.
        initViews();
        setListeners();
        collectAllInfo();
    }

    private void initViews() {
        btnRefresh = findViewById(R.id.btn_refresh);
        btnCopyAll = findViewById(R.id.btn_copy_all);

        layoutBasic = findViewById(R.id.layout_basic);
        layoutCpu = findViewById(R.id.layout_cpu);
        layoutSystem = findViewById(R.id.layout_system);
        layoutMemory = findViewById(R.id.layout_memory);
        layoutScreen = findViewById(R.id.layout_screen);

        tvCpuCoresTitle = findViewById(R.id.tv_cpu_cores_title);
        tvCpuCores = findViewById(R.id.tv_cpu_cores);

        progressStorage = findViewById(R.id.progress_storage);
        tvStorageBarTitle = findViewById(R.id.tv_storage_bar_title);
        tvStorageBarText = findViewById(R.id.tv_storage_bar_text);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        btnRefresh.setOnClickListener(v -> collectAllInfo());

        // Copies the text of the last finished collection. An empty buffer means nothing has
        // finished yet, so it warns instead of putting an empty clip on the clipboard.
        btnCopyAll.setOnClickListener(v -> {
            String text = allInfoText.toString();
            if (text.isEmpty()) {
                Toasty.warning(this, "暂无信息可复制", Toast.LENGTH_SHORT, true).show();
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("device_info", text);
            clipboard.setPrimaryClip(clip);
            Toasty.success(this, "已复制全部设备信息", Toast.LENGTH_SHORT, true).show();
        });
    }

    /**
     * Clears the screen at once, then builds every section off the UI thread, because the code
     * reads files under /proc and /sys and queries system services.
     */
    private void collectAllInfo() {
        // 清除旧数据
        layoutBasic.removeAllViews();
        layoutCpu.removeAllViews();
        layoutSystem.removeAllViews();
        layoutMemory.removeAllViews();
        layoutScreen.removeAllViews();
        allInfoText.setLength(0);

        // Each refresh starts a new thread, so pressing refresh twice can leave two collections
        // running at the same time.
        new Thread(() -> {
            // LinkedHashMap keeps the sections in insertion order, so the copied text lists them
            // in the same order as the screen.
            Map<String, Map<String, String>> sections = new LinkedHashMap<>();
            StringBuilder text = new StringBuilder();

            // The CPU collector runs here on the worker thread and may post its own UI update.
            // That post is queued before the runnable below.
            sections.put("📱 基本信息", collectBasicInfo());
            sections.put("🔲 CPU 信息", collectCpuInfo());
            sections.put("⚙️ 系统信息", collectSystemInfo());
            sections.put("💾 内存与存储", collectMemoryInfo());
            sections.put("🖥️ 屏幕信息", collectScreenInfo());

            // Builds the clipboard text as a bracketed section title followed by "key: value"
            // lines and a blank line. Underscore keys from the memory map are included here, even
            // though they are not shown as rows.
            for (Map.Entry<String, Map<String, String>> entry : sections.entrySet()) {
                text.append("【").append(entry.getKey()).append("】\n");
                for (Map.Entry<String, String> row : entry.getValue().entrySet()) {
                    text.append(row.getKey()).append(": ").append(row.getValue()).append("\n");
                }
                text.append("\n");
            }

            // Clears again before filling, so that when several refreshes finish close together
            // each runnable replaces the rows instead of adding to them. The screen then shows
            // only the last result posted.
            runOnUiThread(() -> {
                layoutBasic.removeAllViews();
                layoutCpu.removeAllViews();
                layoutSystem.removeAllViews();
                layoutMemory.removeAllViews();
                layoutScreen.removeAllViews();
                allInfoText.setLength(0);
                allInfoText.append(text);
                // The lookup keys must match the put calls above exactly, emoji included. A
                // mismatch gives null and the display loop would throw.
                displaySection(layoutBasic, sections.get("📱 基本信息"));
                displayCpuSection(sections.get("🔲 CPU 信息"));
                displaySection(layoutSystem, sections.get("⚙️ 系统信息"));
                displayMemorySection(sections.get("💾 内存与存储"));
                displaySection(layoutScreen, sections.get("🖥️ 屏幕信息"));
            });
        }).start();
    }

    // ============ 数据收集 ============

    private Map<String, String> collectBasicInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("制造商", Build.MANUFACTURER);
        info.put("品牌", Build.BRAND);
        info.put("型号", Build.MODEL);
        info.put("设备代号", Build.DEVICE);
        info.put("产品代号", Build.PRODUCT);
        info.put("主板", Build.BOARD);
        info.put("硬件平台", Build.HARDWARE);
        // Build fields are used as they are; a field the device does not report holds whatever
        // value Build gives for it.
        info.put("Bootloader", Build.BOOTLOADER);

        // Android ID
        try {
            // Any failure is caught and shown as a placeholder, so one missing value does not stop
            // the rest of the section.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            info.put("Android ID", androidId != null ? androidId : "未知");
        } catch (Exception e) {
            info.put("Android ID", "获取失败");
        }

        // 序列号（无权限时会抛出异常，忽略）
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Build.getSerial throws SecurityException without the phone-state permission. The
                // empty catch then leaves the serial row out entirely.
                String serial = Build.getSerial();
                // Devices that hide the serial return the literal "unknown", and that value is
                // also skipped.
                if (serial != null && !serial.equals("unknown")) {
                    info.put("序列号", serial);
                }
            } catch (Exception ignored) {}
        }
        return info;
    }

    private Map<String, String> collectCpuInfo() {
        Map<String, String> info = new LinkedHashMap<>();

        // Build 中的 ABI 信息
        String[] abis = Build.SUPPORTED_ABIS;
        // Joins the ABIs with ", " and skips null or empty entries, e.g. {"arm64-v8a", "",
        // "armeabi-v7a"} becomes "arm64-v8a, armeabi-v7a".
        StringBuilder abiStr = new StringBuilder();
        for (String abi : abis) {
            if (abi != null && !abi.isEmpty()) {
                if (abiStr.length() > 0) abiStr.append(", ");
                abiStr.append(abi);
            }
        }
        info.put("CPU 架构", abiStr.toString());
        info.put("逻辑核心数", String.valueOf(Runtime.getRuntime().availableProcessors()));

        // 读取 /proc/cpuinfo
        Map<String, String> cpuData = parseCpuInfo();
        // The /proc/cpuinfo keys are case-sensitive and depend on the kernel, so each row is added
        // only when its key is present.
        if (cpuData.containsKey("Hardware")) info.put("芯片平台", cpuData.get("Hardware"));
        if (cpuData.containsKey("Processor")) info.put("处理器", cpuData.get("Processor"));
        if (cpuData.containsKey("CPU implementer")) {
            // Built only when "CPU implementer" exists; the other four parts fall back to "?" when
            // the kernel omits them.
            info.put("CPU 架构版本", String.format("Implementer: %s, Architecture: %s, Variant: %s, Part: %s, Revision: %s",
                    cpuData.get("CPU implementer"),
                    cpuData.getOrDefault("CPU architecture", "?"),
                    cpuData.getOrDefault("CPU variant", "?"),
                    cpuData.getOrDefault("CPU part", "?"),
                    cpuData.getOrDefault("CPU revision", "?")));
        }
        // parseCpuInfo keeps the last value for repeated keys, so per-processor fields such as
        // this one show the last processor's block.
        if (cpuData.containsKey("BogoMIPS")) info.put("BogoMIPS", cpuData.get("BogoMIPS"));

        // 特性标志
        if (cpuData.containsKey("Features")) {
            String features = cpuData.get("Features");
            // 截断过长的特性字符串
            if (features != null && features.length() > 80) {
                // Keeps the first 80 characters and adds "...", so a long feature list stays one
                // readable row.
                features = features.substring(0, 80) + "...";
            }
            info.put("CPU 特性", features);
        }

        // CPU 频率（从 sysfs 读取）
        collectCpuFrequencies(info);

        // 温度
        collectCpuTemperature(info);

        return info;
    }

    /**
     * 从 sysfs 读取各核心最大/最小/当前频率
     */
    private void collectCpuFrequencies(Map<String, String> info) {
        // Collects one line per core. hasFreq records whether any core reported a maximum
        // frequency, which decides between the per-core view and the single fallback row.
        StringBuilder freqBuilder = new StringBuilder();
        boolean hasFreq = false;

        File cpuDir = new File("/sys/devices/system/cpu");
        // Keeps only directories named cpu plus digits, which leaves out siblings such as cpufreq
        // or cpuidle. listFiles returns null when the directory cannot be read.
        File[] cpuFiles = cpuDir.listFiles(f -> f.isDirectory() && f.getName().matches("cpu\\d+"));

        if (cpuFiles != null) {
            List<File> sorted = new ArrayList<>();
            for (File f : cpuFiles) sorted.add(f);
            // Sorts by the numeric suffix so the order is cpu0, cpu2, cpu10; a name sort would
            // give cpu0, cpu10, cpu2.
            sorted.sort((a, b) -> {
                int ia = Integer.parseInt(a.getName().replace("cpu", ""));
                int ib = Integer.parseInt(b.getName().replace("cpu", ""));
                return Integer.compare(ia, ib);
            });

            for (File f : sorted) {
                String cpuName = f.getName();
                // Each read returns null when the file is absent or unreadable, e.g. for an
                // offline core.
                String maxFreq = readFileLine(f.getAbsolutePath() + "/cpufreq/cpuinfo_max_freq");
                String minFreq = readFileLine(f.getAbsolutePath() + "/cpufreq/cpuinfo_min_freq");
                String curFreq = readFileLine(f.getAbsolutePath() + "/cpufreq/scaling_cur_freq");

                // A core is listed only when its maximum frequency is readable; minimum and
                // current are added to its line when available.
                if (maxFreq != null && !maxFreq.isEmpty()) {
                    hasFreq = true;
                    if (freqBuilder.length() > 0) freqBuilder.append("\n");
                    freqBuilder.append(cpuName).append(": ");
                    freqBuilder.append("最大 ").append(formatFreq(maxFreq));
                    if (minFreq != null && !minFreq.isEmpty()) {
                        freqBuilder.append(" / ").append("最小 ").append(formatFreq(minFreq));
                    }
                    if (curFreq != null && !curFreq.isEmpty()) {
                        freqBuilder.append(" / ").append("当前 ").append(formatFreq(curFreq));
                    }
                }
            }
        }

        // The per-core text goes only to tvCpuCores and is not added to info, so it is not part of
        // the copied text.
        if (hasFreq) {
            // 在后台线程中调用，视图须在 UI 线程更新
            String freqText = freqBuilder.toString();
            // This is called on the worker thread, so the view change is posted. It is queued
            // before collectAllInfo's own runnable, which does not touch these two views.
            runOnUiThread(() -> {
                tvCpuCoresTitle.setVisibility(View.VISIBLE);
                tvCpuCores.setVisibility(View.VISIBLE);
                tvCpuCores.setText(freqText);
            });
        } else {
            // 尝试更简单的路径
            String freq = readFileLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            // Fallback when no core reported a frequency: one maximum value from cpu0 is added as
            // an ordinary row.
            if (freq != null && !freq.isEmpty()) {
                info.put("CPU 最高频率", formatFreq(freq));
            }
        }
    }

    /**
     * 读取 CPU 温度（多路径兼容）
     */
    private void collectCpuTemperature(Map<String, String> info) {
        // Tried in order; the first path whose first line parses as a whole number wins.
        String[] thermalPaths = {
                "/sys/class/thermal/thermal_zone0/temp",
                "/sys/devices/virtual/thermal/thermal_zone0/temp",
                "/sys/class/hwmon/hwmon0/temp1_input",
        };

        for (String path : thermalPaths) {
            String val = readFileLine(path);
            if (val != null && !val.isEmpty()) {
                try {
                    // A value that is not numeric falls through to the next path. If none works,
                    // no temperature row is added.
                    long temp = Long.parseLong(val.trim());
                    // 按毫摄氏度换算
                    float celsius = temp / 1000f;
                    // The value is read as millidegrees, e.g. "45000" gives 45.0 and the row
                    // "45.0℃".
                    info.put("CPU 温度", String.format(Locale.US, "%.1f℃", celsius));
                    return;
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Turns each "key : value" line of /proc/cpuinfo into a trimmed map entry. A read error yields
     * whatever was parsed so far, possibly an empty map.
     */
    private Map<String, String> parseCpuInfo() {
        Map<String, String> result = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(":")) {
                    // The limit of 2 splits only at the first colon, so values that contain colons
                    // stay whole.
                    String[] parts = line.split(":", 2);
                    if (parts.length == 2) {
                        // Later lines overwrite earlier ones with the same key, so multi-processor
                        // listings keep the last block's values.
                        result.put(parts[0].trim(), parts[1].trim());
                    }
                }
            }
        } catch (IOException ignored) {}
        return result;
    }

    /**
     * Build fields are put in as they are. Only the security patch has an explicit null fallback.
     */
    private Map<String, String> collectSystemInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("Android 版本", Build.VERSION.RELEASE);
        info.put("SDK 级别", String.valueOf(Build.VERSION.SDK_INT));
        info.put("安全补丁", Build.VERSION.SECURITY_PATCH != null ? Build.VERSION.SECURITY_PATCH : "未知");
        info.put("构建版本", Build.DISPLAY);
        info.put("构建类型", Build.TYPE);
        info.put("构建标签", Build.TAGS);
        info.put("构建指纹", Build.FINGERPRINT);
        // Build.TIME is shown as raw epoch milliseconds, without date formatting.
        info.put("构建时间", String.valueOf(Build.TIME));
        info.put("构建用户", Build.USER);
        info.put("构建主机", Build.HOST);

        // 内核版本（读取 /proc/version）
        String kernel = readFileLine("/proc/version");
        // Only the first line of /proc/version is read, and the row is left out when it is
        // unreadable.
        if (kernel != null && !kernel.isEmpty()) {
            info.put("内核版本", kernel);
        }

        // Language and country names come from the default locale, localised into that same
        // locale.
        info.put("系统语言", Locale.getDefault().getDisplayLanguage());
        info.put("系统国家", Locale.getDefault().getDisplayCountry());

        return info;
    }

    private Map<String, String> collectMemoryInfo() {
        Map<String, String> info = new LinkedHashMap<>();

        // 运行时内存 (ActivityManager)
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills memInfo in place; used RAM is derived as total minus available.
        am.getMemoryInfo(memInfo);
        long totalMem = memInfo.totalMem;
        long availMem = memInfo.availMem;
        long usedMem = totalMem - availMem;
        boolean lowMem = memInfo.lowMemory;
        info.put("总 RAM", formatSize(totalMem));
        info.put("可用 RAM", formatSize(availMem));
        info.put("已用 RAM", formatSize(usedMem));
        info.put("内存不足", lowMem ? "是" : "否");

        // 从 /proc/meminfo 获取更详细信息
        String memTotal = readProcMeminfo("MemTotal");
        // The meminfo value is kept as its raw text, unit included, e.g. "7812345 kB".
        if (memTotal != null) info.put("MemTotal", memTotal);

        // 存储信息
        File dataDir = Environment.getDataDirectory();
        // StatFs on the data directory gives block counts; multiplying by the block size turns
        // them into bytes.
        StatFs stat = new StatFs(dataDir.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availBlocks = stat.getAvailableBlocksLong();
        stat.getFreeBlocksLong();

        long totalStorage = totalBlocks * blockSize;
        long availStorage = availBlocks * blockSize;
        // Used storage counts blocks not available to apps as used, so it can be larger than the
        // space files actually take up.
        long usedStorage = totalStorage - availStorage;

        info.put("总存储", formatSize(totalStorage));
        info.put("可用存储", formatSize(availStorage));
        info.put("已用存储", formatSize(usedStorage));
        info.put("块大小", formatSize(blockSize) + "/block");

        // 外部存储
        String state = Environment.getExternalStorageState();
        // External storage is measured only when it is mounted; any StatFs failure leaves its two
        // rows out.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File extDir = Environment.getExternalStorageDirectory();
            try {
                StatFs extStat = new StatFs(extDir.getAbsolutePath());
                long extTotal = extStat.getBlockCountLong() * extStat.getBlockSizeLong();
                long extAvail = extStat.getAvailableBlocksLong() * extStat.getBlockSizeLong();
                info.put("外部存储(总)", formatSize(extTotal));
                info.put("外部存储(可用)", formatSize(extAvail));
            } catch (Exception ignored) {}
        }

        // 存储用于显示进度条
        info.put("_STORAGE_PERCENT", String.valueOf((int) (usedStorage * 100 / Math.max(totalStorage, 1))));
        // Underscore keys carry the storage bar data. The percent above uses Math.max(total, 1) to
        // avoid dividing by zero, e.g. 30 GB used of 120 GB gives 3000 / 120 = 25.
        info.put("_USED_STORAGE", formatSize(usedStorage));
        info.put("_TOTAL_STORAGE", formatSize(totalStorage));

        return info;
    }

    private Map<String, String> collectScreenInfo() {
        Map<String, String> info = new LinkedHashMap<>();

        // Uses the window manager's default display, and its real metrics include areas covered by
        // system bars.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // 物理分辨率
        DisplayMetrics realMetrics = new DisplayMetrics();
        // getRealMetrics fills realMetrics with the full panel size, so the resolution is the
        // physical pixel count rather than the app's usable area.
        display.getRealMetrics(realMetrics);
        int realWidth = realMetrics.widthPixels;
        int realHeight = realMetrics.heightPixels;

        float density = realMetrics.density;
        int densityDpi = realMetrics.densityDpi;
        float xdpi = realMetrics.xdpi;
        float ydpi = realMetrics.ydpi;
        float scaledDensity = realMetrics.scaledDensity;

        info.put("分辨率", realWidth + " × " + realHeight + " px");
        info.put("屏幕密度", String.format(Locale.US, "%.2f (%.1f×%.1f)", density, xdpi, ydpi));
        info.put("DPI 等级", densityDpi + " dpi (" + getDpiLabel(densityDpi) + ")");
        info.put("字体缩放", String.format(Locale.US, "%.2f", scaledDensity));

        // 物理尺寸（估算）
        if (xdpi > 0 && ydpi > 0) {
            // Inches per axis are pixels divided by dpi. For 1080 × 2400 at 400 dpi that is 2.7
            // and 6.0, and the diagonal sqrt(7.29 + 36) ≈ 6.6 inches. The guard above avoids
            // dividing by zero dpi.
            double xInches = realWidth / xdpi;
            double yInches = realHeight / ydpi;
            double diagInches = Math.sqrt(xInches * xInches + yInches * yInches);
            info.put("屏幕尺寸(约)", String.format(Locale.US, "%.1f 英寸", diagInches));
        }

        // 刷新率
        float refreshRate = display.getMode().getRefreshRate();
        // The refresh rate comes from the display's current mode, formatted with one decimal
        // place.
        info.put("刷新率", String.format(Locale.US, "%.1f Hz", refreshRate));

        return info;
    }

    // ============ UI 渲染 ============

    private void displaySection(LinearLayout container, Map<String, String> data) {
        // Adds a row for each entry in map order and skips keys that begin with an underscore.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // 跳过内部字段
            if (entry.getKey().startsWith("_")) continue;
            addInfoRow(container, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Adds every entry without filtering; the CPU map uses no underscore keys.
     */
    private void displayCpuSection(Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            addInfoRow(layoutCpu, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Filters the three progress-bar keys by exact name, adds the remaining rows, and then drives
     * the storage bar from those keys.
     */
    private void displayMemorySection(Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            // 进度条字段不作为普通行显示
            if (key.equals("_STORAGE_PERCENT") || key.equals("_USED_STORAGE") || key.equals("_TOTAL_STORAGE")) {
                continue;
            }
            addInfoRow(layoutMemory, key, entry.getValue());
        }

        // 更新存储进度条
        String percentStr = data.get("_STORAGE_PERCENT");
        // The bar and its texts stay hidden when the percent key is absent.
        if (percentStr != null) {
            // The percent string was produced from an int by collectMemoryInfo, so it parses back
            // without error.
            int percent = Integer.parseInt(percentStr);
            tvStorageBarTitle.setVisibility(View.VISIBLE);
            progressStorage.setVisibility(View.VISIBLE);
            tvStorageBarText.setVisibility(View.VISIBLE);
            progressStorage.setProgress(percent);
            // The caption reuses the formatted sizes and the percent, e.g. "已用 30.00 GB / 共 120.00
            // GB (25%)".
            tvStorageBarText.setText(String.format("已用 %s / 共 %s (%d%%)",
                    data.get("_USED_STORAGE"), data.get("_TOTAL_STORAGE"), percent));
        }
    }

    /**
     * Adds one row of a fixed-width label and a selectable value to the container, followed by a
     * thin divider.
     */
    private void addInfoRow(LinearLayout container, String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Padding is given in dp and converted with dpToPx, so the spacing looks the same at any
        // density.
        row.setPadding(0, dpToPx(4), 0, dpToPx(4));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextSize(12);
        tvLabel.setTextColor(getResources().getColor(android.R.color.secondary_text_dark, getTheme()));
        // The label has a fixed 78 dp width, so values line up in one column.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(dpToPx(78), ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLabel.setLayoutParams(labelParams);

        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tvValue.setTextSize(12);
        tvValue.setTextColor(getResources().getColor(android.R.color.primary_text_dark, getTheme()));
        tvValue.setTextIsSelectable(true);
        // A width of 0 with weight 1 makes the value take all the space left after the label and
        // wrap inside it.
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tvValue.setLayoutParams(valueParams);

        row.addView(tvLabel);
        row.addView(tvValue);
        container.addView(row);

        // 分隔线
        View divider = new View(this);
        // The color is ARGB: black at alpha 0x1A, a faint line; its height is a single pixel.
        divider.setBackgroundColor(0x1A000000);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divParams.topMargin = dpToPx(2);
        divParams.bottomMargin = dpToPx(2);
        divider.setLayoutParams(divParams);
        container.addView(divider);
    }

    // ============ 工具方法 ============

    private String readFileLine(String path) {
        // Returns only the first line, which suits single-value kernel files. It returns null when
        // the file is missing or unreadable, and try-with-resources closes the reader either way.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scans /proc/meminfo for the first line starting with the given key and returns the text
     * after the colon, or null if the key is not found or the read fails.
     */
    private String readProcMeminfo(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Matching on key plus ":" keeps a key from matching a longer key that merely
                // starts with it.
                if (line.startsWith(key + ":")) {
                    return line.substring(key.length() + 1).trim();
                }
            }
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Input is kilohertz as sysfs reports it. Text that is not numeric is returned unchanged.
     */
    private String formatFreq(String freqKhz) {
        try {
            long khz = Long.parseLong(freqKhz.trim());
            // 1,000,000 kHz or more is shown in GHz, e.g. "2841600" gives "2.84 GHz".
            if (khz >= 1_000_000) {
                float ghz = khz / 1_000_000f;
                return String.format(Locale.US, "%.2f GHz", ghz);
            } else {
                // Whole MHz with the remainder cut off, e.g. "300000" gives "300 MHz" and "999999"
                // gives "999 MHz".
                return String.format(Locale.US, "%d MHz", khz / 1000);
            }
        } catch (NumberFormatException e) {
            return freqKhz;
        }
    }

    /**
     * Uses binary units with two decimals, e.g. 5368709120 gives "5.00 GB" and 4096 gives "4.00
     * KB". Values under 1024, including negative ones, are shown as plain bytes.
     */
    private String formatSize(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f GB", bytes / (1024f * 1024 * 1024));
        } else if (bytes >= 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", bytes / (1024f * 1024));
        } else if (bytes >= 1024) {
            return String.format(Locale.US, "%.2f KB", bytes / (1024f));
        }
        // Reached for values below 1 KB, e.g. 512 gives "512 B".
        return bytes + " B";
    }

    private String getDpiLabel(int dpi) {
        // Upper bounds are inclusive and checked in rising order, e.g. 440 dpi gives "xxhdpi" and
        // 160 gives "mdpi".
        if (dpi <= 120) return "ldpi";
        else if (dpi <= 160) return "mdpi";
        else if (dpi <= 240) return "hdpi";
        else if (dpi <= 320) return "xhdpi";
        else if (dpi <= 480) return "xxhdpi";
        else if (dpi <= 640) return "xxxhdpi";
        // Anything above 640 dpi gets this label.
        return "超高清";
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 78 dp at density 2.75
        // gives 214.5 + 0.5 = 215 px.
        return (int) (dp * density + 0.5f);
    }
}
