/*
 * Searches videos by name and shows the results in a two-column grid that loads page by page.
 * doSearch, which runs from the search end icon and the keyboard search action, resets to page 1,
 * as does pull-to-refresh; pull-up moves to the next page. loadData picks the keyword and calls
 * VodApi.search with currentPage. On the main thread it stops both spinners and passes the reply
 * to parseResult, which replaces the list on page 1 and appends on later pages. currentPage and
 * currentKeyword hold the paging state, and failures roll currentPage back.
 */
package com.jalrator.activity.vod;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.vod.vod_adapter;
import com.jalrator.list.list_vod;
import com.jalrator.util.KeyboardUtils;
import com.jalrator.util.VodApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class vod_search extends BaseActivity {

    private TextInputEditText editSearch;
    private TextInputLayout searchLayout;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;

    private vod_adapter adapter;
    private List<list_vod> dataList = new ArrayList<>();

    /**
     * One-based page to request next; raised before a load-more and lowered again if that load
     * fails.
     */
    private int currentPage = 1;

    /** Keyword of the last page-1 load; load-more keeps using it. */
    private String currentKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.vod_search);

        editSearch = findViewById(R.id.edit_search);
        searchLayout = findViewById(R.id.search_layout);
        recyclerView = findViewById(R.id.itemlist);
        smartRefreshLayout = findViewById(R.id.smart);
        emptyView = findViewById(R.id.empty_view);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new vod_adapter(dataList, this);
        recyclerView.setAdapter(adapter);

        // Here the end icon starts a search rather than clearing the text.
        searchLayout.setEndIconOnClickListener(v -> doSearch());
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            currentPage = 1;
            loadData(false);
        });
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // Incremented before the request, and the failure and parse-error paths undo it: if
            // page 3 fails, currentPage goes back to 2 and the next pull asks for 3 again.
            currentPage++;
            loadData(true);
        });
    }

    private void doSearch() {
        String keyword = editSearch.getText() != null ? editSearch.getText().toString().trim() : "";
        if (keyword.isEmpty()) {
            Toasty.warning(this, "请输入视频名称", Toast.LENGTH_SHORT, true).show();
            return;
        }
        KeyboardUtils.hideSoftKeyboard(this);
        currentPage = 1;
        loadData(false);
    }

    /**
     * The callbacks capture isLoadMore, so each reply is parsed in the mode of the request that
     * produced it.
     */
    private void loadData(boolean isLoadMore) {
        // The keyword is re-read for page 1 only; load-more keeps the keyword of that page 1 load.
        String keyword = editSearch.getText() != null ? editSearch.getText().toString().trim() : "";
        if (isLoadMore) {
            keyword = currentKeyword;
        } else {
            currentKeyword = keyword;
        }
        // Reached on a refresh or load-more with nothing typed; both spinners are finished because
        // either listener may have called this.
        if (keyword.isEmpty()) {
            smartRefreshLayout.finishRefresh();
            smartRefreshLayout.finishLoadMore();
            return;
        }

        VodApi.getInstance().search(keyword, currentPage, new VodApi.OnResultListener<String>() {
            @Override
            public void onSuccess(String json) {
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    parseResult(json, isLoadMore);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    // Only load-more rolls back; a failed page-1 load leaves currentPage at 1.
                    if (isLoadMore) currentPage--;
                    Toasty.error(vod_search.this, "搜索失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private void parseResult(String json, boolean isLoadMore) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            // With no data, a page-1 load empties the grid and shows the empty text, while a
            // load-more keeps what it already has; both turn off further load-more.
            if (data == null) {
                if (!isLoadMore) {
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setText("未找到相关视频");
                    emptyView.setVisibility(View.VISIBLE);
                }
                smartRefreshLayout.setNoMoreData(true);
                return;
            }

            JSONArray array = data.optJSONArray("list");
            if (array == null || array.length() == 0) {
                if (!isLoadMore) {
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setText("未找到相关视频");
                    emptyView.setVisibility(View.VISIBLE);
                }
                smartRefreshLayout.setNoMoreData(true);
                return;
            }

            // Items are built into a separate list first, so a parse error midway leaves dataList
            // untouched.
            List<list_vod> newList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject video = array.getJSONObject(i);
                String id = video.optString("vod_id", "");
                String title = video.optString("vod_name", "");
                String cover = video.optString("vod_pic", "");
                String total = video.optString("vod_remarks", "");
                String score = video.optString("vod_score", "");

                list_vod item = new list_vod(id, title, cover, total, score);
                item.setVodSerial(video.optString("vod_serial", ""));
                item.setVodTotal(video.optString("vod_total", ""));
                newList.add(item);
            }

            // Page 1 replaces the contents and later pages append, always on the same list object
            // that was handed to the adapter.
            if (isLoadMore) {
                dataList.addAll(newList);
            } else {
                dataList.clear();
                dataList.addAll(newList);
            }
            adapter.notifyDataSetChanged();

            // Both views are toggled together here, whereas the no-result branches above only show
            // the empty text.
            emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(dataList.isEmpty() ? View.GONE : View.VISIBLE);

            // At least one item was added to reach this line, so this passes false and turns
            // load-more back on after an earlier end of data.
            smartRefreshLayout.setNoMoreData(newList.isEmpty());
        } catch (Exception e) {
            // Undoes the increment for a failed load-more; dataList is unchanged because the list
            // is swapped only after the loop.
            if (isLoadMore) currentPage--;
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }
}
