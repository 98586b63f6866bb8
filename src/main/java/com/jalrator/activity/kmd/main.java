/*
 * Shows the comic home screen with three panels switched by the bottom navigation: a banner plus a
 * three-column grid of the latest comics, the reading history, and the cached comics. loadComics
 * fetches one page on OkHttp's background thread and parses it there. It then hands the list to
 * showComics on the UI thread, which appends it and advances page only when data arrived. The
 * history and cache panels read their lists through vwcomic's static helpers and are rebuilt each
 * time they are selected or the screen resumes, so changes made in the reader show on return.
 */
package com.jalrator.activity.kmd;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.kmd.banneradapter;
import com.jalrator.adapter.kmd.cachedcomicadapter;
import com.jalrator.adapter.kmd.comicadapter;
import com.jalrator.adapter.kmd.historyadapter;
import com.jalrator.list.kmd.list_banner;
import com.jalrator.list.kmd.list_comic;
import com.jalrator.list.kmd.list_history;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.youth.banner.Banner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import es.dmoral.toasty.Toasty;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 看漫画首页：轮播图 + 最新漫画（上拉加载更多）、阅读记录、已缓存漫画
 */
public class main extends BaseActivity {
    /** 主题色，章节高亮等处使用（Color.parseColor 可解析的字符串） */
    public static String Appcolor = "#FF5722";
    /** 漫画接口（source = bqgmh） */
    static final String API = "https://api.comic.example/bqgmh/bqgmh.php";

