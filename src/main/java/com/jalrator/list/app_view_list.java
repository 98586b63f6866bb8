/*
 * Shows one category tab as a grid of apps, taken from a remote JSON list that is fetched once and
 * kept in static fields shared by every instance. preloadApps starts the download on an OkHttp
 * thread, and parseJson turns the array into list_app entries. notifyPending then posts every
 * queued callback to the main thread. Once its view exists, each fragment calls getAppsAsync,
 * which either answers at once from the cache or queues a callback. The fragment then filters the
 * list by its position through getCategory and binds an appadapter whose long presses go to a
 * FavActionListener.
 */
package com.jalrator.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jalrator.R;
import com.jalrator.activity.main;
import com.jalrator.adapter.appadapter;

import java.util.ArrayList;
import java.util.List;

//appview的app列表
public class app_view_list extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final String REMOTE_URL =
        "https://app.example/yingmantool/applist.json";

    /**
     * This is the category this tab shows, read from the arguments in onCreate; 0 means all apps.
     */
    private int position;
    private RecyclerView recyclerView;
    private View loadingView;
    private View emptyView;
    private appadapter adapter;
    private FavActionListener favActionListener;

    /** 全量应用列表缓存（所有 Fragment 共享，只加载一次） */
    private static List<list_app> sAllAppsCache = null;
    /**
     * Set while a request is in flight, so preloadApps and getAppsAsync do not start a second one.
     * It is cleared on both success and failure, which lets a later call retry.
     */
    private static boolean sIsLoading = false;
    /**
     * Holds callbacks from fragments that asked before the data arrived. It is guarded by
     * synchronizing on the list itself and is emptied by notifyPending.
     */
    private static final List<Runnable> sPendingCallbacks = new ArrayList<>();

    /** OkHttpClient 单例 */
    private static okhttp3.OkHttpClient sHttpClient;

    /**
     * The shared client is built on first use, with 10-second connect and read timeouts and retry
     * on connection failure.
     */
    private static okhttp3.OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return sHttpClient;
    }

    /**
     * The category goes into the argument bundle so it is still available when the fragment is
     * recreated.
     */
    public static app_view_list newInstance(int position) {
        app_view_list fragment = new app_view_list();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /** 设置长按收藏/取消收藏回调 */
    public void setFavActionListener(FavActionListener listener) {
        this.favActionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_view_list, container, false);
        recyclerView = rootView.findViewById(R.id.applist);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is loaded only when the layout supplied the RecyclerView.
        if (recyclerView != null) {
            loadAndShowApps();
        }
    }

    // ==================== 全量加载（所有分类只加载一次） ====================

    /**
     * 应用列表异步数据接口
     */
    private interface OnAppsReadyListener {
        void onReady(List<list_app> apps);
    }

    /**
     * 静态预加载：提前发起网络请求。
     */
    public static void preloadApps() {
        // Returns early when data is already cached or a request is pending, so calls from many
        // tabs do not each start a download.
        if (sAllAppsCache != null || sIsLoading) {
            return;
        }
        sIsLoading = true;

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(REMOTE_URL)
                .get()
                .build();
        // enqueue runs the request off the main thread, and both callbacks run on an OkHttp worker
        // thread. That is why notifyPending posts back to the main looper.
        getHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // The cache stays null, so each waiting callback shows the load-failed toast, and
                // the next getAppsAsync starts a new request.
                sIsLoading = false;
                // 网络失败不 fallback，缓存保持为空
                notifyPending();
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response)
                    throws java.io.IOException {
                try {
                    if (response.body() != null) {
                        String json = response.body().string();
                        // The cache is assigned only after parseJson returns the complete list. A
                        // missing body or a parse error leaves it null.
                        sAllAppsCache = parseJson(json);
                    }
                } catch (Exception e) {
                    main.log("解析远程应用列表失败: " + e.getMessage());
                } finally {
                    // This runs whether parsing succeeded or not, so queued callbacks are always
                    // handed off.
                    sIsLoading = false;
                    notifyPending();
                }
            }
        });
    }

    /**
     * 解析 JSON 为应用列表
     */
    private static List<list_app> parseJson(String json) throws org.json.JSONException {
        // Expects a top-level JSON array of objects. Any other shape throws JSONException, which
        // onResponse catches and logs.
        List<list_app> apps = new ArrayList<>();
        org.json.JSONArray jsonArray = new org.json.JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            org.json.JSONObject obj = jsonArray.getJSONObject(i);
            String name = obj.optString("name", "");
            String desc = obj.optString("desc", "");
            String url = obj.optString("url", "");
            String extra = obj.optString("extra", "");
            String icon = obj.optString("icon", "");
            int type = obj.optInt("type", 0);
            // className defaults to null rather than ''. The literal text "null" counts as absent:
            // className becomes null, and url and extra become ''.
            String className = obj.optString("className", null);
            if ("null".equals(className)) className = null;
            if (url != null && "null".equals(url)) url = "";
            if (extra != null && "null".equals(extra)) extra = "";
            // The constructor stores its third argument in appurl and its fourth in putExtra, so
            // the JSON url and extra values end up in the fields of those names.
            apps.add(new list_app(name, desc, url, extra, icon, type, className));
        }
        main.log("远程应用数量：" + apps.size());
        return apps;
    }

    /**
     * 加载完毕后，通知所有等待中的 Fragment 显示数据
     */
    private static void notifyPending() {
        // Callbacks are posted to the main thread rather than run here because they touch views
        // and Toast. The list is cleared under the same lock, so no callback is posted twice.
        synchronized (sPendingCallbacks) {
            for (Runnable r : sPendingCallbacks) {
                new Handler(Looper.getMainLooper()).post(r);
            }
            sPendingCallbacks.clear();
        }
    }

    /**
     * 异步获取应用列表 —— 如果缓存已就绪，直接回调；否则等待加载完成后回调。
     */
    private void getAppsAsync(OnAppsReadyListener listener) {
        // This is the fast path without locking: a ready cache is delivered at once on the
        // caller's thread.
        if (sAllAppsCache != null) {
            listener.onReady(sAllAppsCache);
            return;
        }

        // 缓存未就绪，注册回调等待加载完成
        synchronized (sPendingCallbacks) {
            // The cache is checked again under the lock in case notifyPending already drained the
            // queue after the first check. Without this, a callback added now would never run.
            if (sAllAppsCache != null) {
                listener.onReady(sAllAppsCache);
                return;
            }
            sPendingCallbacks.add(() -> {
                // The queued callback reads the static cache when it runs, so it sees the outcome
                // of the download. A null cache means failure and shows a toast if the fragment is
                // still attached.
                if (sAllAppsCache != null) {
                    listener.onReady(sAllAppsCache);
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), "应用列表加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 如果还没开始加载，启动一次
        if (!sIsLoading) {
            // A download starts only if none is running, as on a retry after an earlier failure.
            preloadApps();
        }
    }

    // ==================== 按分类筛选 ====================

    /**
     * 根据应用标题和描述进行自动分类
     * 0=全部, 1=漫画, 2=影视, 3=小说, 4=写真, 5=工具
     */
    private static int getCategory(list_app app) {
        // Title and description are joined with a space and lowercased, so Latin keywords such as
        // cosplay match in any case.
        String strTitle = app.getApptitle();
        String strDesc = app.getAppdesc();
        String title = ((strTitle != null ? strTitle : "")
                + " "
                + (strDesc != null ? strDesc : "")).toLowerCase();

        // ===== 小说 =====
        if (title.contains("小说") || title.contains("阅读")) {
            return 3;
        }

        // ===== 漫画 =====
        if (title.contains("漫画")
                && !title.contains("动漫") && !title.contains("动画")) {
            return 1;
        }
        // A bare 漫 counts as comic unless it is part of 动漫, 动画, 浪漫, 烂漫 or 漫剧. Text like '漫剧' then
        // reaches the video check, which matches on 剧.
        if (title.contains("漫")
                && !title.contains("动漫") && !title.contains("动画")
                && !title.contains("浪漫") && !title.contains("烂漫") && !title.contains("漫剧")) {
            return 1;
        }

        // ===== 写真 =====
        if (title.contains("写真") || title.contains("cosplay")
                || title.contains("coser") || title.contains("穿搭")
                || title.contains("秀人") || title.contains("尤物")
                || title.contains("美女")) {
            return 4;
        }

        // ===== 影视 =====
        boolean isVideo = title.contains("电影") || title.contains("电视剧") || title.contains("短剧")
                || title.contains("动漫") || title.contains("动画")
                || title.contains("影视") || title.contains("樱花")
                || title.contains("次元") || title.contains("剧")
                || title.contains("视频") || title.contains("橘子");
        // Anything unmatched becomes 5 (tools). This method never returns 0, so callers treat
        // category 0 as 'all'.
        if (isVideo) {
            return 2;
        }

        // ===== 工具 =====
        return 5;
    }

    /**
     * 按分类返回应用列表。category=0 全部, 1=漫画, 2=影视, 3=小说, 4=写真, 5=工具
     */
    public static List<list_app> getAppsByCategory(int category) {
        // Returns a new list in every case, empty when no download has succeeded, so callers can
        // change it without touching the cache. The list_app items inside are still the shared
        // objects.
        if (sAllAppsCache == null) {
            return new ArrayList<>();
        }
        if (category == 0) {
            return new ArrayList<>(sAllAppsCache);
        }
        List<list_app> result = new ArrayList<>();
        for (list_app app : sAllAppsCache) {
            if (getCategory(app) == category) {
                result.add(app);
            }
        }
        return result;
    }

    // ==================== UI 渲染 ====================

    /**
     * 加载缓存并渲染 UI。position=0 全部, 1=漫画, 2=影视, 3=小说, 4=写真, 5=工具。
     *
     * 异步加载，不阻塞主线程：
     *   • 如果缓存已就绪，直接渲染
     *   • 如果缓存未就绪，通过回调在数据到达后渲染
     */
    private void loadAndShowApps() {
        // 自动获取 favActionListener：如果没有通过 setFavActionListener 手动设置，
        // 则尝试从宿主 Activity 获取
        if (favActionListener == null && getActivity() instanceof FavActionListener) {
            // Falls back to the host activity when no listener was set. A listener set later still
            // takes effect, because the long-press lambda reads the field at press time.
            favActionListener = (FavActionListener) getActivity();
        }

        getAppsAsync(appsCache -> {
            if (recyclerView == null) return;

            List<list_app> appList;
            if (position == 0) {
                // The cache is copied so the adapter gets its own list. The filter below uses the
                // same rule as getAppsByCategory.
                appList = new ArrayList<>(appsCache);
            } else {
                appList = new ArrayList<>();
                for (list_app app : appsCache) {
                    if (getCategory(app) == position) {
                        appList.add(app);
                    }
                }
            }

            Context ctx = getContext();
            if (ctx != null) {
                for (list_app app : appList) {
                    // resolveIcon updates the shared cached objects, so every tab showing the same
                    // app sees the resolved icon ID.
                    app.resolveIcon(ctx);
                }
            }

            // An empty category leaves the RecyclerView without an adapter, so nothing is drawn
            // for that tab.
            if (!appList.isEmpty() && ctx != null) {
                main.log("分类[" + position + "]应用数量：" + appList.size());
                adapter = new appadapter(appList, requireContext());
                // 设置长按回调：由 Fragment 统一转发给宿主 Activity
                adapter.setOnItemLongClickListener(app -> {
                    if (favActionListener != null) {
                        favActionListener.onAppLongPressed(app);
                    }
                });
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            }
        });
    }

    /**
     * 长按收藏/取消收藏应用的回调接口
     * 由宿主 Activity 实现，用于跨 Fragment 协调收藏操作
     */
    public interface FavActionListener {
        /** 长按了某个 app，应由宿主执行收藏或取消收藏 */
        void onAppLongPressed(list_app app);
    }
}
