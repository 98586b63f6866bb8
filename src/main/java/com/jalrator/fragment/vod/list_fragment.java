/*
 * Shows one category's videos in a two-column grid, fetched page by page from VodApi. The category
 * id comes in through the fragment arguments set by newInstance and is read once in onCreate.
 * Pull-to-refresh resets to page 1 and replaces the list, while load-more advances the page and
 * appends. Results arrive through a callback that is moved onto the UI thread, checked against the
 * fragment still being attached, and then parsed into the shared list. A failed load-more or a
 * parse error steps the page counter back, so the next attempt asks for the same page again.
 */
package com.jalrator.fragment.vod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.vod.vod_adapter;
import com.jalrator.list.list_vod;
import com.jalrator.util.VodApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 影视列表 Fragment
 * 接收 typeId 参数，加载对应分类下的影视列表，展示为网格。
 */
public class list_fragment extends Fragment {

    /**
     * Key under which newInstance stores the category id and onCreate reads it back.
     */
    private static final String ARG_TYPE_ID = "type_id";

    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;
    private vod_adapter adapter;
    /**
     * Backing list shared with the adapter; parseResult either appends to it or clears and refills
     * it.
     */
    private List<list_vod> dataList = new ArrayList<>();

    private String typeId;
    /**
     * One-based page number. It is raised before a load-more request and lowered again if that
     * request fails, so from page 3 a failed load-more asks for 4 and then falls back to 3.
     */
    private int currentPage = 1;

    /**
     * Passing the id through arguments rather than a field lets it survive the fragment being
     * recreated from its saved state.
     */
    public static list_fragment newInstance(String typeId) {
        list_fragment fragment = new list_fragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE_ID, typeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // typeId stays null when there are no arguments at all, and becomes an empty string
            // when the key is absent.
            typeId = getArguments().getString(ARG_TYPE_ID, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qimao_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.itemlist);
        smartRefreshLayout = view.findViewById(R.id.smart);
        emptyView = view.findViewById(R.id.empty_view);

        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new vod_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            // A refresh always restarts from the first page, whatever was loaded before.
            currentPage = 1;
            loadData(false);
        });

        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The counter moves before the request, so loadData sends the next page number.
            currentPage++;
            loadData(true);
        });

        loadData(false);
    }

    private void loadData(boolean isLoadMore) {
        VodApi.getInstance().getList(typeId, currentPage, new VodApi.OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Checked here before requireActivity, which throws once the fragment is detached.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can detach between posting this runnable
                    // and running it.
                    if (!isAdded()) return;
                    // Both indicators are finished so that one callback serves refresh and
                    // load-more alike.
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    parseResult(result, isLoadMore);
                });
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    Toasty.error(requireContext(), "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                    // Undoes the increment made by the load-more listener so the failed page is
                    // retried next time.
                    if (isLoadMore) currentPage--;
                    // Items already on screen are kept after a failure; the empty view appears
                    // only when a refresh fails with nothing shown.
                    if (!isLoadMore && dataList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * 解析 list 接口返回的 JSON
     */
    private void parseResult(String json, boolean isLoadMore) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            // A response without a data object is treated as the end of the list, and further
            // load-more is turned off.
            if (data == null) {
                if (!isLoadMore) emptyView.setVisibility(View.VISIBLE);
                smartRefreshLayout.setNoMoreData(true);
                return;
            }

            JSONArray listArr = data.optJSONArray("list");
            if (listArr == null) {
                if (!isLoadMore) emptyView.setVisibility(View.VISIBLE);
                smartRefreshLayout.setNoMoreData(true);
                return;
            }

            List<list_vod> newItems = new ArrayList<>();
            for (int i = 0; i < listArr.length(); i++) {
                // A non-object element throws here, the catch below abandons the whole page, and
                // dataList stays as it was.
                JSONObject item = listArr.getJSONObject(i);
                // Each item is read from the API's vod_ fields, and any missing field becomes an
                // empty string.
                list_vod vod = new list_vod(
                        item.optString("vod_id", ""),
                        item.optString("vod_name", ""),
                        item.optString("vod_pic", ""),
                        item.optString("vod_remarks", ""),
                        item.optString("vod_score", "")
                );
                vod.setVodSerial(item.optString("vod_serial", ""));
                vod.setVodTotal(item.optString("vod_total", ""));
                newItems.add(vod);
            }

            // Load-more appends, so 20 items plus a page of 20 gives 40; a refresh replaces them
            // with just the new page.
            if (isLoadMore) {
                dataList.addAll(newItems);
            } else {
                dataList.clear();
                dataList.addAll(newItems);
            }
            adapter.notifyDataSetChanged();

            if (dataList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // An empty page marks the end of the data. A non-empty page clears that mark again,
            // for example after a refresh.
            smartRefreshLayout.setNoMoreData(newItems.isEmpty());

        } catch (Exception e) {
            // Parse errors are treated like a failed request: the user is notified and a load-more
            // page is rolled back.
            Toasty.error(requireContext(), "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (isLoadMore) currentPage--;
            if (!isLoadMore) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