    /**
     * One client is reused for every page request.
     */
    private final OkHttpClient client = new OkHttpClient();
    private Banner<list_banner, banneradapter> banner;
    private RecyclerView comiclist, historylist, hclist;
    private SmartRefreshLayout smart;
    private View homelayout, historylayout, huancunlayout;
    private TextView historyEmpty;
    private comicadapter comicAdapter;
    /**
     * Last page shown; load-more asks for page + 1, and page only moves forward in showComics, so
     * a failed or empty load asks for the same page again next time.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.kmd_main);
        banner = findViewById(R.id.banner);
        comiclist = findViewById(R.id.comiclist);
        historylist = findViewById(R.id.historylist);
        hclist = findViewById(R.id.hclist);
        smart = findViewById(R.id.smart);
        homelayout = findViewById(R.id.homelayout);
        historylayout = findViewById(R.id.historylayout);
        huancunlayout = findViewById(R.id.huancunlayout);
        historyEmpty = findViewById(R.id.history_emptyview);

        // The grid adapter starts empty and showComics grows its list in place, while the history
        // and cache lists get a new adapter every time they are shown.
        comicAdapter = new comicadapter(this, new ArrayList<>());
        comiclist.setLayoutManager(new GridLayoutManager(this, 3));
        comiclist.setAdapter(comicAdapter);
        historylist.setLayoutManager(new LinearLayoutManager(this));
        hclist.setLayoutManager(new GridLayoutManager(this, 3));
        // Pull-to-refresh is off, so only the load-more gesture at the bottom triggers further
        // requests.
        smart.setEnableRefresh(false);
        smart.setOnLoadMoreListener(r -> loadComics(page + 1));

        BottomNavigationView nav = findViewById(R.id.bnav);
        // Each panel's visibility follows the selected item, so exactly one of home, history and
        // download is visible; history and download re-read their data on every selection.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            homelayout.setVisibility(id == R.id.home ? View.VISIBLE : View.GONE);
            historylayout.setVisibility(id == R.id.history ? View.VISIBLE : View.GONE);
            huancunlayout.setVisibility(id == R.id.download ? View.VISIBLE : View.GONE);
            if (id == R.id.history) showHistory();
            if (id == R.id.download) showCached();
            return true;
        });
        // The first page fills both the banner and the start of the grid.
        loadComics(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the panel in view is reloaded, for example after the reader saved progress or
        // cached chapters.
        if (historylayout.getVisibility() == View.VISIBLE) showHistory();
        if (huancunlayout.getVisibility() == View.VISIBLE) showCached();
    }

    /** 第一页同时作为轮播图（前 5 部）；之后每页追加到网格，空页表示没有更多 */
    private void loadComics(int p) {
        // The page number goes straight into the query, e.g. p = 3 requests
        // type=updatecomic&page=3.
        Request request = new Request.Builder().get().url(API + "?type=updatecomic&page=" + p).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // OkHttp callbacks run off the UI thread, so every view change is posted back with
                // runOnUiThread.
                runOnUiThread(() -> {
                    smart.finishLoadMore(false);
                    Toasty.error(main.this, "加载失败，请检查网络", Toasty.LENGTH_SHORT, true).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                List<list_comic> comics = new ArrayList<>();
                try {
                    // A non-2xx status is turned into an exception so it ends in the same error
                    // toast as unreadable JSON.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    JSONArray list = new JSONObject(response.body().string()).optJSONArray("list");
                    // A missing "list" array leaves comics empty, which showComics treats as the
                    // end of the data.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        // optString yields an empty string for a missing field, so no entry is
                        // dropped for lacking one.
                        comics.add(new list_comic(o.optString("image"), o.optString("name"), o.optString("comicid")));
                    }
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        smart.finishLoadMore(false);
                        Toasty.error(main.this, "加载失败，请稍后重试", Toasty.LENGTH_SHORT, true).show();
                    });
                    // Returning here keeps showComics from running, so page stays unchanged.
                    return;
                }
                runOnUiThread(() -> showComics(p, comics));
            }
        });
    }

    private void showComics(int p, List<list_comic> comics) {
        // An empty page, even page 1, marks the list as having no more data and stops further
        // load-more.
        if (comics.isEmpty()) {
            smart.finishLoadMoreWithNoMoreData();
            return;
        }
        // The banner takes the first five comics of page 1, or fewer: a page of 3 gives 3 slides,
        // a page of 20 gives 5.
        if (p == 1) {
            List<list_banner> banners = new ArrayList<>();
            for (list_comic c : comics.subList(0, Math.min(5, comics.size()))) {
                banners.add(new list_banner(c.getCover(), c.getTitle(), c.getId()));
            }
            banner.setAdapter(new banneradapter(banners, this));
        }
        page = p;
        // Insert at the old end: 18 items plus 18 new ones notifies positions 18 to 35.
        int start = comicAdapter.getComicList().size();
        comicAdapter.getComicList().addAll(comics);
        comicAdapter.notifyItemRangeInserted(start, comics.size());
        smart.finishLoadMore(true);
    }

    private void showHistory() {
        // History is read from storage again on every call, so each showing reflects the latest
        // saves.
        List<list_history> history = vwcomic.readHistory(this);
        historyadapter adapter = new historyadapter(this, history);
        // A delete removes the comic's entry from storage first, then the row from this list, so
        // the list on screen matches what is stored.
        adapter.setOnItemDeleteListener(position -> {
            vwcomic.deleteHistory(this, history.get(position).getComicID());
            history.remove(position);
            adapter.notifyItemRemoved(position);
            historyEmpty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        });
        historylist.setAdapter(adapter);
        historyEmpty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showCached() {
        List<JSONObject> cached = vwcomic.readCachedComics(this);
        cachedcomicadapter adapter = new cachedcomicadapter(this, cached);
        // A long press asks for confirmation; deleting drops the comic from the cache index and
        // its folder, then reloads the panel from storage.
        adapter.setOnItemLongClickListener((position, item) -> new MaterialAlertDialogBuilder(this)
                .setTitle("删除缓存")
                .setMessage("确定要删除「" + item.optString("comicTitle") + "」的缓存吗？")
                .setPositiveButton("删除", (d, w) -> {
                    vwcomic.deleteCachedComic(this, item.optString("comicID"));
                    showCached();
                })
                .setNegativeButton("取消", null)
                .show());
        hclist.setAdapter(adapter);
    }
}
