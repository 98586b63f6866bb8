/*
 * Shows a paged list of novels for one category, fetched from SdxsApi using the category key
 * passed in the launching intent. Pull-to-refresh and load-more each set currentPage and then call
 * loadData. loadData posts the API callback to the UI thread, closes both indicators and passes
 * the JSON to parseResult. parseResult replaces dataList on a refresh or appends to it on
 * load-more, then shows either the empty view or the RecyclerView. dataList is the same object the
 * adapter reads, so changes appear only after notifyDataSetChanged.
 */
package com.jalrator.activity.sdxs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sdxs.novel_horizontal_adapter;
import com.jalrator.list.list_sdxs_novel;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class category_novel_list extends BaseActivity {
    private String catename;
    private String categoryTitle;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private TextView emptyView;

    /**
     * The adapter holds this exact instance, so the list is changed in place and never reassigned.
     */
    private final List<list_sdxs_novel> dataList = new ArrayList<>();
    private novel_horizontal_adapter adapter;

    /**
     * 1-based page number. It is changed before each request is sent, so it holds the page being
     * loaded; a failed load-more steps it back to the last loaded page.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_category_novel_list);

        // catename is sent with every getNovelList request. categoryTitle is only shown in the
        // toolbar, with a fixed label used when the extra is absent.
        catename = getIntent().getStringExtra("catename");
        categoryTitle = getIntent().getStringExtra("category_title");

        TextView tvTitle = findViewById(R.id.tv_toolbar_title);
        tvTitle.setText(categoryTitle != null ? categoryTitle : "分类列表");

        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 初始化列表
        recyclerView = findViewById(R.id.itemlist);
        smartRefreshLayout = findViewById(R.id.smart);
        emptyView = findViewById(R.id.empty_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new novel_horizontal_adapter(dataList, this);
        recyclerView.setAdapter(adapter);

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            // Refresh restarts at page 1, and parseResult clears dataList before adding. After
            // pages 1 to 3 were shown, a refresh leaves only the new page 1 rows.
            currentPage = 1;
            loadData(false);
        });

        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page is raised before the request so loadData asks for the next one. With pages
            // 1 and 2 shown it becomes 3, and it drops back to 2 if that load fails.
            currentPage++;
            loadData(true);
        });

        // The first load runs as a refresh, with currentPage already 1.
        loadData(false);
    }

    private void loadData(boolean loadMore) {
        SdxsApi.getInstance().getNovelList(catename, currentPage, new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String result) {
                // Views and the adapter's list are touched only inside runOnUiThread.
                runOnUiThread(() -> {
                    // Both indicators are closed whichever gesture started the request, since only
                    // the loadMore flag is passed along.
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    parseResult(result, loadMore);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    smartRefreshLayout.finishLoadMore();
                    Toasty.error(category_novel_list.this, "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                    // Rolling back keeps currentPage equal to the last page actually appended, so
                    // the next load-more asks for the same page again.
                    if (loadMore) {
                        currentPage--;
                    }
                    // A failed refresh keeps any rows already shown; the empty view appears only
                    // when nothing has been loaded.
                    if (!loadMore && dataList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Expects an object whose code is 1 and whose data is an array of novel objects. A missing
     * code reads as 0 through optInt and takes the failure path.
     */
    private void parseResult(String result, boolean loadMore) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            if (code != 1) {
                if (!loadMore) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    // Same rollback as onFailure, so the failed page is requested again next time.
                    currentPage--;
                }
                return;
            }

            JSONArray dataArray = json.optJSONArray("data");
            // A success without a data array leaves dataList unchanged; a refresh also shows the
            // empty view.
            if (dataArray == null) {
                if (!loadMore) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                return;
            }

            // Rows are built in a separate list, so if getJSONObject throws part-way (an element
            // that is not an object) dataList is untouched and the catch runs. Missing fields
            // become empty strings.
            List<list_sdxs_novel> tempList = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                list_sdxs_novel novel = new list_sdxs_novel();
                novel.setBookId(item.optString("book_id", ""));
                novel.setTitle(item.optString("title", ""));
                novel.setCover(item.optString("cover", ""));
                novel.setStatus(item.optString("status", ""));
                novel.setCategory(item.optString("category", ""));
                novel.setAuthor(item.optString("author", ""));
                novel.setUpdateTime(item.optString("update_time", ""));
                tempList.add(novel);
            }

            // Load-more appends the page; a refresh replaces the whole list with it.
            if (loadMore) {
                dataList.addAll(tempList);
            } else {
                dataList.clear();
                dataList.addAll(tempList);
            }

            // A full notify is used because a refresh can replace every row.
            adapter.notifyDataSetChanged();

            // Visibility depends on the whole list, not this page, so an empty later page keeps
            // earlier rows on screen.
            if (dataList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // An empty page tells SmartRefreshLayout there is no more data. Any page with rows,
            // even a short one, or a refresh that returns rows, resets this to false.
            smartRefreshLayout.setNoMoreData(tempList.isEmpty());

        } catch (Exception e) {
            // Catches malformed JSON and wrong element types, with the same empty-view or
            // page-rollback handling as an error code.
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
            if (!loadMore) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                currentPage--;
            }
        }
    }
}
