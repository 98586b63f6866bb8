/*
 * Lists the user's saved dramas in a two-column grid built from the QimaoStore favorites array,
 * with pull-to-refresh and load-more turned off. loadFavorites rebuilds dataList from the store
 * when the view is created, on every resume, and whenever refreshData is called. updateEmptyState
 * then switches between the grid and an empty message. A long press on an item, or the clear-all
 * button, opens a confirmation dialog. On confirm, the store is changed first and the list is then
 * reloaded, so the screen shows what is stored.
 */
package com.jalrator.activity.qimao;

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
import com.jalrator.adapter.qimao.drama_adapter;
import com.jalrator.list.list_qimao_drama;
import com.jalrator.util.QimaoStore;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏页 - 无刷新框，长按弹窗（取消收藏/清空收藏），顶部清空按钮
 */
public class fav_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private drama_adapter adapter;
    /**
     * The adapter holds this same list. It is cleared and refilled in place, never replaced.
     */
    private List<list_qimao_drama> dataList = new ArrayList<>();
    private MaterialButton btnClearAll;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qimao_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.itemlist);
        emptyView = view.findViewById(R.id.empty_view);
        btnClearAll = view.findViewById(R.id.btn_clear_all);

        // The shared layout wraps the grid in a SmartRefreshLayout, and both gestures are disabled
        // here because the data is read from the local store.
        com.scwang.smart.refresh.layout.SmartRefreshLayout smart = view.findViewById(R.id.smart);
        smart.setEnableRefresh(false);
        smart.setEnableLoadMore(false);

        // Starts visible; updateEmptyState hides it when nothing is saved.
        btnClearAll.setVisibility(View.VISIBLE);
        btnClearAll.setOnClickListener(v -> confirmClearAll());

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        adapter = new drama_adapter(dataList, requireContext());
        // The position is unused; removal goes by the drama's id.
        adapter.setOnItemLongClickListener((position, drama) -> confirmRemoveSingle(drama));
        recyclerView.setAdapter(adapter);

        loadFavorites();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume picks up favorites that changed while this page was not in front.
        loadFavorites();
    }

    /**
     * Public hook for the host activity to reload this page when its tab is selected.
     */
    public void refreshData() {
        loadFavorites();
    }

    private void loadFavorites() {
        // Skips calls that arrive while the fragment is not attached, where requireContext would
        // throw.
        if (!isAdded()) return;

        // Clearing first means a reload never duplicates entries.
        dataList.clear();

        QimaoStore store = QimaoStore.getInstance(requireContext());
        JSONArray arr = store.getFavoritesArray();

        for (int i = 0; i < arr.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object; the catch below skips
                // only that entry, and the rest still load.
                JSONObject obj = arr.getJSONObject(i);
                // Only id, title and cover are read from a saved entry; the other three fields are
                // blank strings.
                list_qimao_drama item = new list_qimao_drama(
                        obj.optString("id"),
                        obj.optString("title"),
                        obj.optString("cover"),
                        "",
                        "",
                        ""
                );
                dataList.add(item);
            } catch (Exception ignored) {}
        }

        // The whole list was rebuilt, so the adapter is told that the entire data set changed.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (dataList.isEmpty()) {
            emptyView.setText("暂无收藏");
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
        // With nothing saved, a notice is shown instead of the dialog.
        if (dataList.isEmpty()) {
            Toasty.info(requireContext(), "收藏为空", Toast.LENGTH_SHORT, true).show();
            return;
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("提示")
                .setMessage("确定要清空所有收藏吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The store is cleared before the reload, so the reload reads back an empty
                    // array and shows the empty message.
                    QimaoStore.getInstance(requireContext()).clearFavorites();
                    loadFavorites();
                    Toasty.success(requireContext(), "已清空收藏", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmRemoveSingle(list_qimao_drama drama) {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("提示")
                .setMessage("确定取消收藏「" + drama.getTitle() + "」？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Removes the entry by playlet id; the reload that follows drops it from the
                    // grid.
                    QimaoStore.getInstance(requireContext()).removeFavorite(drama.getPlayletId());
                    loadFavorites();
                    Toasty.success(requireContext(), "已取消收藏", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
