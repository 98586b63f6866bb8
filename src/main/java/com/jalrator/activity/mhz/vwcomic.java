/*
 * A comic reader screen. It takes a comic id, title and cover from the launching intent and
 * restores the last chapter and position from a progress file named after the title. It then
 * fetches the chapter list from a remote JSON endpoint, and for the chosen chapter fetches its
 * image list into a vertical RecyclerView. Chapter id, position, the HTTP client, the main-thread
 * handler and the list views are static, so the static setComiclists and setShowcontrol can reach
 * them. onCreate must build views, handler and client before the first request, and progress is
 * written every 1024 ms and on pause.
 */
package com.jalrator.activity.mhz;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.mhz.chapter;
import com.jalrator.adapter.mhz.image;
import com.jalrator.list.mhz.list_chapter;
import com.jalrator.list.mhz.list_image;
import com.jalrator.util.AnimationUtils;
import com.jalrator.util.mhz.FileUtils;
import com.jalrator.util.mhz.MaterialDialog;
import com.jalrator.util.load;
import com.jalrator.util.mhz.StringExtractor;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vwcomic extends BaseActivity {

    private static final String TAG = "vwcomic";
    /**
     * Applied separately to connect, read and write. An expired timeout reaches onFailure as a
     * SocketTimeoutException, which handleNetworkError reports as a timeout.
     */
    private static final int NETWORK_TIMEOUT = 15; // 网络超时时间(秒)
    private static final int MAX_RETRY_COUNT = 3; // 最大重试次数

    /**
     * Null means no chapter chosen yet, in which case parseAndDisplayChapters takes the first
     * valid id it meets. The auto-save loop only writes it when it is non-null, non-empty and does
     * not contain the text null.
     */
    public static String chapterid; // 主要的章节ID变量
    /**
     * Index into chapterList, which holds the server's chapters in reversed order. The previous
     * and next buttons keep it within 0 to size minus 1.
     */
    public static int chapterposition;
    /**
     * showchapter records whether the chapter panel is open, so the back key can close it before
     * leaving. showcontrol records whether the control bar is visible, for setShowcontrol to
     * toggle.
     */
    public static boolean showchapter, showcontrol = true;
    private int thisads;
    public static int errads;
    public static String comicTitle;

    // 控件
    private TextView comicbt;
    public static LinearLayout control;
    private ImageView close;
    private LinearLayout chapterlayout;
    /**
     * Static so the static setComiclists and parseAndDisplayImages can attach a new image adapter.
     */
    public static RecyclerView chapterlists, comiclists;

    // 工具类
    public static OkHttpClient client;
    private MaterialDialog materialDialog;
    /**
     * Bound to the main looper so the static network callbacks can post UI work. It also drives
     * the auto-save loop, which onDestroy stops by removing all callbacks.
     */
    public static Handler handler;
    private String savePath;
    public String comicID, comicPic;
    public static List<list_chapter> chapterList;
    private FileUtils fileUtils;

    // 状态管理
    private boolean isLoadingChapter = false;
    /**
     * Guards against duplicate requests. Callbacks clear them on the OkHttp thread as soon as a
     * response or failure arrives, before any UI work is posted.
     */
    private boolean isLoadingImages = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 允许布局超出屏幕边界
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.mhz_vwcomic);

        // 初始化组件
        initializeViews();
        // Views come first because handleIntentData writes the title view, and the client must
        // exist before setchapter sends its request.
        initializeData();
        setupOkHttpClient();

        // 获取传递的数据
        handleIntentData();
        // handleIntentData calls finish() when the id is missing, and this return stops a request
        // from being sent with a null comicID.
        if (isFinishing()) return;
        setchapter(this);
        // 设置点击事件
        setclick();

        // 开始自动保存进度
        startAutoSaveProgress();
    }

    /**
     * 初始化视图组件
     */
    private void initializeViews() {
        materialDialog = new MaterialDialog(this);
        savePath = String.valueOf(getExternalFilesDir(null));
        fileUtils = new FileUtils();

        comicbt = findViewById(R.id.comicbt);
        control = findViewById(R.id.control);
        close = findViewById(R.id.close);
        chapterlayout = findViewById(R.id.chapterlayout);
        chapterlists = findViewById(R.id.chapterlists);
        comiclists = findViewById(R.id.comiclist);
    }

    /**
     * 初始化数据结构
     */
    private void initializeData() {
        chapterList = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 配置OkHttp客户端
     */
    private void setupOkHttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 处理传入的Intent数据
     */
    private void handleIntentData() {
        // Any failure here finishes the activity before onCreate goes on, which the isFinishing
        // check relies on.
        if (getIntent() == null) {
            Toasty.error(this, "该漫画不存在！", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }

        // 获取漫画信息
        comicID = getIntent().getStringExtra("comicID");
        comicPic = getIntent().getStringExtra("comicPic");
        comicTitle = getIntent().getStringExtra("comicTitle");

        // 验证comicID
        if (comicID == null || comicID.isEmpty()) {
            Toasty.error(this, "漫画ID无效！", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }

        // 加载保存的进度
        loadSavedProgress();

        // 设置标题
        if (comicTitle != null) {
            comicbt.setText(comicTitle);
        }

        // 日志记录
        Log.d(TAG, "漫画id: " + comicID + ", 漫画图片: " + comicPic + ", 漫画标题: " + comicTitle);
    }

    /**
     * 加载保存的进度
     */
    private void loadSavedProgress() {
        if (fileUtils == null || comicTitle == null) {
            return;
        }

        try {
            // For a title of Foo this reads savePath/ls/Foo.txt.
            String progressFilePath = savePath + "/ls/" + comicTitle + ".txt";
            if (FileUtils.fileExists(progressFilePath)) {
                String content = FileUtils.readFileToString(progressFilePath);

                if (content != null && !content.isEmpty()) {
                    new StringExtractor();
                    // Takes the text between the markers, so content ending in
                    // chapterid(42)position(3) gives 42 and 3. onPause saves even when chapterid
                    // is null, which StringBuilder writes as the text null, and the check below
                    // turns that back into a real null.
                    chapterid = StringExtractor.extract(content, "chapterid(", ")");
                    if (chapterid == null || chapterid.contains("null") || chapterid.isEmpty()) {
                        chapterid = null;
                    }

                    // 加载章节位置
                    String positionStr = StringExtractor.extract(content, "position(", ")");
                    if (positionStr != null && !positionStr.isEmpty()) {
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // handles by resetting both fields.
                        chapterposition = Integer.parseInt(positionStr);
                    }
                }
            }
        } catch (Exception e) {
            // Falling back to null and 0 lets the chapter loader pick its default chapter instead
            // of aborting the screen.
            Log.e(TAG, "加载保存进度失败: " + e.getMessage());
            // 不抛出异常，继续执行
            chapterid = null;
            chapterposition = 0;
        }
    }

    /**
     * 开始自动保存进度
     */
    private void startAutoSaveProgress() {
        // The first run is posted at once, and each run reposts itself 1024 ms later only while
        // comicID and comicTitle are valid. Once they become invalid the loop stops for good.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 检查漫画信息是否有效
                if (comicID != null && !comicID.isEmpty() && comicTitle != null) {
                    // 确保chapterid有效再保存
                    if (chapterid != null && !chapterid.isEmpty() && !chapterid.contains("null")) {
                        saveProgress();
                    }
                    handler.postDelayed(this, 1024);
                }
            }
        });
    }
    /**
     * 保存阅读进度
     */
    private void saveProgress() {
        try {
            // Writes a single line such as title(A)img(p.jpg)id(7)chapterid(42)position(3).
            // loadSavedProgress reads back only the chapterid and position fields.
            StringBuilder content = new StringBuilder();
            content.append("title(").append(comicTitle).append(")");
            content.append("img(").append(comicPic).append(")");
            content.append("id(").append(comicID).append(")");
            content.append("chapterid(").append(chapterid).append(")");
            content.append("position(").append(chapterposition).append(")");

            FileUtils.createFile(savePath + "/ls/" + comicTitle + ".txt", content.toString());
        } catch (Exception e) {
            Log.e(TAG, "保存进度失败: " + e.getMessage());
        }
    }

    /**
     * 检查网络连接状态
     */
    private boolean isNetworkConnected(Context context) {
        // Returns true only when an active network is reported as connected; a missing service or
        // any exception gives false.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "检查网络状态失败: " + e.getMessage());
        }
        return false;
    }

    /**
     * 切换控制面板显示状态
     */
    public static void setShowcontrol() {
        // The static control must already be bound by a live reader, and showcontrol decides which
        // way the toggle goes.
        if (showcontrol) {
            AnimationUtils.fadeOut(control, 150, true);
            control.setVisibility(View.GONE);
            showcontrol = false;
        } else {
            AnimationUtils.fadeIn(control, 150, true);
            control.setVisibility(View.VISIBLE);
            showcontrol = true;
        }
    }

    /**
     * 加载章节列表
     */
    private void setchapter(Context context) {
        // 防止重复请求
        if (isLoadingChapter) {
            // While a chapter request is in flight, further calls do nothing.
            return;
        }

        isLoadingChapter = true;

        // A modal loading dialog is opened here, and every exit path of the callback below closes
        // it with load.closeload.
        load.show(context, "正在获取章节中...", false);

        Request request = new Request.Builder()
                .get()
                .url("https://api.comicsource.example/bqgmh/bqgmh.php?type=chapterlist&comicid=" + comicID)
                .build();

        // enqueue runs the callback on an OkHttp worker thread, so each UI step is wrapped in
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoadingChapter = false;

                runOnUiThread(() -> {
                    load.closeload();
                    handleNetworkError(context, "章节获取失败", e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isLoadingChapter = false;

                try {
                    if (!response.isSuccessful()) {
                        runOnUiThread(() -> {
                            load.closeload();
                            Toasty.error(context, "服务器响应错误: " + response.code(),
                                    Toast.LENGTH_LONG, true).show();
                        });
                        return;
                    }

                    // The body can only be read once; the finally block closes the response on
                    // every path.
                    String responseBody = response.body() != null ? response.body().string() : null;

                    if (responseBody == null || responseBody.isEmpty()) {
                        runOnUiThread(() -> {
                            load.closeload();
                            Toasty.error(context, "未获取到章节数据",
                                    Toast.LENGTH_SHORT, true).show();
                        });
                        return;
                    }

                    // Expects an object with a list array of entries holding title and chapterid.
                    // Malformed text throws JSONException, caught below, while a missing or
                    // non-array list is treated as empty by optJSONArray.
                    JSONObject datas = new JSONObject(responseBody);
                    JSONArray dataArray = datas.optJSONArray("list");

                    if (dataArray == null || dataArray.length() == 0) {
                        runOnUiThread(() -> {
                            load.closeload();
                            Toasty.warning(context, "暂无章节数据",
                                    Toast.LENGTH_SHORT, true).show();
                        });
                        return;
                    }

                    // 解析章节数据
                    parseAndDisplayChapters(context, dataArray);

                } catch (JSONException e) {
                    Log.e(TAG, "解析章节数据失败: " + e.getMessage());
                    runOnUiThread(() -> {
                        load.closeload();
                        Toasty.error(context, "数据解析失败",
                                Toast.LENGTH_SHORT, true).show();
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 解析并显示章节数据
     */
    private void parseAndDisplayChapters(Context context, JSONArray dataArray) {
        try {
            // Cleared first so that a repeated load does not append duplicates.
            chapterList.clear();

            // 从后向前遍历
            for (int i = dataArray.length() - 1, j = 0; i >= 0; i--, j++) {
                JSONObject chapterData = dataArray.optJSONObject(i);
                if (chapterData != null) {
                    String title = chapterData.optString("title", "未知章节");
                    String chapId = chapterData.optString("chapterid", "");

                    // 没有保存的章节时使用首个有效章节ID
                    if (chapterid == null && !chapId.isEmpty()) {
                        chapterid = chapId;
                    }

                    chapterList.add(new list_chapter(title, chapId, j));
                }
            }

            // The adapter is built on the UI thread with the activity passed in. The image load
            // for the restored or default chapter starts only after the dialog is closed.
            runOnUiThread(() -> {
                try {
                    chapter chapterAdapter = new chapter(context, chapterList, vwcomic.this);
                    chapterlists.setAdapter(chapterAdapter);
                    chapterlists.setLayoutManager(new LinearLayoutManager(context,
                            LinearLayoutManager.VERTICAL, false));

                    load.closeload();

                    // 如果有有效的章节ID，自动加载该章节图片
                    if (chapterid != null && !chapterid.isEmpty()) {
                        // Passing this activity matters because setComiclists casts its activity
                        // argument to vwcomic to reach the loading flag.
                        setComiclists(context, chapterid, vwcomic.this);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "显示章节列表失败: " + e.getMessage());
                    Toasty.error(context, "显示章节失败", Toast.LENGTH_SHORT, true).show();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "解析章节列表失败: " + e.getMessage());
            runOnUiThread(() -> {
                load.closeload();
                Toasty.error(context, "章节数据处理失败", Toast.LENGTH_SHORT, true).show();
            });
        }
    }

    /**
     * 加载漫画图片列表
     */
    public static void setComiclists(Context context, String chapterId, Activity activity) {
        if (chapterId == null || chapterId.isEmpty()) {
            Toasty.warning(context, "章节ID无效", Toast.LENGTH_SHORT, true).show();
            return;
        }

        Log.d(TAG, "获取漫画图片，章节ID: " + chapterId);

        // 获取当前实例的加载状态
        vwcomic instance = (vwcomic) activity;
        // The guard is per instance, while the client, handler and image list view it uses are
        // static.
        if (instance.isLoadingImages) {
            return;
        }

        instance.isLoadingImages = true;

        load.show(context, "正在加载漫画中...", false);

        Request request = new Request.Builder()
                .get()
                .url("https://api.comicsource.example/bqgmh/bqgmh.php?type=comicimage&chapterid=" + chapterId)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ((vwcomic) activity).isLoadingImages = false;

                // Posting to the main-looper handler does the job of runOnUiThread here, because
                // this code runs inside a static method.
                handler.post(() -> {
                    load.closeload();
                    handleNetworkError(context, "漫画获取失败", e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ((vwcomic) activity).isLoadingImages = false;

                try {
                    if (!response.isSuccessful()) {
                        handler.post(() -> {
                            load.closeload();
                            Toasty.error(context, "服务器响应错误: " + response.code(),
                                    Toast.LENGTH_LONG, true).show();
                        });
                        return;
                    }

                    String responseBody = response.body() != null ? response.body().string() : null;

                    if (responseBody == null || responseBody.isEmpty()) {
                        handler.post(() -> {
                            load.closeload();
                            Toasty.error(context, "未获取到漫画数据",
                                    Toast.LENGTH_SHORT, true).show();
                        });
                        return;
                    }

                    // Expects an object with a list array whose entries carry imgurl; the error
                    // handling mirrors the chapter request.
                    JSONObject datas = new JSONObject(responseBody);
                    JSONArray dataArray = datas.optJSONArray("list");

                    if (dataArray == null || dataArray.length() == 0) {
                        handler.post(() -> {
                            load.closeload();
                            Toasty.warning(context, "该章节暂无图片",
                                    Toast.LENGTH_SHORT, true).show();
                        });
                        return;
                    }

                    // 解析图片数据
                    parseAndDisplayImages(context, dataArray);

                } catch (JSONException e) {
                    Log.e(TAG, "解析漫画数据失败: " + e.getMessage());
                    handler.post(() -> {
                        load.closeload();
                        Toasty.error(context, "数据解析失败", Toast.LENGTH_SHORT, true).show();
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 解析并显示图片数据
     */
    private static void parseAndDisplayImages(Context context, JSONArray dataArray) {
        try {
            List<list_image> imageList = new ArrayList<>();

            // 从后向前遍历
            for (int i = dataArray.length() - 1, j = 0; i >= 0; i--, j++) {
                JSONObject imageData = dataArray.optJSONObject(i);
                if (imageData != null) {
                    String imageUrl = imageData.optString("imgurl", "");
                    if (!imageUrl.isEmpty()) {
                        imageList.add(new list_image(imageUrl));
                    }
                }
            }

            // 更新UI
            handler.post(() -> {
                try {
                    if (imageList.isEmpty()) {
                        load.closeload();
                        Toasty.warning(context, "未找到有效图片", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    // A fresh adapter replaces the previous chapter's images outright.
                    image imageAdapter = new image(context, imageList);
                    comiclists.setAdapter(imageAdapter);
                    comiclists.setLayoutManager(new LinearLayoutManager(context,
                            LinearLayoutManager.VERTICAL, false));

                    load.closeload();

                } catch (Exception e) {
                    Log.e(TAG, "显示漫画图片失败: " + e.getMessage());
                    // 确保关闭对话框
                    load.closeload();
                    Toasty.error(context, "显示漫画失败", Toast.LENGTH_SHORT, true).show();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "解析漫画列表失败: " + e.getMessage());
            handler.post(() -> {
                load.closeload();
                Toasty.error(context, "漫画数据处理失败", Toast.LENGTH_SHORT, true).show();
            });
        }
    }

    /**
     * 处理网络错误
     */
    private static void handleNetworkError(Context context, String operation, IOException e) {
        // A timeout during the chapter load, for example, produces 章节获取失败！请求超时，请检查网络连接.
        String errorMessage = operation + "！";

        // A timeout is recognised by exception type. The other cases match message text, and
        // anything else gets the generic hint.
        if (e instanceof SocketTimeoutException) {
            errorMessage += "请求超时，请检查网络连接";
        } else if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
            errorMessage += "无法连接服务器，请检查网络";
        } else if (e.getMessage() != null
                && e.getMessage().toLowerCase(Locale.ROOT).contains("network is unreachable")) {
            errorMessage += "网络不可用，请检查网络设置";
        } else {
            errorMessage += "请检查网络是否连接";
        }

        Log.e(TAG, operation + ": " + e.getMessage());
        Toasty.error(context, errorMessage, Toast.LENGTH_LONG, true).show();
    }

    /**
     * 设置点击事件
     */
    private void setclick() {
        // 返回按钮
        findViewById(R.id.end).setOnClickListener(view -> finish());

        // 关闭章节列表
        close.setOnClickListener(view -> {
            // Both the close button and a tap on the panel's own background hide it and clear the
            // flag the back key checks.
            showchapter = false;
            AnimationUtils.fadeOutSlideDown(chapterlayout, 350, true);
        });

        chapterlayout.setOnClickListener(view -> {
            showchapter = false;
            AnimationUtils.fadeOutSlideDown(chapterlayout, 350, true);
        });

        // 上一章
        findViewById(R.id.syz).setOnClickListener(view -> {
            if (chapterList == null || chapterList.isEmpty()) {
                Toasty.warning(this, "章节列表为空", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // Position 0 is the first entry of chapterList, so there is nothing before it.
            if (chapterposition <= 0) {
                Toasty.warning(this, "没有上一章了！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // chapterid changes before the images arrive, so the auto-save loop records the new
            // chapter straight away. notifyDataSetChanged makes the chapter adapter rebind against
            // the new state.
            chapterposition--;
            chapterid = chapterList.get(chapterposition).getChapterID();
            if (chapterlists.getAdapter() != null) {
                chapterlists.getAdapter().notifyDataSetChanged();
            }
            setComiclists(this, chapterList.get(chapterposition).getChapterID(), this);
        });

        // 下一章
        findViewById(R.id.xyz).setOnClickListener(view -> {
            if (chapterList == null || chapterList.isEmpty()) {
                Toasty.warning(this, "章节列表为空", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // size minus 1 is the last valid index; with 5 chapters, position 4 stops here.
            if (chapterposition >= chapterList.size() - 1) {
                Toasty.warning(this, "没有下一章了！", Toast.LENGTH_SHORT, true).show();
                return;
            }

            chapterposition++;
            chapterid = chapterList.get(chapterposition).getChapterID();
            if (chapterlists.getAdapter() != null) {
                chapterlists.getAdapter().notifyDataSetChanged();
            }
            setComiclists(this, chapterList.get(chapterposition).getChapterID(), this);
        });

        // 打开章节列表
        findViewById(R.id.more).setOnClickListener(view -> {
            showchapter = true;
            AnimationUtils.fadeInSlideUp(chapterlayout, 350, true);
        });
    }

    /**
     * 处理返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open chapter panel first and otherwise finishes; other keys take the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showchapter) {
                showchapter = false;
                AnimationUtils.fadeOutSlideDown(chapterlayout, 350, true);
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 资源清理方法
     */
    @Override
    protected void onDestroy() {
        // The statics outlive this instance, so they are reset for the next reader that opens.
        super.onDestroy();

        // 重置静态变量
        chapterid = null;
        chapterposition = 0;
        showchapter = false;
        showcontrol = true;
        isLoadingChapter = false;
        isLoadingImages = false;
        // A reader opened again before this one is destroyed owns the fields by now.
        if (control == findViewById(R.id.control)) {
            control = null;
            chapterlists = null;
            comiclists = null;
        }

        // 清理Handler
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // 清理列表
        if (chapterList != null) {
            chapterList.clear();
            chapterList = null;
        }

        // 取消网络请求
        if (client != null) {
            // Cancelled calls finish through their callbacks' onFailure.
            client.dispatcher().cancelAll();
        }

        // 清理对话框
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
        // Closes any loading dialog that a cancelled request left open.
        load.closeload();

        Log.d(TAG, "vwcomic Activity destroyed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 保存当前阅读进度
        if (comicID != null && !comicID.isEmpty() && comicTitle != null) saveProgress();
    }
}
