/*
 * Searches novels by title or author and shows the hits in one vertical list. The go button, the
 * keyboard's search action and pull-to-refresh all run doSearch, which checks the keyword, hides
 * the keyboard and asks SdxsApi for results. The callback moves to the main thread, stops the
 * refresh spinner and hands the JSON to parseResult. parseResult rebuilds dataList and then calls
 * notifyDataSetChanged. Load-more is turned off, so each search replaces the whole list.
 */
package com.jalrator.activity.sdxs;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sdxs.novel_horizontal_adapter;
import com.jalrator.list.list_sdxs_novel;
import com.jalrator.util.KeyboardUtils;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class search_activity extends BaseActivity {

    private TextInputEditText editSearch;
    private TextInputLayout searchLayout;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private novel_horizontal_adapter adapter;
    /**
     * Final and changed only in place with clear and add, because this list object is the one
     * handed to the adapter in onCreate.
     */
    private final List<list_sdxs_novel> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_search);

        editSearch = findViewById(R.id.edit_search);
        searchLayout = findViewById(R.id.search_layout);
        recyclerView = findViewById(R.id.itemlist);
        smartRefreshLayout = findViewById(R.id.smart);

        findViewById(R.id.end).setOnClickListener(v -> finish());
        findViewById(R.id.btn_search_go).setOnClickListener(v -> doSearch());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new novel_horizontal_adapter(dataList, this);
        recyclerView.setAdapter(adapter);

        // The end icon only clears the text; it does not start a search or empty the list.
        searchLayout.setEndIconOnClickListener(v -> editSearch.setText(""));
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        smartRefreshLayout.setOnRefreshListener(refreshLayout -> doSearch());
        // Paging is off: a pull-down reruns the current keyword and there is never a second page.
        smartRefreshLayout.setEnableLoadMore(false);
    }

    private void doSearch() {
        String keyword = editSearch.getText() != null
                ? editSearch.getText().toString().trim() : "";
        if (keyword.isEmpty()) {
            Toasty.warning(this, "请输入小说名或作者", Toast.LENGTH_SHORT, true).show();
            // The spinner is stopped here too, because a pull-to-refresh with an empty box sends
            // no request and would otherwise keep spinning.
            smartRefreshLayout.finishRefresh();
            return;
        }

        KeyboardUtils.hideSoftKeyboard(this);

        SdxsApi.getInstance().getSearch(keyword, new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String json) {
                // Both callbacks switch to the main thread before touching views, whatever thread
                // SdxsApi calls them on.
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    parseResult(json);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    Toasty.error(search_activity.this,
                            "搜索失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private void parseResult(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // Only code 1 counts as success; any other code shows the server's msg, or the
            // fallback text, and leaves the current list as it was.
            if (root.optInt("code") != 1) {
                Toasty.info(this, root.optString("msg", "未找到结果"),
                        Toast.LENGTH_SHORT, true).show();
                return;
            }
            JSONObject data = root.optJSONObject("data");
            // A successful reply without a data object leaves the list alone and shows nothing.
            if (data == null) return;

            JSONArray results = data.optJSONArray("results");
            // An empty result does clear the list, unlike the cases above, so old hits don't stay
            // under a new keyword.
            if (results == null || results.length() == 0) {
                dataList.clear();
                adapter.notifyDataSetChanged();
                Toasty.info(this, "未找到相关小说", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // The list is cleared before the loop, so if a book fails to parse midway, dataList
            // holds only the books read so far.
            dataList.clear();
            for (int i = 0; i < results.length(); i++) {
                JSONObject book = results.getJSONObject(i);
                list_sdxs_novel item = new list_sdxs_novel();
                item.setBookId(book.optString("book_id", ""));
                item.setTitle(book.optString("book_name", ""));
                item.setCover(book.optString("cover", ""));
                item.setStatus(book.optString("status", ""));
                item.setCategory(book.optString("category", ""));
                item.setAuthor(book.optString("author", ""));

                JSONArray latest = book.optJSONArray("latest_chapters");
                // Only the first entry of latest_chapters is used; if there is none, the three
                // chapter fields stay unset.
                if (latest != null && latest.length() > 0) {
                    JSONObject chapter = latest.getJSONObject(0);
                    item.setUpdateTime(chapter.optString("update_time", ""));
                    item.setNewChapterId(chapter.optString("chapter_id", ""));
                    item.setNewChapterTitle(chapter.optString("chapter_title", ""));
                }
                dataList.add(item);
            }
            adapter.notifyDataSetChanged();
            // The count comes from data.total when it is present; with total missing and 7 books
            // parsed, the toast shows 7.
            Toasty.success(this, "找到 " + data.optInt("total", dataList.size()) + " 个结果",
                    Toast.LENGTH_SHORT, true).show();
        } catch (Exception e) {
            // Notifies even on failure so the adapter matches whatever partial list the loop left
            // behind.
            adapter.notifyDataSetChanged();
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }
}
