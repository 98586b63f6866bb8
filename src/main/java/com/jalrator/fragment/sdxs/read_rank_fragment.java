/*
 * Shows the "read_rank" books from the SdxsApi.getIndexRank reply as a three-column grid.
 * onViewCreated binds the views and the adapter to the shared dataList and triggers the first
 * loadData, and pull-to-refresh repeats it. Callbacks move to the UI thread, stop if the fragment
 * has detached, and close the refresh animation. A successful reply goes to parseResult, which
 * rebuilds dataList from data.read_rank and switches between the grid and the empty view.
 */
package com.jalrator.fragment.sdxs;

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
import com.jalrator.adapter.sdxs.novel_adapter;
import com.jalrator.list.list_sdxs_novel;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class read_rank_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SmartRefreshLayout smartRefreshLayout;
    private novel_adapter adapter;
    /**
     * This same instance is handed to the adapter constructor, and parseResult refills it in place
     * before notifying the adapter.
     */
    private final List<list_sdxs_novel> dataList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sdxs_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.itemlist);
        smartRefreshLayout = view.findViewById(R.id.smart);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        adapter = new novel_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadData());
        smartRefreshLayout.setEnableLoadMore(false);

        loadData();
    }

    private void loadData() {
        // This is the same getIndexRank request that new_update_fragment makes. This fragment
        // reads the read_rank array of the reply instead of new_update.
        SdxsApi.getInstance().getIndexRank(new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String response) {
                // requireActivity throws after a detach, so attachment is checked before posting
                // and again when the Runnable runs, since a detach can happen in between.
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    smartRefreshLayout.finishRefresh();
                    parseResult(response);
                });
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                requireActivity().runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // The refresh is finished on failure too. Existing rows stay, and the empty
                    // view appears only if nothing was loaded before.
                    smartRefreshLayout.finishRefresh();
                    Toasty.error(requireContext(), "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                    if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void parseResult(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-numeric "code" reads as 0, so only a reply with code 1 continues.
            if (json.optInt("code") != 1) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // For example, {"code":1,"data":{"read_rank":[{"book_id":"5","book_name":"b"}]}}
            // yields one entry with id "5" and title "b". A missing array keeps the earlier rows.
            JSONArray array = data.optJSONArray("read_rank");
            if (array == null) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The list is cleared before the loop, so if one row throws, the rows added up to that
            // point remain in dataList.
            dataList.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                list_sdxs_novel novel = new list_sdxs_novel();
                novel.setBookId(item.optString("book_id", ""));
                // Only title is set from book_name, and status and the update fields are left
                // unset. Missing fields become empty strings.
                novel.setTitle(item.optString("book_name", ""));
                novel.setCover(item.optString("cover", ""));
                novel.setCategory(item.optString("category", ""));
                novel.setAuthor(item.optString("author", ""));
                dataList.add(novel);
            }
            adapter.notifyDataSetChanged();

            if (dataList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // This notify keeps the grid in step with a list that was cleared or partly refilled
            // before the exception.
            adapter.notifyDataSetChanged();
            Toasty.error(requireContext(), "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
        }
    }
}
