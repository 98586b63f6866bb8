/*
 * Hosts the launcher screen of the app: a tabbed catalog of app entries, a horizontal favourites
 * strip, a weather card, a web search dialog, an in-app search, a settings menu and a remotely
 * configured unlock gate. onCreate binds the views, builds the tabs and favourites, then checks
 * the network and starts the weather fetch, the remote config fetch and the storage permission
 * prompt. All network calls go through one shared OkHttpClient; their callbacks post results to a
 * main-looper Handler before touching views. The remote config fills cached fields that the
 * update, share and group menu items read later, starts the ad SDK, and may force an update or
 * show the unlock dialog. The unlock dialog and the reward-ad listener share a set of ad-flow
 * fields, and both ad and task unlocks are stored as small files under the app's external files
 * directory.
 */
package com.jalrator.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hzhj.openads.HJAdsSdk;
import com.hzhj.openads.HJAdsSdkReward;
import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;
import com.jalrator.R;
import com.jalrator.adapter.app_view_adapter;
import com.jalrator.adapter.appadapter;
import com.jalrator.adapter.likeapp_adapter;
import com.jalrator.list.app_view_list;
import com.jalrator.list.list_app;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Implements app_view_list.FavActionListener so the catalog pages created in initApp can report
 * long presses back here through onAppLongPressed, which opens the favourite or unfavourite
 * dialog.
 */
public class main extends BaseActivity implements app_view_list.FavActionListener {

    /**
     * Local version number compared with the remote "ver" value; only a strictly greater remote
     * value counts as an update, so remote 1.04 triggers the forced update dialog while 1.03 or 0
     * (config missing) does not.
     */
    private static double ApplocaVer = 1.03;
    /**
     * Share text for the download link, copied from the config key "fxtxt"; it stays null until
     * processAppConfig runs, which shareDownloadLink checks before sharing.
     */
    public static String fxtxt;
    /**
     * Theme primary colour resolved once in onCreate from the current Material theme attribute and
     * kept static so it can be read without a context.
     */
    public static int colorPrimary;
    /**
     * Taken from the "http.agent" system property in onCreate; static so it can be read without a
     * reference to this activity.
     */
    public static String User_Agent;
    /**
     * Filled from the config key "jx" in processAppConfig; empty when the key is absent.
     */
    public static String JXAPI;

    private TabLayout apptab;
    private ViewPager2 appview;
    /**
     * Adapter for the favourites strip; it is created around likedApps in initLikeAppList, and
     * refreshLikeAppList notifies it after each change to that list.
     */
    private likeapp_adapter likeAppAdapter;
    private RecyclerView likeAppList;
    private SwitchMaterial switchDrag;
    /**
     * Passed to likeAppAdapter once at creation and afterwards only changed in place (clear, add,
     * remove), each change followed by refreshLikeAppList so the strip and the empty label match
     * it.
     */
    private List<list_app> likedApps;
    private ImageView appSetButton;
    private View searchAppButton;
    /**
     * Snapshot of category 0 apps built on the first in-app search, with icons resolved once;
     * later searches reuse it instead of querying app_view_list again.
     */
    private List<list_app> allAppsCache;

    // 长按拖拽
    private boolean isDragMode = false;
    /**
     * Non-null only while drag mode is switched on; setupDragMode creates and attaches it on
     * enable and detaches and clears it on disable.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Keeps checkAndRequestStoragePermission from stacking the permission dialog; it is cleared
     * again once a request finishes so a later check can prompt again.
     */
    private boolean hasShownPermissionDialog = false;
    /**
     * Set just before leaving for the settings screen or the system prompt; onResume and
     * onRequestPermissionsResult clear it and react to the outcome.
     */
    private boolean permissionRequestInProgress = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out the storage request.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1001;

    /**
     * Tab icons, indexed the same way as ApptabString; TabLayoutMediator reads both with the same
     * position, so the two must keep the same length and order.
     */
    private int[] tabicon;
    private List<String> ApptabString;
    /**
     * One app_view_list page per tab title, filled in initApp and handed to the ViewPager2
     * adapter.
     */
    private List<app_view_list> appViewLists;

    private HJAdsSdk ads;
    /**
     * Reward video instance built lazily on the first loadAd call and reused for later loads.
     */
    private HJAdsSdkReward rewardVideoAd;

    /**
     * Ad app id from the config key "APPID", passed to ads.startWithAppId; null until the config
     * arrives.
     */
    private String APPID;
    /**
     * Value from the config key "JLID", passed as the first argument of the reward ad request when
     * rewardVideoAd is first built.
     */
    private String JLID;
    private OkHttpClient client;
    /**
     * Main-looper handler used to move OkHttp callback results, ad callback work and delayed tasks
     * onto the UI thread.
     */
    private Handler handler;

    // 广告流程
    private int adWatchedCount = 0;
    /**
     * Number of rewarded views needed to unlock for the day, copied from the config value "adcs"
     * when the unlock dialog opens.
     */
    private int adRequiredCount = 0;
    /**
     * True from a watch-button tap until the close handling finishes; the reward, close and error
     * callbacks ignore events while it is false.
     */
    private boolean isAdFlowActive = false;
    /**
     * Set by the reward callback and consumed by handleAdClosed, so a view counts only when a
     * reward arrived before the ad closed.
     */
    private boolean adJustRewarded = false;
    /**
     * Views of the open unlock dialog, kept so ad callbacks can update them; all four are set to
     * null when the dialog is dismissed, which is why every use checks for null.
     */
    private AlertDialog adFlowDialog;
    private MaterialButton adFlowBtn;
    private TextView adFlowProgressTv;
    private ProgressBar adFlowLoading;
    /**
     * Sent as the Authorization header on both the weather request and the aggregate search
     * request.
     */
    private static final String API_KEY = "YOUR_UAPI_KEY";
    /**
     * JSON config endpoint read by checkAppConfig; its fields drive updates, sharing, the ad SDK
     * and the unlock gate.
     */
    private static final String APP_CONFIG_URL = "https://app.example/tool/app.json";
    /**
     * Cached config values read later by the settings menu items; they hold their empty or zero
     * defaults until the config response is processed.
     */
    private String remoteQqun = "";
    private double remoteVerCache = 0;
    private String remoteUpdateText = "";
    private String remoteDownLink = "";

    // ==================== 天气卡片 ====================
    private static final String PREFS_WEATHER = "weather_config";
    /**
     * Weather endpoint queried with a "city" parameter plus optional true-valued flags chosen in
     * the weather config dialog.
     */
    private static final String WEATHER_API = "https://uapis.cn/api/v1/misc/weather";
    private TextView tvWeatherCity, tvWeatherTemp, tvWeatherDesc, tvWeatherIcon;
    private TextView tvWeatherWind, tvWeatherHumi, tvWeatherAqi, tvWeatherAlert, tvWeatherRange;
    private TextView tvWeatherUv, tvWeatherFeels, tvWeatherVis;
    private TextView tvWeatherForecast, tvWeatherIndices, tvWeatherPrecip;
    /**
     * Optional rows on the weather card; each one is shown only when at least one of its child
     * values is present.
     */
    private LinearLayout weatherExtras, weatherExtras2, weatherContent;

    private MaterialCardView cardWeather;
    private View cardSearch;
    private AppBarLayout appBar;
    private View collapsingContent;
    private View loadingProgress;
    /**
     * When true, processAppConfig skips the unlock gate whatever the remote switch says.
     */
    private boolean APP_AD_TASK_CLOSE = false;

    // ==================== 智能搜索 ====================
    private static final String SEARCH_API = "https://uapis.cn/api/v1/search/aggregate";
    private TextView tvEmptyFav;
    private View btnMenu, btnSearch, btnDownload;
    /**
     * Preferences file "theme_config"; the colour picker writes "theme_index" here before
     * recreating the activity.
     */
    private SharedPreferences themePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before setContentView so the layout is inflated with the window
        // already drawing behind the system bars.
        EdgeToEdge.enable(this);
        setContentView(R.layout.main);

