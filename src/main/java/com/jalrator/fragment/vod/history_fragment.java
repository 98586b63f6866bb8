/*
 * Shows the viewing history held by VodStore as a two-column grid. Each item's subtitle is
 * replaced with the last episode number reached. The list is rebuilt from the store's JSON array
 * on view creation, on each resume and on refreshData. A long press asks to delete one record and
 * the clear button asks to delete all. After any confirmed deletion the list is reloaded from the
 * store. The adapter and views from onViewCreated must exist before loadHistory runs.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.adapter.vod.vod_adapter;
import com.jalrator.list.list_vod;
import com.jalrator.util.VodStore;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 观看历史 Tab，共用 vod_store_fragment.xml 布局（含「清空」按钮）。
 */
public class history_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private MaterialButton btnClearAll;
    private vod_adapter adapter;
    /**
     * Shared by reference with the adapter and refilled in place on every reload.
     */
    private List<list_vod> dataList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vod_store_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.itemlist);
        emptyView = view.findViewById(R.id.empty_view);
        btnClearAll = view.findViewById(R.id.btn_clear_all);
        // Starts visible; updateEmptyState hides it when the history is empty.
        btnClearAll.setVisibility(View.VISIBLE);
        btnClearAll.setOnClickListener(v -> confirmClearAll());

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        adapter = new vod_adapter(dataList, requireContext());
        // Deletion goes by the record's id, so the adapter position is unused here.
        adapter.setOnItemLongClickListener((position, vod) -> confirmRemoveSingle(vod));
        recyclerView.setAdapter(adapter);

        // Initial load; the onResume that follows loads the same data again.
        loadHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so records written while another screen was in front appear
        // here.
        loadHistory();
    }

    /**
     * Lets callers force a rebuild after changing the history outside this fragment.
     */
    public void refreshData() {
        loadHistory();
    }

    private void loadHistory() {
        // Skipped while detached, because requireContext would throw.
        if (!isAdded()) return;
        // Emptied before refilling so deleted records are not left behind.
        dataList.clear();
        JSONArray array = VodStore.getInstance(requireContext()).getHistoryArray();
        for (int i = 0; i < array.length(); i++) {
            try {
                // A non-object element makes getJSONObject throw; the empty catch drops only that
                // record.
                JSONObject item = array.getJSONObject(i);
                // A record without episodeNo counts as episode 0.
                int lastEpisode = item.optInt("episodeNo", 0);
                item.optString("remarks", "");

                // The subtitle is built from the episode number, so episodeNo 12 gives 看到第12集, and
                // the score slot is left empty.
                list_vod vod = new list_vod(
                        item.optString("id"),
                        item.optString("name"),
                        item.optString("pic"),
                        "看到第" + lastEpisode + "集",
                        ""
                );
                // Keeps the raw episode number on the item alongside the formatted text.
                vod.setLastEpisode(lastEpisode);
                dataList.add(vod);
            } catch (Exception ignored) {
            }
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * An empty history shows the message and hides the grid and the clear button; otherwise the
     * grid and button return.
     */
    private void updateEmptyState() {
        if (dataList.isEmpty()) {
            emptyView.setText("暂无观看记录");
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            btnClearAll.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            btnClearAll.setVisibility(View.VISIBLE);
        }
    }

    private void confirmClearAll() {
        // Gives a short notice instead of a dialog when there is nothing to clear.
        if (dataList.isEmpty()) {
            Toasty.info(requireContext(), "历史为空", Toast.LENGTH_SHORT, true).show();
            return;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("提示")
                .setMessage("确定要清空所有观看记录吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Cleared in the store first, then reloaded, so the grid matches the stored
                    // state.
                    VodStore.getInstance(requireContext()).clearHistory();
                    loadHistory();
                    Toasty.success(requireContext(), "已清空历史", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmRemoveSingle(list_vod vod) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("提示")
                .setMessage("确定删除「" + vod.getVodName() + "」的观看记录？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Removes by id from the store and reloads rather than editing dataList
                    // directly.
                    VodStore.getInstance(requireContext()).removeHistory(vod.getVodId());
                    loadHistory();
                    Toasty.success(requireContext(), "已删除", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
