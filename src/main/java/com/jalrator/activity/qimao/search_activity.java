/*
 * Searches dramas by keyword and shows the results in a two-column grid with pull-to-refresh and
 * paged load-more. A new search and a refresh both reset to page 1 and call loadData(false), which
 * stores the field's keyword in searchKeyword. Load-more increments currentPage and reuses that
 * stored keyword. Results arrive through a QimaoShortDrama callback, move to the UI thread, and
 * parseResult either replaces or appends dataList, the same list the adapter displays.
 */
package com.jalrator.activity.qimao;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.qimao.drama_adapter;
import com.jalrator.list.list_qimao_drama;
import com.jalrator.util.KeyboardUtils;
import com.jalrator.util.QimaoShortDrama;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 七猫短剧搜索页面
 */
public class search_activity extends BaseActivity {

    private TextInputEditText editSearch;
    private TextInputLayout searchLayout;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private drama_adapter adapter;
    /**
     * Mutated in place and followed by notifyDataSetChanged, since the adapter holds this same
     * list.
     */
    private List<list_qimao_drama> dataList = new ArrayList<>();
    /**
     * Is 1-based; load-more raises it before requesting, and a failed request or parse lowers it
     * back so the next attempt asks for the same page.
     */
    private int currentPage = 1;
    /**
     * Holds the keyword of the last new search or refresh, so appended pages never mix in text
     * typed afterwards.
     */
    private String searchKeyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.qimao_search);

        editSearch = findViewById(R.id.edit_search);
        searchLayout = findViewById(R.id.search_layout);
        recyclerView = findViewById(R.id.itemlist);
        smartRefreshLayout = findViewById(R.id.smart);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new drama_adapter(dataList, this);
        recyclerView.setAdapter(adapter);

        // 搜索
        searchLayout.setEndIconOnClickListener(v -> doSearch());
        // Only the keyboard's search action is consumed; other actions fall through to default
        // handling.
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        // Refresh rereads the field, so editing the text and pulling down acts like a new search.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            currentPage = 1;
            loadData(false);
        });
        smartRefreshLayout.setOnLoadMoreListener(refreshLayout -> {
            currentPage++;
            loadData(true);
        });
    }

    private void doSearch() {
        // getText may return null, which is treated as an empty keyword.
        String keyword = editSearch.getText() != null ? editSearch.getText().toString().trim() : "";
        if (keyword.isEmpty()) {
            Toasty.warning(this, "请输入短剧名称", Toast.LENGTH_SHORT, true).show();
            return;
        }
        KeyboardUtils.hideSoftKeyboard(this);
        currentPage = 1;
        loadData(false);
    }

    private void loadData(boolean loadMore) {
        // The keyword is read from the field on a new search or refresh, and load-more reuses
        // that keyword so appended pages belong to the same search.
        String keyword = loadMore ? searchKeyword
                : (editSearch.getText() != null ? editSearch.getText().toString().trim() : "");
        if (!loadMore) searchKeyword = keyword;
        // Both indicators are finished because this path serves both refresh and load-more.
        if (keyword.isEmpty()) {
            smartRefreshLayout.finishRefresh();
            smartRefreshLayout.finishLoadMore();
            return;
        }

        QimaoShortDrama.getInstance().searchDrama(keyword, String.valueOf(currentPage), new QimaoShortDrama.OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> {
                    // Finishing both indicators stops whichever one started this request.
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
                    // Rolls back the optimistic increment from the load-more listener.
                    if (loadMore) currentPage--;
                    Toasty.error(search_activity.this, "搜索失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private void parseResult(String result, boolean loadMore) {
        try {
            JSONObject root = new JSONObject(result);
            JSONObject data = root.optJSONObject("data");
            // On a new search, a missing payload clears the old results; on load-more the list is
            // left untouched.
            if (data == null) {
                if (!loadMore) {
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    Toasty.info(this, "未找到相关短剧", Toast.LENGTH_SHORT, true).show();
                }
                return;
            }

            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                if (!loadMore) {
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                    Toasty.info(this, "未找到相关短剧", Toast.LENGTH_SHORT, true).show();
                }
                return;
            }

            List<list_qimao_drama> newItems = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                String id = item.optString("id", "");
                String title = item.optString("title", "");
                String imageLink = item.optString("image_link", "");
                String subTitle = item.optString("sub_title", "");
                String totalNum = item.optString("total_num", "");

                list_qimao_drama drama = new list_qimao_drama(id, title, imageLink, subTitle, "", totalNum);
                drama.setHotValue(item.optString("hot_value", ""));
                drama.setLabelName(item.optString("label_name", ""));
                newItems.add(drama);
            }

            // A new search or refresh replaces the list, and load-more appends the new page to it.
            if (loadMore) {
                dataList.addAll(newItems);
            } else {
                dataList.clear();
                dataList.addAll(newItems);
            }
            adapter.notifyDataSetChanged();

            // 判断是否还有更多
            smartRefreshLayout.setNoMoreData(newItems.isEmpty());

            if (newItems.isEmpty() && !loadMore) {
                Toasty.info(this, "未找到相关短剧", Toast.LENGTH_SHORT, true).show();
            }
        } catch (Exception e) {
            // A parse failure during load-more rolls the page back, just like a network failure.
            if (loadMore) currentPage--;
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }
}