        ads = HJAdsSdk.sharedAds();
        // Reads colorPrimary from the theme already applied to this activity, so a colour picked
        // in the theme dialog shows up here after recreate.
        colorPrimary = com.google.android.material.color.MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary, null);
        log(String.valueOf(colorPrimary));

        User_Agent = System.getProperty("http.agent");
        themePrefs = getSharedPreferences("theme_config", MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
        // One client for all requests, with 30 second connect and read timeouts and retry on
        // connection failure; onDestroy cancels its calls.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Six icons paired by index with the six tab titles added below.
        tabicon = new int[]{
                R.mipmap.all, R.mipmap.comic, R.mipmap.yingshi,
                R.mipmap.xiaoshuo, R.mipmap.cosplay, R.mipmap.tool
        };
        ApptabString = new ArrayList<>();
        appViewLists = new ArrayList<>();
        ApptabString.add("全部");
        ApptabString.add("漫画");
        ApptabString.add("影视");
        ApptabString.add("小说");
        ApptabString.add("写真");
        ApptabString.add("实用");

        // Order matters: setViewID must fill the view fields first, initLikeAppList must create
        // likedApps and its adapter before loadLikedApps fills them, and initApp needs apptab and
        // appview.
        setViewID();
        initTopBar();
        initLikeAppList();
        initApp(this, this);
        loadLikedApps();

        // Fades the collapsing header as the app bar scrolls away; with a scroll range of 300 and
        // an offset of -150, p is 0.5 and the alpha becomes 0.5.
        appBar.addOnOffsetChangedListener((a, offset) -> {
            int total = a.getTotalScrollRange();
            // A zero scroll range would make the division below meaningless, so the listener does
            // nothing until the bar can actually scroll.
            if (total == 0) return;
            float p = Math.abs(offset) / (float) total;
            collapsingContent.setAlpha(1 - p);
            // Elevation appears only once the bar is more than 95% collapsed, so a fully expanded
            // header stays flat.
            a.setElevation(p > 0.95f ? 6f : 0f);
        });

        // Runs last so every view and adapter exists before network results start arriving.
        checkNetworkAndInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached on returning from the all-files settings screen; the flag is cleared first so
        // later resumes do not repeat this check.
        if (permissionRequestInProgress) {
            permissionRequestInProgress = false;
            if (checkStoragePermission()) {
                hasShownPermissionDialog = false;
                Toasty.success(this, "权限获取成功", Toasty.LENGTH_SHORT, true).show();
            } else {
                // Permission still missing after the user came back, so the dialog is shown again
                // to send them back to settings.
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
    // =====================================================================
    // 网络检测
    // =====================================================================

    private boolean isNetworkAvailable() {
        // Counts the device as online only when the active network uses Wi-Fi, cellular or
        // Ethernet; no active network, no capabilities or another transport returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Entry point for all network-dependent startup; the retry button of the offline dialog calls
     * it again, so it can run several times until a network is found.
     */
    private void checkNetworkAndInit() {
        if (isNetworkAvailable()) {
            doNetworkInit();
        } else {
            showNoNetworkDialog();
        }
    }

    private void showNoNetworkDialog() {
        // Not cancelable, so the user must either retry or close the activity with the negative
        // button.
        new MaterialAlertDialogBuilder(this)
                .setTitle("网络连接异常")
                .setMessage("请检查设备网络连接后重试")
                .setCancelable(false)
                .setPositiveButton("重试", (d, w) -> checkNetworkAndInit())
                .setNegativeButton("取消", (d, w) -> finish())
                .show();
    }

    /**
     * Starts the weather fetch, the config fetch, catalog preloading and the permission prompt in
     * that order.
     */
    private void doNetworkInit() {
        loadWeatherData();
        checkAppConfig();
        app_view_list.preloadApps();
        checkAndRequestStoragePermission();
        // Hides the loading indicator after five seconds as a fallback; the weather paths also
        // hide it as soon as they finish, and a second hide has no further effect.
        handler.postDelayed(this::hideLoading, 5000);
    }

    // =====================================================================
    // 存储权限
    // =====================================================================

    public boolean checkStoragePermission() {
        // On Android 11 and later the all-files access grant is checked; on older versions both
        // read and write runtime permissions must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestStoragePermission() {
        // Flag set before launching so onResume knows the user is returning from this request.
        permissionRequestInProgress = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Opens the all-files access page for this package directly.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } else {
            // Older versions use the runtime prompt; its answer arrives in
            // onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_STORAGE_PERMISSION);
        }
    }

    public void checkAndRequestStoragePermission() {
        // Shows the dialog at most once until hasShownPermissionDialog is reset by a finished
        // request, so repeated checks from startup and the download button do not stack dialogs.
        if (!checkStoragePermission()) {
            if (!hasShownPermissionDialog) {
                hasShownPermissionDialog = true;
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        // Not cancelable and with a single button, so the only way out is to go to the permission
        // settings.
        new MaterialAlertDialogBuilder(this)
                .setTitle("需要存储权限")
                .setMessage("请给予App管理文件权限，以便部分功能保存文件到手机。")
                .setPositiveButton("去设置", (d, w) -> requestStoragePermission())
                .setCancelable(false)
                .show();
    }

    // =====================================================================
    // 激励广告模块
    // =====================================================================

    private void loadAd() {
        // The listener is built once, with JLID as it is on the first call; later calls only
        // reload the same ad object.
        if (rewardVideoAd == null) {
            rewardVideoAd = new HJAdsSdkReward(this, new HJRewardAdRequest(this.JLID, "",null), new HJOnAdsSdkRewardListener() {
                @Override
                public void onVideoAdPlayStart() {
                    Log.d("AdManager", "广告开始播放");
                    // Posted to the main looper because it changes views; the button is disabled
                    // so it cannot be tapped while an ad is playing.
                    handler.post(() -> {
                        if (adFlowLoading != null) adFlowLoading.setVisibility(View.GONE);
                        if (adFlowBtn != null) {
                            adFlowBtn.setEnabled(false);
                            adFlowBtn.setText("播放中...");
                        }
                    });
                }
                @Override
                public void onVideoAdPlayEnd() {
                    Log.d("AdManager", "广告播放结束");
                }
                @Override
                public void onVideoAdClicked() {
                    Log.d("AdManager", "广告被点击");
                }
                @Override
                public void onVideoRewarded(String adid, HJRewardVerify rewardVerify) {
                    boolean isReward = rewardVerify.isReward();
                    // A reward only counts while the unlock flow is active; the flag is read by
                    // handleAdClosed when the ad closes.
                    if (isReward) {
                        if (!isAdFlowActive) return;
                        adJustRewarded = true;
                        Log.d("AdManager", "广告奖励已发放");
                    }
                }
                @Override
                public void onVideoAdClosed() {
                    Log.d("AdManager", "广告关闭");
                    if (!isAdFlowActive) return;
                    // Close handling runs on the main thread because it updates the dialog and may
                    // dismiss it.
                    handler.post(main.this::handleAdClosed);
                }
                @Override
                public void onVideoAdLoadSuccess(String adid) {
                    Log.d("AdManager", "广告加载成功：" + adid);
                    // Loading and showing are chained: as soon as an ad is loaded it is shown.
                    showAd();
                }
                @Override
                public void onVideoAdLoadError(HJAdError hjAdError, String adid) {
                    Log.e("AdManager", "广告加载失败：" + hjAdError);
                    // On a load failure the button is re-enabled with the current progress, for
                    // example "观看广告（已完成1/3）" after one of three rewarded views, and any pending
                    // reward is cleared.
                    handler.post(() -> {
                        if (!isAdFlowActive) return;
                        adJustRewarded = false;
                        if (adFlowLoading != null) adFlowLoading.setVisibility(View.GONE);
                        if (adFlowBtn != null) {
                            adFlowBtn.setEnabled(true);
                            adFlowBtn.setText("观看广告" + (adWatchedCount > 0 ? "（已完成" + adWatchedCount + "/" + adRequiredCount + "）" : ""));
                        }
                        Toasty.error(main.this, "广告加载失败，请重试", Toasty.LENGTH_SHORT, true).show();
                    });
                }
                @Override
                public void onVideoAdPlayError(HJAdError hjAdError, String adid) {
                    Log.e("AdManager", "广告播放失败：" + hjAdError);
                    // Same recovery as a load failure, since a failed playback earns no reward.
                    handler.post(() -> {
                        if (!isAdFlowActive) return;
                        adJustRewarded = false;
                        if (adFlowLoading != null) adFlowLoading.setVisibility(View.GONE);
                        if (adFlowBtn != null) {
                            adFlowBtn.setEnabled(true);
                            adFlowBtn.setText("观看广告" + (adWatchedCount > 0 ? "（已完成" + adWatchedCount + "/" + adRequiredCount + "）" : ""));
                        }
                        Toasty.error(main.this, "广告播放失败，请重试", Toasty.LENGTH_SHORT, true).show();
                    });
                }
            });
        }
        rewardVideoAd.loadAd();
    }

    private void handleAdClosed() {
        // Ignores closes that arrive outside an active flow, such as ones after the dialog was
        // dismissed.
        if (!isAdFlowActive) return;
        // A view counts only if a reward was received before the close; either way the flag is
        // cleared so the next ad starts clean.
        if (adJustRewarded) {
            adWatchedCount++;
            adJustRewarded = false;
            Log.d("AdManager", "有效观看 +1，当前进度：" + adWatchedCount + "/" + adRequiredCount);
        } else {
            adJustRewarded = false;
        }
        // With adRequiredCount 3 and two earlier rewarded views, the third reward makes the count
        // 3, writes today's unlock file and dismisses the dialog.
        if (adWatchedCount >= adRequiredCount) {
            markTodayAdUnlocked();
            isAdFlowActive = false;
            if (adFlowDialog != null) adFlowDialog.dismiss();
            Toasty.success(this, "已完成全部广告，今日已解锁！", Toasty.LENGTH_SHORT, true).show();
        } else {
            // Not finished yet: the flow is marked inactive so the watch button's click guard
            // allows another tap, and the remaining count is shown.
            isAdFlowActive = false;
            updateAdProgress(adRequiredCount - adWatchedCount);
            if (adFlowBtn != null) adFlowBtn.setEnabled(true);
        }
    }

    /**
     * Shows progress in two forms: "done N, M left" when at least one view counted, otherwise a
     * message that this attempt did not count; the button label gains an "N/total" suffix once N
     * is above zero.
     */
    private void updateAdProgress(int remaining) {
        if (adFlowProgressTv != null) {
            if (adWatchedCount > 0) {
                adFlowProgressTv.setText("已完成 " + adWatchedCount + " 次，还需观看 " + remaining + " 次");
            } else {
                adFlowProgressTv.setText("本次未完成有效观看，还需观看 " + remaining + " 次");
            }
            adFlowProgressTv.setVisibility(View.VISIBLE);
        }
        if (adFlowBtn != null) {
            adFlowBtn.setText(adWatchedCount > 0
                    ? "观看广告（已完成" + adWatchedCount + "/" + adRequiredCount + "）"
                    : "观看广告");
        }
    }

    private void showAd() {
        // Shows only when the ad reports itself ready; otherwise the call does nothing and the
        // dialog stays in its loading state.
        if (rewardVideoAd != null && rewardVideoAd.isReady()) {
            Map<String, Object> extra = new HashMap<>();
            rewardVideoAd.show(extra);
        }
    }

    // =====================================================================
    // UI 初始化
    // =====================================================================

    private void setViewID() {
        // Binds every view field used by the other methods; it must run before initTopBar,
        // initLikeAppList, initApp and any weather update.
        apptab = findViewById(R.id.apptab);
        appview = findViewById(R.id.appview);
        appBar = findViewById(R.id.app_bar);
        collapsingContent = findViewById(R.id.collapsing_content);

        cardWeather = findViewById(R.id.card_weather);
        cardSearch = findViewById(R.id.card_search);

        tvWeatherCity = findViewById(R.id.tv_weather_city);
        tvWeatherTemp = findViewById(R.id.tv_weather_temp);
        tvWeatherDesc = findViewById(R.id.tv_weather_desc);
        tvWeatherIcon = findViewById(R.id.tv_weather_icon);
        tvWeatherRange = findViewById(R.id.tv_weather_range);
        tvWeatherWind = findViewById(R.id.tv_weather_wind);
        tvWeatherHumi = findViewById(R.id.tv_weather_humi);
        tvWeatherAqi = findViewById(R.id.tv_weather_aqi);
        tvWeatherAlert = findViewById(R.id.tv_weather_alert);

        tvWeatherFeels = findViewById(R.id.tv_weather_feels);
        tvWeatherVis = findViewById(R.id.tv_weather_vis);
        tvWeatherUv = findViewById(R.id.tv_weather_uv);
        tvWeatherForecast = findViewById(R.id.tv_weather_forecast);
        tvWeatherIndices = findViewById(R.id.tv_weather_indices);
        tvWeatherPrecip = findViewById(R.id.tv_weather_precip);
        weatherExtras = findViewById(R.id.weather_extras);
        weatherExtras2 = findViewById(R.id.weather_extras2);
        weatherContent = findViewById(R.id.weather_content);

        likeAppList = findViewById(R.id.likeapplist);
        switchDrag = findViewById(R.id.switch_drag);
        tvEmptyFav = findViewById(R.id.tv_empty_fav);
        appSetButton = findViewById(R.id.appset);
        searchAppButton = findViewById(R.id.searchapp);
        loadingProgress = findViewById(R.id.loading_progress);

        // The download manager opens only when storage access is granted; otherwise the permission
        // prompt is offered, subject to the one-dialog guard.
        View godownload = findViewById(R.id.godownload);
        godownload.setOnClickListener(v -> {
            if(checkStoragePermission()){
                startActivity(new Intent(this, download_manager.class));
            }else{
                checkAndRequestStoragePermission();
            }
        });
    }

    private void initTopBar() {
        // Each top-bar area opens its own dialog: weather settings, web search, the settings menu
        // and the in-app search.
        cardWeather.setOnClickListener(v -> showWeatherConfigDialog());
        cardSearch.setOnClickListener(v -> showWebSearchDialog());
        appSetButton.setOnClickListener(v -> showMenuDialog());
        searchAppButton.setOnClickListener(v -> showSearchDialog());
    }

    // =====================================================================
    // 天气
    // =====================================================================

    private void loadWeatherData() {
        // An empty saved city (never configured or cleared in the dialog) shows the placeholder
        // card instead of making a request.
        String city = getSharedPreferences(PREFS_WEATHER, MODE_PRIVATE).getString("city", "");
        if (city.isEmpty()) showUnconfigured();
        else fetchWeather(city);
    }

    private void showUnconfigured() {
        // Resets the card to its prompt state and hides every optional row, then hides the loading
        // indicator because no request will follow.
        tvWeatherCity.setText("未配置地区");
        tvWeatherTemp.setText("点击配置");
        tvWeatherDesc.setText("点击此处设置城市，获取实时天气");
        tvWeatherIcon.setText("🌤️");
        tvWeatherRange.setText("");
        weatherExtras.setVisibility(View.GONE);
        weatherExtras2.setVisibility(View.GONE);
        tvWeatherAlert.setVisibility(View.GONE);
        tvWeatherForecast.setVisibility(View.GONE);
        tvWeatherIndices.setVisibility(View.GONE);
        tvWeatherPrecip.setVisibility(View.GONE);
        hideLoading();
    }

    private void fetchWeather(String city) {
        // The placeholder text stays until the callback replaces it with data or an error.
        tvWeatherTemp.setText("加载中...");
        SharedPreferences prefs = getSharedPreferences(PREFS_WEATHER, MODE_PRIVATE);
        // Flags saved by the weather config dialog; each true flag adds one query parameter.
        boolean ext = prefs.getBoolean("extended", false);
        boolean fc = prefs.getBoolean("forecast", false);
        boolean hr = prefs.getBoolean("hourly", false);
        boolean mn = prefs.getBoolean("minutely", false);
        boolean id = prefs.getBoolean("indices", false);

        // For city "Beijing" with only forecast on, the URL gets ?city=Beijing&forecast=true;
        // HttpUrl encodes the values, so non-ASCII city names are sent correctly.
        HttpUrl.Builder ub = HttpUrl.parse(WEATHER_API).newBuilder().addQueryParameter("city", city);
        if (ext) ub.addQueryParameter("extended", "true");
        if (fc) ub.addQueryParameter("forecast", "true");
        if (hr) ub.addQueryParameter("hourly", "true");
        if (mn) ub.addQueryParameter("minutely", "true");
        if (id) ub.addQueryParameter("indices", "true");

        Request req = new Request.Builder().get().url(ub.build())
                .header("Authorization", API_KEY)
                .build();
        // The callback runs on an OkHttp thread, so every view change inside it is posted to the
        // handler.
        client.newCall(req).enqueue(new Callback() {
            public void onFailure(Call c, IOException e) {
                handler.post(() -> { tvWeatherTemp.setText("加载失败"); tvWeatherDesc.setText(e.getMessage()); hideLoading(); });
            }
            public void onResponse(Call c, Response r) throws IOException {
                // A missing body shows a no-data message and stops.
                if (r.body() == null) { handler.post(() -> { tvWeatherTemp.setText("暂无数据"); hideLoading(); }); return; }
                try {
                    String res = r.body().string();
                    // For a non-2xx status the body is shown as the error, replaced by its
                    // "message" field when the body parses as JSON with that key.
                    if (!r.isSuccessful()) {
                        String msg = res;
                        try { msg = new JSONObject(res).optString("message", res); } catch (Exception ignored) {}
                        final String errMsg = msg;
                        handler.post(() -> { tvWeatherTemp.setText("加载失败"); tvWeatherDesc.setText(errMsg); hideLoading(); });
                        return;
                    }
                    // Parsing happens on the background thread and only rendering is posted; any
                    // parse error falls to the catch below and shows a parse failure.
                    JSONObject obj = new JSONObject(res);
                    handler.post(() -> { showWeatherOnCard(obj); hideLoading(); });
                } catch (Exception ex) {
                    handler.post(() -> { tvWeatherTemp.setText("解析失败"); hideLoading(); });
                }
            }
        });
    }

    private void showWeatherOnCard(JSONObject obj) {
        try {
            String city = obj.optString("city", "");
            String district = obj.optString("district", "");
            // The district is preferred over the city unless it is empty or the text "null", which
            // optString returns for a JSON null value.
            String display = (!district.isEmpty() && !"null".equals(district)) ? district : city;
            tvWeatherCity.setText(display);

            String weather = obj.optString("weather", "");
            double temp = obj.optDouble("temperature", Double.NaN);
            String windDir = obj.optString("wind_direction", "");
            String windPow = obj.optString("wind_power", "");
            String humi = obj.optString("humidity", "");

            // Temperatures are rounded to whole degrees, so 23.6 is shown as "24°"; a missing
            // temperature leaves the current text in place.
            if (!Double.isNaN(temp)) tvWeatherTemp.setText(String.format("%.0f°", temp));

            StringBuilder desc = new StringBuilder();
            if (!weather.isEmpty()) desc.append(weather);
            // Wind is added to the description only when both direction and power are present,
            // joined to the weather text with " | ".
            if (!windDir.isEmpty() && !windPow.isEmpty()) {
                if (desc.length() > 0) desc.append(" | ");
                desc.append(windDir).append(" ").append(windPow);
            }
            tvWeatherDesc.setText(desc.toString());

            String code = obj.optString("weather_icon", "");
            tvWeatherIcon.setText(getWeatherEmoji(code));

            double maxT = obj.optDouble("temp_max", Double.NaN);
            double minT = obj.optDouble("temp_min", Double.NaN);
            if (!Double.isNaN(maxT) && !Double.isNaN(minT))
                tvWeatherRange.setText(String.format("%.0f°", maxT) + " / " + String.format("%.0f°", minT));
            else tvWeatherRange.setText("");

            // The first extras row becomes visible if any of wind, humidity or AQI is present.
            boolean hasRow1 = false;
            if (!windDir.isEmpty()) {
                tvWeatherWind.setText("🌬" + windDir + " " + windPow);
                tvWeatherWind.setVisibility(View.VISIBLE);
                hasRow1 = true;
            } else tvWeatherWind.setVisibility(View.GONE);

            if (!humi.isEmpty()) {
                tvWeatherHumi.setText("💧" + humi + "%");
                tvWeatherHumi.setVisibility(View.VISIBLE);
                hasRow1 = true;
            } else tvWeatherHumi.setVisibility(View.GONE);

            // A missing AQI reads as -1 and hides the label; otherwise the colour follows bands of
            // 50, 100, 150, 200 and 300, so 120 falls in the 101 to 150 band and is drawn orange.
            int aqi = obj.optInt("aqi", -1);
            String aqiCat = obj.optString("aqi_category", "");
            if (aqi >= 0) {
                tvWeatherAqi.setText("AQI " + aqi + (aqiCat.isEmpty() ? "" : " " + aqiCat));
                int color = aqi <= 50 ? 0xFF4CAF50 : aqi <= 100 ? 0xFFFFC107
                        : aqi <= 150 ? 0xFFFF9800 : aqi <= 200 ? 0xFFF44336
                        : aqi <= 300 ? 0xFF9C27B0 : 0xFF7B1FA2;
                tvWeatherAqi.setTextColor(color);
                tvWeatherAqi.setVisibility(View.VISIBLE);
                hasRow1 = true;
            } else tvWeatherAqi.setVisibility(View.GONE);
            weatherExtras.setVisibility(hasRow1 ? View.VISIBLE : View.GONE);

            // The second row uses the same rule: visible if any of feels-like, visibility or UV is
            // present.
            boolean hasRow2 = false;
            double feels = obj.optDouble("feels_like", Double.NaN);
            double vis = obj.optDouble("visibility", Double.NaN);
            double uv = obj.optDouble("uv", Double.NaN);
            if (!Double.isNaN(feels)) {
                tvWeatherFeels.setText("🌡体感 " + String.format("%.0f°", feels));
                tvWeatherFeels.setVisibility(View.VISIBLE);
                hasRow2 = true;
            } else tvWeatherFeels.setVisibility(View.GONE);
            if (!Double.isNaN(vis)) {
                // Visibility is shown with one decimal and a km suffix, so 10 becomes "10.0km".
                tvWeatherVis.setText("👁" + String.format("%.1fkm", vis));
                tvWeatherVis.setVisibility(View.VISIBLE);
                hasRow2 = true;
            } else tvWeatherVis.setVisibility(View.GONE);
            if (!Double.isNaN(uv)) {
                tvWeatherUv.setText("☀UV " + uv);
                tvWeatherUv.setVisibility(View.VISIBLE);
                hasRow2 = true;
            } else tvWeatherUv.setVisibility(View.GONE);
            weatherExtras2.setVisibility(hasRow2 ? View.VISIBLE : View.GONE);

            // Hidden first so a refresh without forecast data clears an older forecast line.
            tvWeatherForecast.setVisibility(View.GONE);
            JSONArray forecast = obj.optJSONArray("forecast");
            // Skips the first forecast entry and shows at most the next two, so a seven-entry
            // array uses indices 1 and 2, with "星期" shortened to "周" in each label.
            if (forecast != null && forecast.length() > 1) {
                StringBuilder fc = new StringBuilder("📅 ");
                for (int i = 1; i < Math.min(forecast.length(), 3); i++) {
                    JSONObject day = forecast.getJSONObject(i);
                    String wk = day.optString("week", "");
                    String dw = day.optString("weather_day", "");
                    double dt = day.optDouble("temp_max", Double.NaN);
                    if (i > 1) fc.append("  ");
                    fc.append(wk.replace("星期", "周")).append(" ").append(dw);
                    if (!Double.isNaN(dt)) fc.append(String.format(" %.0f°", dt));
                }
                tvWeatherForecast.setText(fc.toString());
                tvWeatherForecast.setVisibility(View.VISIBLE);
            }

            tvWeatherIndices.setVisibility(View.GONE);
            JSONObject indices = obj.optJSONObject("life_indices");
            if (indices != null) {
                // keys and names are paired by index; only indices with a non-empty brief are
                // listed, joined by " · ", and the line stays hidden when none qualify.
                String[] keys = {"clothing", "uv", "car_wash", "comfort", "umbrella"};
                String[] names = {"穿衣", "紫外线", "洗车", "舒适度", "雨伞"};
                StringBuilder si = new StringBuilder();
                for (int i = 0; i < 5; i++) {
                    JSONObject ind = indices.optJSONObject(keys[i]);
                    if (ind != null) {
                        String brief = ind.optString("brief", "");
                        if (!brief.isEmpty()) {
                            if (si.length() > 0) si.append(" · ");
                            si.append(names[i]).append(" ").append(brief);
                        }
                    }
                }
                if (si.length() > 0) {
                    tvWeatherIndices.setText(si.toString());
                    tvWeatherIndices.setVisibility(View.VISIBLE);
                }
            }

            tvWeatherPrecip.setVisibility(View.GONE);
            JSONObject precip = obj.optJSONObject("minutely_precip");
            // The minute-level precipitation line appears only when its summary text is non-empty.
            if (precip != null) {
                String summary = precip.optString("summary", "");
                if (!summary.isEmpty()) {
                    tvWeatherPrecip.setText("🌧 " + summary);
                    tvWeatherPrecip.setVisibility(View.VISIBLE);
                }
            }

            JSONArray alerts = obj.optJSONArray("alerts");
            // Only the first alert is shown; the background is red, orange or yellow when the
            // level text contains the matching character and blue otherwise.
            if (alerts != null && alerts.length() > 0) {
                JSONObject alert = alerts.getJSONObject(0);
                String level = alert.optString("level", "");
                String title = alert.optString("type", "");
                tvWeatherAlert.setText(title + " " + level + "预警");
                int alertColor = level.contains("红") ? 0xFFC62828
                        : level.contains("橙") ? 0xFFEF6C00
                        : level.contains("黄") ? 0xFFF9A825
                        : 0xFF1565C0;
                tvWeatherAlert.setBackgroundColor(alertColor);
                tvWeatherAlert.setTextColor(Color.WHITE);
                tvWeatherAlert.setVisibility(View.VISIBLE);
            } else tvWeatherAlert.setVisibility(View.GONE);

        } catch (Exception e) {
            tvWeatherTemp.setText("解析失败");
        }
    }

    private void hideLoading() {
        // Null-checked because it can run from the five second timer and from request callbacks.
        if (loadingProgress != null) loadingProgress.setVisibility(View.GONE);
    }

    private String getWeatherEmoji(String code) {
        // Parses the icon code and maps it to an emoji by range; empty, non-numeric or unlisted
        // codes get the default emoji, while for example 302 falls in the 300 to 304 range.
        if (code == null || code.isEmpty()) return "🌤️";
        int c;
        try { c = Integer.parseInt(code); } catch (NumberFormatException e) { return "🌤️"; }
        if (c == 100 || c == 150) return "☀️";
        if (c >= 101 && c <= 103) return "⛅";
        if (c == 104) return "☁️";
        if (c >= 300 && c <= 304) return "🌦️";
        if (c == 305 || c == 309) return "🌧️";
        if (c >= 306 && c <= 308) return "🌧️";
        if (c >= 310 && c <= 313) return "🌧️";
        if (c >= 400 && c <= 407) return "🌨️";
        if (c >= 500 && c <= 501) return "🌫️";
        if (c >= 502 && c <= 508) return "🌫️";
        if (c == 900 || c == 901) return "🌡️";
        return "🌤️";
    }

    private void showWeatherConfigDialog() {
        // The dialog is pre-filled from the same preferences that fetchWeather reads, so the saved
        // city and flags are what the user edits.
        SharedPreferences prefs = getSharedPreferences(PREFS_WEATHER, MODE_PRIVATE);
        String city = prefs.getString("city", "");
        boolean ext = prefs.getBoolean("extended", false);
        boolean fc = prefs.getBoolean("forecast", false);
        boolean hr = prefs.getBoolean("hourly", false);
        boolean mn = prefs.getBoolean("minutely", false);
        boolean id = prefs.getBoolean("indices", false);

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_weather_config, null);
        TextInputEditText ed = v.findViewById(R.id.edit_city);
        ed.setText(city);
        SwitchMaterial swExt = v.findViewById(R.id.sw_extended);
        SwitchMaterial swFc = v.findViewById(R.id.sw_forecast);
        SwitchMaterial swHr = v.findViewById(R.id.sw_hourly);
        SwitchMaterial swMn = v.findViewById(R.id.sw_minutely);
        SwitchMaterial swId = v.findViewById(R.id.sw_indices);
        swExt.setChecked(ext); swFc.setChecked(fc); swHr.setChecked(hr); swMn.setChecked(mn); swId.setChecked(id);

        new MaterialAlertDialogBuilder(this).setTitle("天气配置").setView(v)
                .setPositiveButton("保存", (d, w) -> {
                    // The city is trimmed; saving an empty value stores "", which loadWeatherData
                    // later treats as unconfigured.
                    String val = ed.getText() != null ? ed.getText().toString().trim() : "";
                    prefs.edit()
                            .putString("city", val)
                            .putBoolean("extended", swExt.isChecked())
                            .putBoolean("forecast", swFc.isChecked())
                            .putBoolean("hourly", swHr.isChecked())
                            .putBoolean("minutely", swMn.isChecked())
                            .putBoolean("indices", swId.isChecked())
                            .apply();
                    // Applies the new settings at once instead of waiting for the next launch.
                    if (!val.isEmpty()) fetchWeather(val); else showUnconfigured();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Converts dp to pixels by screen density and truncates; at density 2.75, 3 dp gives 8.25 and
     * returns 8.
     */
    private int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }

    // =====================================================================
    // 应用列表
    // =====================================================================

    private void initApp(Activity act, Context c) {
        // One page per tab title, so the page count always equals the number of titles.
        for (String title : ApptabString) appViewLists.add(new app_view_list());

        app_view_adapter appviewadapter = new app_view_adapter(this, appViewLists, this);
        appview.setAdapter(appviewadapter);
        // The offscreen limit equals the tab count, so all six pages stay alive once created
        // instead of being rebuilt on swipe.
        appview.setOffscreenPageLimit(ApptabString.size());
        // The mediator asks for each tab by position and reads the title and icon at that same
        // index.
        new TabLayoutMediator(apptab, appview, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(ApptabString.get(position));
                tab.setIcon(tabicon[position]);
            }
        }).attach();
    }

    // =====================================================================
    // 收藏：加载/保存/管理
    // =====================================================================

    private void initLikeAppList() {
        // Favourites scroll horizontally in a single row.
        likeAppList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        likedApps = new ArrayList<>();
        likeAppAdapter = new likeapp_adapter(likedApps, this);

        // 普通点击
        likeAppAdapter.setOnItemClickListener(likeapp -> {
            // Type 0 opens the stored activity class with a "json" extra that defaults to "{}"
            // when the stored extra is empty; type 1 opens the web activity at the stored URL;
            // other types do nothing.
            if (likeapp.getApptype() == 0) {
                if (likeapp.getaClass() != null) {
                    String json = likeapp.getPutExtra() != null && !likeapp.getPutExtra().isEmpty() ? likeapp.getPutExtra() : "{}";
                    startActivity(new Intent(this, likeapp.getaClass()).putExtra("json", json));
                }
            } else if (likeapp.getApptype() == 1) {
                startActivity(new Intent(this, web.class).putExtra("weburl", likeapp.getAppurl()));
            }
        });

        // 长按取消收藏（非拖拽模式时）
        likeAppAdapter.setOnItemLongClickListener(likeapp -> {
            // Long press removes a favourite only outside drag mode, where a long press starts a
            // drag instead.
            if (!isDragMode) {
                showUnfavDialog(likeapp);
            }
        });

        likeAppList.setAdapter(likeAppAdapter);

        // The switch is the only place drag mode is turned on or off.
        switchDrag.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isDragMode = isChecked;
            setupDragMode(isChecked);
        });
    }

    /**
     * 加载收藏
     */
    private void loadLikedApps() {
        // Cleared first so reloading never duplicates entries.
        likedApps.clear();
        try {
            File likeAppFile = new File(getSafeExternalDir(), "likeapp.json");
            // No saved file means an empty list; the refresh still runs so the empty label
            // appears.
            if (!likeAppFile.exists()) { refreshLikeAppList(); return; }

            // A read failure returns "[]", which parses to an empty list.
            String jsonContent = readFileContent(likeAppFile);
            JSONArray likeAppArray = new JSONArray(jsonContent);
            for (int i = 0; i < likeAppArray.length(); i++) {
                JSONObject app = likeAppArray.getJSONObject(i);
                list_app likeapp = list_app.fromJson(app);
                if (likeapp != null) {
                    // Icons are stored by resource entry name because resource ids are generated
                    // integers that can change between builds; a name that no longer resolves
                    // gives 0 and the icon from fromJson is kept.
                    String iconName = app.optString("appicon_name", "");
                    if (!iconName.isEmpty()) {
                        int resId = getResources().getIdentifier(iconName, "mipmap", getPackageName());
                        if (resId != 0) likeapp.setAppicon(resId);
                    }
                    likedApps.add(likeapp);
                }
            }
        } catch (Exception e) { log("加载收藏失败: " + e.getMessage()); }
        refreshLikeAppList();
    }

    /**
     * 保存收藏
     */
    private void saveLikedApps() {
        // Rewrites the whole file from likedApps each time, so the file order matches the list
        // order.
        try {
            JSONArray likeAppArray = new JSONArray();
            for (list_app likeapp : likedApps) {
                JSONObject app = likeapp.toJson();
                // If the icon id has no resource entry the lookup throws and the entry is saved
                // without "appicon_name".
                try { app.put("appicon_name", getResources().getResourceEntryName(likeapp.getAppicon())); } catch (Exception ignored) {}
                likeAppArray.put(app);
            }
            File likeAppFile = new File(getSafeExternalDir(), "likeapp.json");
            FileWriter writer = new FileWriter(likeAppFile);
            writer.write(likeAppArray.toString());
            writer.close();
        } catch (Exception e) { log("保存收藏失败: " + e.getMessage()); }
    }

    /**
     * 检查某App是否已收藏
     */
    private boolean isAppLiked(String appTitle) {
        // Favourites are matched by title only, so two apps with the same title count as one.
        for (list_app app : likedApps) {
            if (app.getApptitle() != null && app.getApptitle().equals(appTitle)) return true;
        }
        return false;
    }

    /**
     * 添加到收藏
     */
    private void addToFavorites(list_app likeapp) {
        // Adding a title that is already present does nothing, so duplicate taps cannot create
        // duplicates.
        if (!isAppLiked(likeapp.getApptitle())) {
            likedApps.add(likeapp);
            saveLikedApps();
            refreshLikeAppList();
        }
    }

    /**
     * 取消收藏 — 按名字移除
     */
    private void removeFromFavorites(String appTitle) {
        // Removes only the first entry with that title, then saves and refreshes once.
        for (int i = 0; i < likedApps.size(); i++) {
            if (likedApps.get(i).getApptitle() != null && likedApps.get(i).getApptitle().equals(appTitle)) {
                likedApps.remove(i);
                saveLikedApps();
                refreshLikeAppList();
                break;
            }
        }
    }

    /**
     * 刷新列表
     */
    private void refreshLikeAppList() {
        if (likeAppAdapter != null) likeAppAdapter.notifyDataSetChanged();
        // Either the empty label or the list is visible, never both.
        if (tvEmptyFav != null) {
            tvEmptyFav.setVisibility(likedApps.isEmpty() ? View.VISIBLE : View.GONE);
            likeAppList.setVisibility(likedApps.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    // =====================================================================
    // 排序（Switch 开）
    // =====================================================================

    private void setupDragMode(boolean enabled) {
        // The adapter's own long press is disabled while dragging so it does not open the
        // unfavourite dialog.
        likeAppAdapter.setLongClickEnabled(!enabled);
        if (enabled) {
            // Dragging is allowed in all four directions and swipe is disabled (0), so items can
            // be reordered but not swiped away.
            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                            ItemTouchHelper.START | ItemTouchHelper.END, 0) {

                @Override
                public boolean onMove(@NonNull RecyclerView rv,
                                      @NonNull RecyclerView.ViewHolder vh,
                                      @NonNull RecyclerView.ViewHolder target) {
                    // Binding positions at the moment of the move are passed to the adapter's
                    // onItemMove.
                    int from = vh.getBindingAdapterPosition();
                    int to = target.getBindingAdapterPosition();
                    likeAppAdapter.onItemMove(from, to);
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder vh, int direction) {}

                @Override
                public boolean isLongPressDragEnabled() { return true; }

                @Override
                public void clearView(@NonNull RecyclerView rv,
                                      @NonNull RecyclerView.ViewHolder vh) {
                    super.clearView(rv, vh);
                    // Called when a dragged item is released, so the order is written once per
                    // drag rather than on every step of the move.
                    saveLikedApps();
                }
            });
            itemTouchHelper.attachToRecyclerView(likeAppList);
        } else {
            if (itemTouchHelper != null) {
                // Detaching restores normal long-press handling on the list.
                itemTouchHelper.attachToRecyclerView(null);
                itemTouchHelper = null;
            }
        }
    }

    // =====================================================================
    // 收藏管理Dialog
    // =====================================================================

    /**
     * 添加收藏（从应用列表长按）
     */
    private void showFavDialog(list_app likeapp, boolean isLiked) {
        // isLiked selects the dialog title, the message and whether confirming removes or adds the
        // app.
        String title = isLiked ? "取消收藏" : "收藏";
        String message = isLiked ? "确定要取消收藏「" + likeapp.getApptitle() + "」吗？"
                : "确定要收藏「" + likeapp.getApptitle() + "」吗？";

        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (isLiked) {
                        removeFromFavorites(likeapp.getApptitle());
                    } else {
                        addToFavorites(likeapp);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 取消收藏（从收藏列表长按）
     */
    private void showUnfavDialog(list_app likeapp) {
        // Confirming removes by title, which also removes an app added from the catalog with the
        // same title.
        new MaterialAlertDialogBuilder(this)
                .setTitle("取消收藏")
                .setMessage("确定要取消收藏「" + likeapp.getApptitle() + "」吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    removeFromFavorites(likeapp.getApptitle());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 应用列表长按收藏 — 从app_view_list触发
     */
    @Override
    public void onAppLongPressed(list_app list_app) {
        // The catalog pages call this on long press; the current favourite state decides which
        // dialog appears.
        boolean isLiked = isAppLiked(list_app.getApptitle());
        showFavDialog(list_app, isLiked);
    }

    private String readFileContent(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            // Reads the whole file in one buffer sized by its length and decodes it with the
            // platform default charset.
            byte[] data = new byte[(int) file.length()];
            fis.read(data); fis.close();
            return new String(data);
        } catch (Exception e) { log("读取文件失败: " + e.getMessage()); return "[]"; }
    }

    // =====================================================================
    // 菜单 & 搜索
    // =====================================================================

    private void showMenuDialog() {
        String[] items = {"检测App更新", "加入官方QQ群", "主题配色修改", "分享App"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("设置")
                .setItems(items, (d, w) -> {
                    // The index of the tapped item selects the action, in the same order as items.
                    switch (w) {
                        case 0: showAppUpdateDialog(); break;
                        case 1: joinQQGroup(); break;
                        case 2: showColorPickerDialog(); break;
                        case 3: showShareAppDialog(); break;
                    }
                })
                .show();
    }

    private void showAppUpdateDialog() {
        try {
            // The installed version name is shown for display only; the update decision uses
            // ApplocaVer and the cached remote version.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Before the config arrives remoteVerCache is 0, so this reports the app as up to
            // date; with remote 1.05 it offers the download link.
            if (remoteVerCache > ApplocaVer) {
                new MaterialAlertDialogBuilder(this).setTitle("发现新版本")
                        .setMessage("当前版本：" + versionName + "\n最新版本：" + remoteVerCache
                                + (remoteUpdateText.isEmpty() ? "" : "\n\n" + remoteUpdateText))
                        .setCancelable(false)
                        .setPositiveButton("立即更新", (d, w) -> {
                            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remoteDownLink)));
                            } catch (Exception e) { Toasty.error(this, "无法打开下载链接", Toasty.LENGTH_SHORT, true).show(); }
                        })
                        .setNegativeButton("取消", null).show();
            } else {
                new MaterialAlertDialogBuilder(this).setTitle("检测更新")
                        .setMessage("当前版本：" + versionName + "\n\n已是最新版本！")
                        .setPositiveButton("确定", null).show();
            }
        } catch (Exception e) {
            // If the package info lookup fails the version is shown as unknown.
            new MaterialAlertDialogBuilder(this).setTitle("检测更新")
                    .setMessage("当前版本：未知\n\n已是最新版本！")
                    .setPositiveButton("确定", null).show();
        }
    }

    private void joinQQGroup() {
        // Opens the group link from the config in the in-app web view; it is empty until the
        // config has been processed.
        startActivity(new Intent(this, web.class).putExtra("weburl", remoteQqun));
    }

    private void showColorPickerDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_color_picker, null);
        // 8 表示跟随系统配色
        int savedIndex = themePrefs.contains("theme_index") ? themePrefs.getInt("theme_index", 0)
                : 8;
        // Each colour option is found by generated id names "color_i" and "check_i"; a missing id
        // resolves to 0, findViewById returns null and that index is skipped.
        for (int i = 0; i < THEME_COLORS.length; i++) {
            final int idx = i;
            int colorViewId = getResources().getIdentifier("color_" + i, "id", getPackageName());
            int checkViewId = getResources().getIdentifier("check_" + i, "id", getPackageName());
            View colorView = dialogView.findViewById(colorViewId);
            View checkView = dialogView.findViewById(checkViewId);
            if (colorView != null) {
                if (checkView != null) checkView.setBackgroundColor(THEME_COLORS[i]);
                // The saved choice gets a 3 dp outline in the primary colour; with no saved choice
                // savedIndex is 8 and the system option is outlined instead.
                if (i == savedIndex && colorView instanceof com.google.android.material.card.MaterialCardView) {
                    com.google.android.material.card.MaterialCardView mcv = (com.google.android.material.card.MaterialCardView) colorView;
                    mcv.setStrokeWidth(dpToPx(3));
                    mcv.setStrokeColor(com.google.android.material.color.MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary, 0));
                }
                // The index is saved and the activity recreated so the new theme applies to the
                // whole screen.
                colorView.setOnClickListener(v -> {
                    themePrefs.edit().putInt("theme_index", idx).apply();
                    recreate();
                });
            }
        }
        // The system option stores index 8, the same value used when nothing is saved.
        View systemView = dialogView.findViewById(R.id.color_system);
        if (systemView != null) {
            if (savedIndex == 8 && systemView instanceof com.google.android.material.card.MaterialCardView) {
                com.google.android.material.card.MaterialCardView mcv = (com.google.android.material.card.MaterialCardView) systemView;
                mcv.setStrokeWidth(dpToPx(3));
                mcv.setStrokeColor(com.google.android.material.color.MaterialColors.getColor(this, com.google.android.material.R.attr.colorPrimary, 0));
            }
            systemView.setOnClickListener(v -> {
                themePrefs.edit().putInt("theme_index", 8).apply();
                recreate();
            });
        }
        new MaterialAlertDialogBuilder(this).setTitle("选择主题配色").setView(dialogView)
                .setPositiveButton("关闭", null).show();
    }

    private void showShareAppDialog() {
        new MaterialAlertDialogBuilder(this).setTitle("分享App")
                .setItems(new String[]{"分享安装包", "分享下载链接"}, (d, w) -> {
                    // The first item shares the APK file, the second shares the download text.
                    if (w == 0) shareAppPackage(); else if (w == 1) shareDownloadLink();
                }).show();
    }

    private void shareAppPackage() {
        try {
            // Copies the installed package file into the app's files directory and shares that
            // copy through the FileProvider authority "<package>.fileprovider".
            String apkPath = getApplicationContext().getPackageResourcePath();
            File sourceApk = new File(apkPath);
            File shareApk = new File(getSafeExternalDir(), getPackageName() + "_app.apk");
            // A copy failure is reported and stops the share.
            try { copyFile(sourceApk, shareApk);
            } catch (Exception e) { Toasty.error(this, "无法复制APK文件: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show(); return; }
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", shareApk);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.android.package-archive");
            shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser opens only if some app can receive the file.
            if (shareIntent.resolveActivity(getPackageManager()) != null)
                startActivity(Intent.createChooser(shareIntent, "分享应用安装包"));
            else Toasty.error(this, "没有应用可以处理此分享", Toasty.LENGTH_SHORT, true).show();
        } catch (Exception e) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's paths, which gets its own message.
            if (e instanceof IllegalArgumentException)
                Toasty.error(this, "无法访问APK文件，请确保应用正常安装", Toasty.LENGTH_SHORT, true).show();
            else Toasty.error(this, "分享安装包失败: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
        }
    }

    private void copyFile(File source, File dest) throws IOException {
        // Copies in 4096-byte chunks; try-with-resources closes both streams even when a read or
        // write fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }

    private void shareDownloadLink() {
        try {
            // The share text comes from the config, so nothing is shared until it has arrived.
            if (fxtxt == null || fxtxt.isEmpty()) { Toasty.warning(this, "下载链接尚未配置", Toasty.LENGTH_SHORT, true).show(); return; }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, main.fxtxt);
            i.putExtra(Intent.EXTRA_SUBJECT, "分享应用下载链接");
            startActivity(Intent.createChooser(i, "分享下载链接"));
        } catch (Exception e) { Toasty.error(this, "分享下载链接失败: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show(); }
    }

    private File getSafeExternalDir() {
        // Falls back to the internal files directory when external storage is unavailable, so the
        // favourites, unlock files and shared APK copy all share one location.
        File ext = getExternalFilesDir(null);
        return ext != null ? ext : getFilesDir();
    }

    // =====================================================================
    // 智能搜索
    // =====================================================================

    private void showWebSearchDialog() {
        // Results are built as views into search_results rather than a list adapter, and each new
        // search clears the previous ones.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_web_search, null);

        TextInputEditText edit = v.findViewById(R.id.edit_search);
        MaterialButton btnSearch = v.findViewById(R.id.btn_do_search);
        View loadingLayout = v.findViewById(R.id.loading_layout);
        TextView tvCount = v.findViewById(R.id.tv_search_count);
        LinearLayout resultsLayout = v.findViewById(R.id.search_results);
        TextView tvEmpty = v.findViewById(R.id.tv_search_empty);

        new MaterialAlertDialogBuilder(this)
                .setTitle("智能搜索")
                .setView(v)
                .setNegativeButton("关闭", null)
                .create().show();

        // Shared by the search button and the keyboard search action; an empty keyword only shows
        // a warning.
        Runnable doSearch = () -> {
            String keyword = edit.getText() != null ? edit.getText().toString().trim() : "";
            if (keyword.isEmpty()) { Toasty.warning(this, "请输入搜索关键词", Toasty.LENGTH_SHORT, true).show(); return; }
            KeyboardUtils.hideSoftKeyboard(this);
            loadingLayout.setVisibility(View.VISIBLE);
            tvCount.setVisibility(View.GONE);
            resultsLayout.removeAllViews();
            tvEmpty.setVisibility(View.GONE);

            // The request body is a JSON object with a single "query" field.
            JSONObject body = new JSONObject();
            try { body.put("query", keyword); } catch (JSONException e) { /* ignore */ }
            okhttp3.RequestBody reqBody = okhttp3.RequestBody.create(
                    body.toString(), okhttp3.MediaType.parse("application/json; charset=utf-8"));

            Request req = new Request.Builder().post(reqBody).url(SEARCH_API)
                    .header("Authorization", API_KEY).header("Content-Type", "application/json").build();
            client.newCall(req).enqueue(new Callback() {
                public void onFailure(Call c, IOException e) {
                    handler.post(() -> {
                        loadingLayout.setVisibility(View.GONE);
                        tvEmpty.setText("搜索失败: " + e.getMessage());
                        tvEmpty.setVisibility(View.VISIBLE);
                    });
                }
                public void onResponse(Call c, Response r) throws IOException {
                    if (r.body() == null) {
                        handler.post(() -> { loadingLayout.setVisibility(View.GONE); tvEmpty.setVisibility(View.VISIBLE); });
                        return;
                    }
                    // The body is read on the OkHttp thread before posting, so only ready text
                    // reaches the main thread.
                    String resp = r.body().string();
                    handler.post(() -> {
                        String result = resp;
                        loadingLayout.setVisibility(View.GONE);
                        // For a non-2xx status the body's "message" field is shown when it parses,
                        // otherwise the raw body.
                        if (!r.isSuccessful()) {
                            try { JSONObject j = new JSONObject(result); result = j.optString("message", result); } catch (Exception ignored) {}
                            tvEmpty.setText(result);
                            tvEmpty.setVisibility(View.VISIBLE);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray results = json.optJSONArray("results");
                            // total_results is the server's own total and can differ from the
                            // number of returned items, hence the approximate wording.
                            int total = json.optInt("total_results", 0);

                            // A missing or empty results array shows the empty message.
                            if (results == null || results.length() == 0) { tvEmpty.setVisibility(View.VISIBLE); return; }

                            tvCount.setText("约 " + total + " 个结果");
                            tvCount.setVisibility(View.VISIBLE);

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                String title = item.optString("title", "");
                                String url = item.optString("url", "");
                                String snippet = item.optString("snippet", "");
                                String domain = item.optString("domain", "");
                                addSearchResultItem(resultsLayout, title, url, snippet, domain);
                            }
                        } catch (Exception e) { tvEmpty.setText("解析失败"); tvEmpty.setVisibility(View.VISIBLE); }
                    });
                }
            });
        };

        btnSearch.setOnClickListener(x -> doSearch.run());
        edit.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the IME search action is consumed; other editor actions fall through to default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch.run(); return true; }
            return false;
        });
    }

    /**
     * Builds one result card in code: a bold title that falls back to the URL, an optional snippet
     * and an optional domain line with the URL.
     */
    private void addSearchResultItem(LinearLayout parent, String title, String url, String snippet, String domain) {
        MaterialCardView card = new MaterialCardView(this);
        card.setCardElevation(dpToPx(1));
        card.setStrokeColor(0xFFE8E8E8);
        card.setStrokeWidth(dpToPx(1));
        card.setRadius(dpToPx(8));
        card.setContentPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));

        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title.isEmpty() ? url : title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(com.google.android.material.color.MaterialColors.getColor(tvTitle, android.R.attr.colorPrimary));
        tvTitle.setMaxLines(2);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(tvTitle);

        if (!snippet.isEmpty()) {
            TextView tvSnippet = new TextView(this);
            tvSnippet.setText(snippet);
            tvSnippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvSnippet.setTextColor(com.google.android.material.color.MaterialColors.getColor(tvSnippet, android.R.attr.textColorSecondary));
            tvSnippet.setMaxLines(2);
            tvSnippet.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = dpToPx(3);
            item.addView(tvSnippet, slp);
        }

        if (!domain.isEmpty()) {
            TextView tvDomain = new TextView(this);
            tvDomain.setText(domain + (url.isEmpty() ? "" : " · " + url));
            tvDomain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tvDomain.setTextColor(0xFF4CAF50);
            tvDomain.setMaxLines(1);
            tvDomain.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.topMargin = dpToPx(2);
            item.addView(tvDomain, dlp);
        }

        card.addView(item);
        // Tapping opens the URL in the in-app web view; cards without a URL do nothing.
        card.setOnClickListener(x -> {
            if (!url.isEmpty()) startActivity(new Intent(this, web.class).putExtra("weburl", url));
        });

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dpToPx(6);
        parent.addView(card, cardLp);
    }

    // =====================================================================
    // 搜索App
    // =====================================================================

    private void showSearchDialog() {
        // Filters the cached catalog in memory as the user types; no network request is made.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_search, null);
        TextInputEditText etSearch = dialogView.findViewById(R.id.et_search);
        RecyclerView rvResult = dialogView.findViewById(R.id.rv_search_result);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_search_empty);

        // Built on the first search only, with icons resolved once; later searches reuse the same
        // cache.
        if (allAppsCache == null) {
            allAppsCache = app_view_list.getAppsByCategory(0);
            for (list_app app : allAppsCache) app.resolveIcon(this);
        }

        // The adapter is given its own copy of the cache, which the watcher clears and refills so
        // the cache itself is never changed.
        List<list_app> filteredList = new ArrayList<>(allAppsCache);
        rvResult.setLayoutManager(new LinearLayoutManager(this));
        appadapter searchAdapter = new appadapter(filteredList, this);
        rvResult.setAdapter(searchAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive match against title or description, so "comic" matches a title
                // containing "Comic".
                String keyword = s.toString().trim().toLowerCase();
                filteredList.clear();
                // An empty keyword restores the full list and hides the empty label.
                if (keyword.isEmpty()) {
                    filteredList.addAll(allAppsCache);
                    tvEmpty.setVisibility(View.GONE);
                } else {
                    for (list_app app : allAppsCache) {
                        if ((app.getApptitle() != null && app.getApptitle().toLowerCase().contains(keyword))
                                || (app.getAppdesc() != null && app.getAppdesc().toLowerCase().contains(keyword))) {
                            filteredList.add(app);
                        }
                    }
                    tvEmpty.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                searchAdapter.notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        new MaterialAlertDialogBuilder(this).setTitle("搜索应用").setView(dialogView)
                .setPositiveButton("关闭", null).show();
    }

    // =====================================================================
    // 广告配置 & 任务解锁
    // =====================================================================

    private void checkAppConfig() {
        // 1. 启动统计上报
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fire-and-forget GET whose result is ignored both on success and on failure.
                Request request = new Request.Builder()
                        .get()
                        .url("https://app.example/tool/qd.php")
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // 失败不提示，静默处理
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 成功不需要处理
                    }
                });
            }
        });
        
        // 2. 获取配置
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 获取app更新信息和广告配置
                Request request = new Request.Builder()
                        .get()
                        .url(APP_CONFIG_URL)
                        .build();

                // The config is fetched asynchronously; a failure or bad body leaves the cached
                // defaults in place and no gate is shown.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // 获取配置失败，静默处理
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.body() == null) return;

                        try {
                            String responseText = response.body().string();
                            JSONObject config = new JSONObject(responseText);

                            // Parsed on the OkHttp thread and then handed to processAppConfig on
                            // the main thread, since it opens dialogs.
                            handler.post(() -> processAppConfig(config));

                        } catch (Exception e) {
                            // 解析配置失败，静默处理
                        }
                    }
                });
            }
        });

    }

    private void processAppConfig(JSONObject config) {
        try {
            // Missing keys fall back to 0, false or "", so an empty config neither forces an
            // update nor shows the gate.
            double remoteVer = config.optDouble("ver", 0);
            String text = config.optString("text", "");
            String downlink = config.optString("downlink", "");
            boolean switchEnabled = config.optBoolean("switch", false);
            int adcs = config.optInt("adcs", 0);
            String adtext = config.optString("adtext", "");
            String adbtn = config.optString("adbtn", "");
            String rwText = config.optString("rw_text", "");
            String rwPass = config.optString("rw_pass", "");
            String rwBtn = config.optString("rw_btn", "");
            String rwLink = config.optString("rw_link", "");
            // Cached for the settings menu so update, share and group actions use the latest
            // config.
            this.remoteVerCache = remoteVer;
            this.remoteUpdateText = text;
            this.remoteDownLink = downlink;
            this.APPID = config.optString("APPID", "");
            this.JLID = config.optString("JLID", "");
            this.remoteQqun = config.optString("qqun", "");
            JXAPI = config.optString("jx", "");
            fxtxt = config.optString("fxtxt", "");
            // The ad SDK is started with the remote APPID on the UI thread before any reward ad
            // can be loaded.
            runOnUiThread(() -> {
                ads.setPersonalizedAdvertisingOn(true);
                ads.startWithAppId(getApplication(), APPID);
            });
            // A newer remote version shows the forced update dialog and returns early, so the
            // unlock gate is skipped.
            if (remoteVer > ApplocaVer) {
                showForceUpdateDialog(text, downlink);
                return;
            }

            if (!APP_AD_TASK_CLOSE && switchEnabled) {
                // The gate appears only when the remote switch is on and neither the saved task
                // password matches the current rw_pass nor today's ad unlock exists; a new rw_pass
                // on the server invalidates the saved one.
                if (!isTaskPasswordValid(rwPass) && !isTodayAdUnlocked()) {
                    showUnlockDialog(adcs, adtext, adbtn, rwText, rwPass, rwBtn, rwLink);
                }
            }

        } catch (Exception e) {
            // 处理失败，静默处理
        }
    }

    private void showForceUpdateDialog(String text, String downlink) {
        // Not cancelable and without a dismiss button; opening the link also finishes the
        // activity.
        new MaterialAlertDialogBuilder(this)
                .setTitle("发现新版本")
                .setMessage(text.isEmpty() ? "请更新到最新版本以继续使用" : text)
                .setCancelable(false)
                .setPositiveButton("立即更新", (d, w) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downlink)));
                        finish();
                    } catch (Exception e) {
                        Toasty.error(this, "无法打开下载链接", Toasty.LENGTH_SHORT, true).show();
                    }
                })
                .show();
    }

    private void showUnlockDialog(int adcs, String adtext, String adbtn,
                                  String rwText, String rwPass, String rwBtn, String rwLink) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_prompt, null);
        TextView tvAdInfo = v.findViewById(R.id.tv_ad_info);
        MaterialButton btnWatchAd = v.findViewById(R.id.btn_watch_ad);
        ProgressBar pbAd = v.findViewById(R.id.pb_ad_loading);
        TextView tvAdProgress = v.findViewById(R.id.tv_ad_progress);
        TextView tvTaskInfo = v.findViewById(R.id.tv_task_info);
        MaterialButton btnDoTask = v.findViewById(R.id.btn_do_task);

        // With adcs of 0 the ad option is hidden and only the task path remains.
        if (adcs > 0) {
            StringBuilder adInfo = new StringBuilder();
            if (!adtext.isEmpty()) adInfo.append(adtext);
            adInfo.append("（需观看 ").append(adcs).append(" 次）");
            tvAdInfo.setText(adInfo.toString());
            tvAdInfo.setVisibility(View.VISIBLE);
            btnWatchAd.setText(adbtn.isEmpty() ? "观看广告" : adbtn);
            btnWatchAd.setVisibility(View.VISIBLE);
        } else {
            tvAdInfo.setVisibility(View.GONE);
            btnWatchAd.setVisibility(View.GONE);
        }

        tvTaskInfo.setText(rwText.isEmpty() ? "完成任务即可解锁" : rwText);
        btnDoTask.setText(rwBtn.isEmpty() ? "完成任务" : rwBtn);

        // Counters are reset each time the dialog opens, so progress from an earlier dialog never
        // carries over.
        adWatchedCount = 0;
        adRequiredCount = adcs;
        isAdFlowActive = false;

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("解锁使用").setView(v).setCancelable(false).create();

        // Published to fields so the reward-ad callbacks can update this dialog's button, progress
        // text and spinner.
        adFlowDialog = dialog;
        adFlowBtn = btnWatchAd;
        adFlowProgressTv = tvAdProgress;
        adFlowLoading = pbAd;

        btnWatchAd.setOnClickListener(x -> {
            // Ignores taps while an ad is loading or playing; the guard is released by
            // handleAdClosed.
            if (isAdFlowActive) return;
            isAdFlowActive = true;
            adJustRewarded = false;
            btnWatchAd.setEnabled(false);
            btnWatchAd.setText("加载中...");
            pbAd.setVisibility(View.VISIBLE);
            loadAd();
        });

        btnDoTask.setOnClickListener(x -> {
            // Opening the task sheet ends any ad flow; a correct password clears the ad-flow
            // fields and closes the unlock dialog.
            isAdFlowActive = false;
            showTaskBottomSheet(rwText, rwPass, rwBtn, rwLink, () -> {
                adFlowDialog = null;
                adFlowBtn = null;
                adFlowProgressTv = null;
                adFlowLoading = null;
                dialog.dismiss();
            });
        });

        // However the dialog closes, the ad flow is ended and its view references are dropped so
        // late ad callbacks change nothing.
        dialog.setOnDismissListener(d -> {
            isAdFlowActive = false;
            adFlowDialog = null;
            adFlowBtn = null;
            adFlowProgressTv = null;
            adFlowLoading = null;
        });
        dialog.show();
    }

    private void showTaskBottomSheet(String taskText, String correctPass, String taskBtn,
                                     String rwLink, Runnable onSuccess) {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_task_unlock, null);
        TextView tvTaskDesc = v.findViewById(R.id.tv_task_desc);
        TextInputLayout tilPassword = v.findViewById(R.id.til_password);
        TextInputEditText etPassword = v.findViewById(R.id.et_password);
        MaterialButton btnConfirm = v.findViewById(R.id.btn_confirm_task);
        MaterialButton btnTaskLink = v.findViewById(R.id.btn_task_link);

        // Empty config texts fall back to default task description and button labels.
        tvTaskDesc.setText(taskText.isEmpty() ? "请按照任务说明完成操作后，输入密码确认" : taskText);
        btnTaskLink.setText(taskBtn.isEmpty() ? "前往任务" : taskBtn);

        btnConfirm.setOnClickListener(x -> {
            String input = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";
            if (input.isEmpty()) { tilPassword.setError("请输入任务密码"); return; }
            // The trimmed input must equal the config password exactly; a match is written to
            // task_unlock.dat, so later launches skip the gate until rw_pass changes.
            if (input.equals(correctPass)) {
                tilPassword.setError(null);
                markTaskUnlocked(correctPass);
                sheet.dismiss();
                if (onSuccess != null) onSuccess.run();
                Toasty.success(this, "验证成功，已解锁！", Toasty.LENGTH_SHORT, true).show();
            } else tilPassword.setError("密码错误，请重试");
        });

        btnTaskLink.setOnClickListener(x -> {
            // The task button does nothing when no link is configured.
            if (!rwLink.isEmpty()) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rwLink)));
                } catch (Exception e) { Toasty.error(this, "无法打开任务链接", Toasty.LENGTH_SHORT, true).show(); }
            }
        });

        sheet.setContentView(v);
        sheet.setCancelable(true);
        sheet.show();
    }

    private File getUnlockDir() {
        // The unlock directory is created on demand, so each read or write of an unlock file can
        // assume it exists.
        File dir = new File(getSafeExternalDir(), "unlock");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private String readUnlockFile(File file) {
        // Only the first line is read and trimmed; a missing or unreadable file gives "".
        try {
            if (!file.exists()) return "";
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String content = reader.readLine();
            reader.close();
            return content != null ? content.trim() : "";
        } catch (Exception e) { return ""; }
    }

    private void writeUnlockFile(File file, String content) {
        // Overwrites the whole file with the given text; write errors are ignored.
        try { FileWriter w = new FileWriter(file); w.write(content); w.close();
        } catch (Exception ignored) {}
    }

    private boolean isTodayAdUnlocked() {
        // The ad unlock holds the date it was earned, so it stops matching when the local date
        // changes.
        String saved = readUnlockFile(new File(getUnlockDir(), "ad_unlock.dat"));
        return getTodayKey().equals(saved);
    }

    private void markTodayAdUnlocked() {
        writeUnlockFile(new File(getUnlockDir(), "ad_unlock.dat"), getTodayKey());
    }

    private boolean isTaskPasswordValid(String rwPass) {
        // An empty or missing config password never counts as a valid task unlock.
        if (rwPass == null || rwPass.isEmpty()) return false;
        String saved = readUnlockFile(new File(getUnlockDir(), "task_unlock.dat"));
        return rwPass.equals(saved);
    }

    private void markTaskUnlocked(String pwd) {
        writeUnlockFile(new File(getUnlockDir(), "task_unlock.dat"), pwd);
    }

    private String getTodayKey() {
        // Formats the current date as yyyy-MM-dd in the device time zone, so the key changes at
        // local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static void log(String text) {
        // All debug output of this class uses one fixed log tag.
        Log.d("yingmanhelog" , text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every queued and running call on the shared client when the activity is
        // destroyed.
        if (client != null) client.dispatcher().cancelAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Clears the in-progress flag so onResume does not check again, and both outcomes
            // reset the dialog guard so a later check can prompt once more.
            permissionRequestInProgress = false;
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                hasShownPermissionDialog = false;
                Toasty.success(this, "权限获取成功", Toasty.LENGTH_SHORT, true).show();
            } else {
                hasShownPermissionDialog = false;
                Toasty.warning(this, "权限获取失败，部分功能可能受限", Toasty.LENGTH_LONG, true).show();
            }
        }
    }
}
