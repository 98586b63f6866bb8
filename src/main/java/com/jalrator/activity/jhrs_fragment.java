/*
 * Shows one ranked list, fetched as JSON from a remote endpoint for a single `type` value, in a
 * RecyclerView. `newInstance` stores the type in the arguments, and `onCreate` reads it back and
 * builds the HTTP client. `onViewCreated` binds the views, then either redraws the cached list or
 * calls `loadData`. `loadData` sends a GET request and parses `update_time` and the `data` array
 * into `list_jhrs` items on OkHttp's background thread. It keeps a non-empty result in the cache
 * fields, then switches to the UI thread to set a `jhrs_adapter` and pass the update time to the
 * host activity. The cache and the failure flag belong to the fragment instance, so they outlive
 * its view: a recreated view reuses the data and does not retry after a failure.
 */
package com.jalrator.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.adapter.jhrs_adapter;
import com.jalrator.list.list_jhrs;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class jhrs_fragment extends Fragment {

    /**
     * Key used in the arguments Bundle; the system restores arguments when it recreates the
     * fragment, so the type survives that.
     */
    private static final String ARG_TYPE = "type";

    /**
     * Inserted as-is into the request query string by `loadData`.
     */
    private String type;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private OkHttpClient client;
    /**
     * Set only when the host activity implements the interface; otherwise it stays null and update
     * times are silently dropped.
     */
    private OnUpdateTimeListener updateTimeListener;

    // 缓存数据
    private List<list_jhrs> cachedData = null;
    /**
     * Paired with `cachedData` and written together with it, only after a load that produced at
     * least one item; `showCachedData` replays it to the listener.
     */
    private String cachedUpdateTime = null;

    /**
     * Set by every error path and by an empty result, and reset only by a successful load; while
     * it is true and no cache exists, `onViewCreated` does not start a new request.
     */
    private boolean loadFailed = false; // 标记加载失败

    public interface OnUpdateTimeListener {
        void onUpdate(String updateTime);
    }

    /**
     * Factory that passes the type through arguments rather than a constructor, because the
     * framework recreates fragments through the no-argument constructor.
     */
    public static jhrs_fragment newInstance(String type) {
        jhrs_fragment fragment = new jhrs_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The "baidu" default applies only when arguments exist but lack the key; with no
            // arguments at all, `type` stays null.
            type = getArguments().getString(ARG_TYPE, "baidu");
        }

        // 初始化 OkHttpClient
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.jhrs_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.jhrs_recycler);
        progressBar = view.findViewById(R.id.jhrs_progress);
        emptyView = view.findViewById(R.id.jhrs_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setNestedScrollingEnabled(true);

        // 获取父 Activity 的监听器
        if (getActivity() instanceof OnUpdateTimeListener) {
            // Looked up again on every view creation, so a listener from a newer host activity
            // replaces the old one.
            updateTimeListener = (OnUpdateTimeListener) getActivity();
        }

        // 如果有缓存数据，直接显示
        if (cachedData != null) {
            // The cache takes priority; without a cache, a load starts only if no earlier attempt
            // failed.
            showCachedData();
        } else if (!loadFailed) {
            // 没有缓存且未失败才加载
            loadData();
        }
    }

    /**
     * Builds a fresh adapter over the same cached list, because the new RecyclerView from this
     * view creation has none yet.
     */
    private void showCachedData() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        jhrs_adapter adapter = new jhrs_adapter(cachedData, requireContext());
        recyclerView.setAdapter(adapter);

        // 显示缓存的更新时间
        if (cachedUpdateTime != null && !cachedUpdateTime.isEmpty() && updateTimeListener != null) {
            // Skipped when the cached time is empty, which happens when the response had no
            // `update_time` field.
            updateTimeListener.onUpdate(cachedUpdateTime);
        }
    }

    /**
     * Shows the spinner and hides both the list and the message first; one of the callbacks below
     * later replaces that state.
     */
    private void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        String url = "https://api.zxki.cn/api/jhrs?type=" + type;

        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(url)
                .build();

        // `enqueue` runs the callbacks on an OkHttp worker thread, so every view change is posted
        // to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // `requireActivity` throws once the fragment is detached, so attachment is checked
                // before posting and again inside the runnable, because detachment can happen in
                // between.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    loadFailed = true; // 标记加载失败
                    progressBar.setVisibility(View.GONE);
                    emptyView.setText("网络错误，请重试");
                    emptyView.setVisibility(View.VISIBLE);
                    Toasty.error(requireContext(), "请求失败: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (!isAdded()) return;
                // A null body counts as a failure and sets the flag, so a recreated view will not
                // retry.
                if (response.body() == null) {
                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        loadFailed = true; // 标记加载失败
                        progressBar.setVisibility(View.GONE);
                        emptyView.setText("服务器返回为空");
                        emptyView.setVisibility(View.VISIBLE);
                    });
                    return;
                }

                // `string()` reads the whole body and closes it, so it is called once and the text
                // is kept.
                String jsonStr = response.body().string().trim();
                String updateTime = "";
                List<list_jhrs> listData = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    updateTime = jsonObject.optString("update_time", "");
                    JSONArray dataArray = jsonObject.optJSONArray("data");

                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Items without an `index` field take their 1-based position; the
                            // third element, for example, becomes 3.
                            int index = item.optInt("index", i + 1);
                            String title = item.optString("title", "");
                            String hot = item.optString("hot", "");
                            String urlItem = item.optString("url", "");
                            String mobilUrl = item.optString("mobilUrl", "");
                            listData.add(new list_jhrs(index, title, hot, urlItem, mobilUrl));
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are swallowed, and any items added before the exception are
                    // kept. If none were added, the empty-data branch below runs.
                    e.printStackTrace();
                }

                // 保存到缓存
                if (!listData.isEmpty()) {
                    // Written from the background thread before the UI post, so an empty or
                    // unparseable reply never overwrites an earlier good cache.
                    cachedData = listData;
                    cachedUpdateTime = updateTime;
                    loadFailed = false; // 重置失败状态
                }

                // The lambda needs an effectively final variable, and `updateTime` is reassigned
                // inside the try block.
                String finalUpdateTime = updateTime;
                FragmentActivity activity = getActivity();
                // `getActivity` is used instead of `requireActivity`, so a detached fragment
                // simply drops the result without throwing.
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    if (listData.isEmpty()) {
                        // An empty list is marked as a failure, so recreating the view does not
                        // start another request.
                        loadFailed = true; // 标记加载失败
                        emptyView.setText("暂无数据");
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        jhrs_adapter adapter = new jhrs_adapter(listData, requireContext());
                        recyclerView.setAdapter(adapter);

                        // 通知 Activity 更新时间
                        if (!finalUpdateTime.isEmpty() && updateTimeListener != null) {
                            // Called only after the list is shown and only when the response
                            // included a non-empty update time.
                            updateTimeListener.onUpdate(finalUpdateTime);
                        }
                    }
                });
            }
        });
    }
}
