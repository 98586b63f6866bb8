/*
 * Searches anime by keyword and shows the parsed results in a three-column grid. The end icon, the
 * keyboard search action and pull-to-refresh all call doSearch. doSearch checks the keyword, hides
 * the keyboard and calls loadData. loadData builds an encoded search URL and asks the SakuraAnime
 * singleton to fetch its HTML. On success the page is parsed into dataList, which the adapter
 * shares, and the empty view is toggled; on failure a toast shows the error.
 */
package com.jalrator.activity;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.jalrator.R;
import com.jalrator.adapter.sakura.sakura_anime_adapter;
import com.jalrator.list.list_sakura_anime;
import com.jalrator.util.KeyboardUtils;
import com.jalrator.util.SakuraAnime;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class sakura_search extends BaseActivity {
    /**
     * Final and shared with the adapter: it is cleared and refilled in place, never replaced, so
     * the adapter always sees current results.
     */
    private final List<list_sakura_anime> dataList = new ArrayList<>();
    private sakura_anime_adapter adapter;
    private RecyclerView recyclerView;
    private SmartRefreshLayout smartRefreshLayout;
    private TextInputEditText editSearch;
    private TextInputLayout searchLayout;
    private TextView emptyView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sakura_search);
        editSearch = findViewById(R.id.edit_search);
        searchLayout = findViewById(R.id.search_layout);
        recyclerView = findViewById(R.id.itemlist);
        smartRefreshLayout = findViewById(R.id.smart);
        emptyView = findViewById(R.id.empty_view);
        View btnBack = findViewById(R.id.end);
        btnBack.setOnClickListener(v -> finish());
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new sakura_anime_adapter(dataList, this);
        recyclerView.setAdapter(adapter);
        searchLayout.setEndIconOnClickListener(v -> doSearch());
        editSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });
        // The refresh spinner stops at once; with an empty keyword the pull only shows the warning
        // toast.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            smartRefreshLayout.finishRefresh();
            doSearch();
        });
    }
    private void doSearch() {
        // Null text counts as empty, and trim makes a whitespace-only entry fail the empty check.
        String keyword = editSearch.getText() != null ?
                editSearch.getText().toString().trim() : "";
        if (keyword.isEmpty()) {
            Toasty.warning(this, "请输入动漫名称", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        KeyboardUtils.hideSoftKeyboard(this);
        loadData(keyword);
    }
    private void loadData(String keyword) {
        String searchUrl;
        try {
            // The keyword is URL-encoded as UTF-8, so "a b" becomes "a+b"; if that encoding is
            // reported unsupported, the raw keyword is appended instead.
            searchUrl = "https://yhhu.cc/u/?wd=" + URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            searchUrl = "https://yhhu.cc/u/?wd=" + keyword;
        }
        SakuraAnime.getInstance().fetchUrl(searchUrl, new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                // Callback results are posted to the UI thread before touching views; the HTML is
                // parsed there as well.
                runOnUiThread(() -> {
                    List<list_sakura_anime> newList = SakuraAnime.getInstance().parseAnimeList(html);
                    // Clear, addAll, then notifyDataSetChanged keeps the shared list and the grid
                    // in step.
                    dataList.clear();
                    dataList.addAll(newList);
                    adapter.notifyDataSetChanged();
                    smartRefreshLayout.finishRefresh();
                    if (dataList.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        Toasty.info(sakura_search.this, "未找到相关动漫", Toasty.LENGTH_SHORT, true).show();
                    } else {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                // On failure the earlier results stay on screen; only the spinner stops and an
                // error toast appears.
                runOnUiThread(() -> {
                    smartRefreshLayout.finishRefresh();
                    Toasty.error(sakura_search.this, "搜索失败: " + error, Toasty.LENGTH_SHORT, true).show();
                });
            }
        });
    }
}
