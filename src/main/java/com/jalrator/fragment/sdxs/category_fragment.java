/*
 * Loads the category list through SdxsApi.getCategory and shows it as a three-column grid; tapping
 * an entry opens category_novel_list. onViewCreated binds the views and adapter to the shared
 * dataList and triggers the first loadData, and pull-to-refresh calls loadData again. Each
 * callback moves to the UI thread and, while the fragment is still attached, closes the refresh
 * animation. A successful reply then goes to parseResult, which rebuilds dataList and switches
 * between the grid and the empty view.
 */
package com.jalrator.fragment.sdxs;

import android.content.Intent;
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
import com.jalrator.activity.sdxs.category_novel_list;
import com.jalrator.adapter.sdxs.category_adapter;
import com.jalrator.list.list_sdxs_category;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class category_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SmartRefreshLayout smartRefreshLayout;
    private category_adapter adapter;
    /**
     * This same instance is given to the adapter constructor, and parseResult edits it in place
     * and then calls notifyDataSetChanged.
     */
    private final List<list_sdxs_category> dataList = new ArrayList<>();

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
        // A tap passes the category id under "catename" and its name under "category_title".
        adapter = new category_adapter(dataList, item -> {
            Intent intent = new Intent(requireContext(), category_novel_list.class);
            intent.putExtra("catename", item.getId());
            intent.putExtra("category_title", item.getName());
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadData());
        // parseResult replaces the whole list from a single reply, so there is no further page to
        // load.
        smartRefreshLayout.setEnableLoadMore(false);

        loadData();
    }

    private void loadData() {
        SdxsApi.getInstance().getCategory(new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String response) {
                // requireActivity throws once the fragment is detached, so attachment is checked
                // before posting. The second check inside the Runnable covers a detach that
                // happens between posting and running.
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
                    // The refresh is closed on failure as well, so the spinner does not stay open.
                    // Earlier rows stay on screen, and the empty view appears only when nothing
                    // has been loaded.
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
            // optInt returns 0 for a missing or non-numeric "code", so any reply without code 1 is
            // rejected here and earlier rows are kept.
            if (json.optInt("code") != 1) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            JSONArray data = json.optJSONArray("data");
            if (data == null) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The list is cleared before the loop. If a row makes getJSONObject throw, the rows
            // added so far remain, and the catch block notifies the adapter so the grid shows that
            // shorter list.
            dataList.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // A missing "id" or "name" becomes an empty string instead of failing the row. For
                // example, {"code":1,"data":[{"id":"7"}]} gives one entry with id "7" and an empty
                // name.
                list_sdxs_category category = new list_sdxs_category(
                        item.optString("id", ""),
                        item.optString("name", "")
                );
                dataList.add(category);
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
            adapter.notifyDataSetChanged();
            Toasty.error(requireContext(), "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
        }
    }
}
