/*
 * Shows the "new_update" books from the SdxsApi.getIndexRank reply as a vertical list.
 * onViewCreated binds the views and the adapter to the shared dataList and triggers the first
 * loadData, and pull-to-refresh repeats it. Callbacks move to the UI thread, stop if the fragment
 * has detached, and close the refresh animation. A successful reply then goes to parseResult,
 * which checks each level of the JSON, builds the rows in a separate list, and only then swaps
 * them into dataList and switches between the list and the empty view.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.sdxs.novel_horizontal_adapter;
import com.jalrator.list.list_sdxs_novel;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class new_update_fragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private SmartRefreshLayout smartRefreshLayout;
    private novel_horizontal_adapter adapter;
    /**
     * This same instance is passed to the adapter constructor. parseResult replaces its contents
     * in place and then calls notifyDataSetChanged.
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

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new novel_horizontal_adapter(dataList, requireContext());
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> loadData());
        // One reply holds the whole list, so paging is switched off and only pull-down refresh is
        // used.
        smartRefreshLayout.setEnableLoadMore(false);

        loadData();
    }

    private void loadData() {
        SdxsApi.getInstance().getIndexRank(new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String response) {
                // requireActivity throws when the fragment is detached, so attachment is checked
                // before posting. The check inside the Runnable covers a detach that happens
                // between posting and running on the UI thread.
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
                    // Closing the refresh here as well keeps the spinner from staying open. Stale
                    // rows stay visible, and the empty view is shown only when the list has never
                    // been filled.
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
            // optInt gives 0 when "code" is missing or not a number, so only an explicit 1 gets
            // past this check.
            if (json.optInt("code") != 1) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The rows sit two levels down, at data.new_update. A reply with "data" as an array
            // instead of an object fails here and keeps the earlier rows.
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            JSONArray newUpdate = data.optJSONArray("new_update");
            if (newUpdate == null) {
                if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
                return;
            }

            // The list is cleared only after every check above passed and every row parsed, so a
            // rejected reply leaves the previous rows in place.
            List<list_sdxs_novel> parsed = new ArrayList<>();
            for (int i = 0; i < newUpdate.length(); i++) {
                JSONObject item = newUpdate.getJSONObject(i);
                list_sdxs_novel novel = new list_sdxs_novel();
                novel.setBookId(item.optString("book_id", ""));
                // book_name fills both bookName and title, so the adapter can read either one. A
                // missing field becomes an empty string.
                novel.setBookName(item.optString("book_name", ""));
                novel.setTitle(item.optString("book_name", ""));
                novel.setCover(item.optString("cover", ""));
                novel.setStatus(item.optString("status", ""));
                novel.setCategory(item.optString("category", ""));
                novel.setAuthor(item.optString("author", ""));

                // Only the first entry of latest_chapters is used, and its time, chapter_id and
                // chapter_name become the update fields. For example,
                // [{"time":"t","chapter_id":"9","chapter_name":"n"}, ...] sets chapter id "9".
                // When the array is absent or empty, those setters are not called.
                JSONArray latest = item.optJSONArray("latest_chapters");
                if (latest != null && latest.length() > 0) {
                    JSONObject chapter = latest.getJSONObject(0);
                    novel.setUpdateTime(chapter.optString("time", ""));
                    novel.setNewChapterId(chapter.optString("chapter_id", ""));
                    novel.setNewChapterTitle(chapter.optString("chapter_name", ""));
                }
                parsed.add(novel);
            }
            dataList.clear();
            dataList.addAll(parsed);
            adapter.notifyDataSetChanged();

            if (dataList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // dataList is changed only after the loop ends, so a parse error leaves both the list
            // and the adapter unchanged, and no notify call is needed here.
            Toasty.error(requireContext(), "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (dataList.isEmpty()) emptyView.setVisibility(View.VISIBLE);
        }
    }
}
