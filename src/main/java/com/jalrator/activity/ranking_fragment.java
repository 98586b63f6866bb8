/*
 * Shows one ranking list of models with their spec and CPU, GPU, memory, UX and total scores,
 * fetched over HTTP with OkHttp and shown in a RecyclerView. newInstance stores the ranking type
 * in the arguments, onCreate reads it back and builds the client, and onViewCreated either
 * rebuilds the list from cachedData or calls loadData. loadData sends the request and parses
 * either a bare JSON array or an object that holds a data or list array. It then moves to the UI
 * thread to show rows or a message in the empty view. cachedData and loadFailed belong to the
 * fragment instance, so they outlive its view when the view is destroyed and recreated.
 */
package com.jalrator.activity;

import android.annotation.SuppressLint;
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
import com.jalrator.adapter.ranking_adapter;
import com.jalrator.list.list_ranking;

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

public class ranking_fragment extends Fragment {

    /**
     * Key under which newInstance stores the ranking type and onCreate reads it back.
     */
    private static final String ARG_TYPE = "type";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Sent as the type query value; it becomes "android" only when arguments exist but lack the
     * key, and stays null when no arguments were set.
     */
    private String type;
    private OkHttpClient client;

    //缓存
    private List<list_ranking> cachedData = null;
    //网络缓存失败标记
    private boolean loadFailed = false;

    /**
     * Putting the type in the arguments bundle instead of a field lets the framework recreate the
     * fragment with the same type.
     */
    public static ranking_fragment newInstance(String type) {
        ranking_fragment fragment = new ranking_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString(ARG_TYPE, "android");
        }
        // One client per fragment instance: 15 s to connect, 30 s to read, with OkHttp retrying on
        // connection failures.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ranking_list, container, false);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.ranking_recycler);
        progressBar = view.findViewById(R.id.ranking_progress);
        emptyView = view.findViewById(R.id.ranking_empty);

        // A layout manager must be set or the RecyclerView lays out no rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setNestedScrollingEnabled(true);

        // 只要缓存有数据，就直接显示（不管是否上次加载失败）
        if (cachedData != null) {
            // A new adapter is built over the cached list on each view recreation; when cachedData
            // is null and loadFailed is true neither branch runs, so no request is sent and the
            // new view keeps its layout defaults.
            showCachedData();
        } else if (!loadFailed) {
            // 第一次进入，加载数据
            loadData();
        }
    }

    //显示缓存数据
    @SuppressLint("NotifyDataSetChanged")
    private void showCachedData() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter is rebuilt because each recreated view has a fresh RecyclerView with no
        // adapter.
        ranking_adapter adapter = new ranking_adapter(cachedData, requireContext());
        recyclerView.setAdapter(adapter);
    }

    //加载数据
    @SuppressLint("NotifyDataSetChanged")
    private void loadData() {
        // Loading state: only the progress bar is visible until a callback replaces it.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        String apiUrl = "https://api.zxki.cn/api/ranking?type=" + type;
        // The User-Agent header is taken from main.User_Agent.
        Request request = new Request.Builder().get()
                .header("User-Agent", main.User_Agent)
                .url(apiUrl)
                .build();

        // enqueue runs the callbacks on OkHttp background threads, so every view change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // isAdded is checked before requireActivity, which throws once detached, and again
                // inside the posted block because the fragment can detach before it runs.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // Setting loadFailed means a later view recreation does not retry on its own
                    // unless a cache exists.
                    loadFailed = true;
                    progressBar.setVisibility(View.GONE);
                    emptyView.setText("网络错误，请重试");
                    emptyView.setVisibility(View.VISIBLE);
                    Toasty.error(requireContext(), "请求失败: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A detached fragment still closes the response so its connection is released.
                if (!isAdded()) {
                    response.close();
                    return;
                }
                if (response.body() == null) {
                    requireActivity().runOnUiThread(() -> {
                        if (!isAdded()) return;
                        loadFailed = true;
                        progressBar.setVisibility(View.GONE);
                        emptyView.setText("服务器返回为空");
                        emptyView.setVisibility(View.VISIBLE);
                    });
                    return;
                }

                String result;
                try {
                    // trim drops leading whitespace so the startsWith check sees the first real
                    // character.
                    result = response.body().string().trim();
                } catch (IOException e) {
                    // A read failure takes the same path as a network failure: error text in the
                    // empty view plus an error toast.
                    onFailure(call, e);
                    return;
                }
                List<list_ranking> tempList = new ArrayList<>();

                try {
                    JSONArray jsonArray;
                    // "[{...}]" is parsed as the list directly; "{"data":[...]}" uses data;
                    // "{"list":[...]}" is used only when data is absent; an object with neither
                    // leaves jsonArray null and tempList empty.
                    if (result.startsWith("[")) {
                        jsonArray = new JSONArray(result);
                    } else {
                        JSONObject object1 = new JSONObject(result);
                        jsonArray = object1.optJSONArray("data");
                        if (jsonArray == null) {
                            jsonArray = object1.optJSONArray("list");
                        }
                    }
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // A missing rank falls back to the 1-based position, so the third
                            // element without rank gets 3; missing texts become "" and missing
                            // scores 0.
                            int rank = object.optInt("rank", i + 1);
                            String model = object.optString("model", "");
                            String spec = object.optString("spec", "");
                            int cpu = object.optInt("cpu", 0);
                            int gpu = object.optInt("gpu", 0);
                            // The mem and ux keys fill the memory and system fields.
                            int memory = object.optInt("mem", 0);
                            int system = object.optInt("ux", 0);
                            int total = object.optInt("total", 0);
                            tempList.add(new list_ranking(rank, model, spec, cpu, gpu, memory, system, total));
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; rows added before a bad element stay in
                    // tempList, while an unparsable body leaves it empty.
                    e.printStackTrace();
                }

                //只有成功获取数据才更新缓存
                if (!tempList.isEmpty()) {
                    // Only a non-empty result replaces the cache, so an empty or broken response
                    // keeps any older cached list.
                    cachedData = tempList;
                    loadFailed = false;
                }

                // getActivity is used here because requireActivity would throw if the fragment
                // detached during parsing.
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    // Both an empty array and a parse failure end here, showing "暂无数据" and marking
                    // the load as failed.
                    if (tempList.isEmpty()) {
                        loadFailed = true;
                        emptyView.setText("暂无数据");
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        // tempList is the same list object that was just stored in cachedData.
                        ranking_adapter adapter = new ranking_adapter(tempList, requireContext());
                        recyclerView.setAdapter(adapter);
                    }
                });
            }
        });
    }
}
