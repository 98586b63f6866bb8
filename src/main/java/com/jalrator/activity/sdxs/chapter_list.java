/*
 * Lists the chapters of one book, loaded in a single SdxsApi call keyed by the book_id extra, and
 * opens the reader when a row is tapped. chapterList is shared with chapter_adapter and kept in
 * the order on screen. isReversed records whether that order is flipped, and both the toggle
 * button and a new load apply it. A tap sends the reader the whole list as JSON, together with the
 * tapped position and the reversed flag, so the index matches the order the user saw.
 */
package com.jalrator.activity.sdxs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sdxs.chapter_adapter;
import com.jalrator.list.list_sdxs_chapter;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class chapter_list extends BaseActivity {
    private String bookId;
    private String bookTitle;
    private TextView tvBookTitle;
    private TextView tvReverse;
    private RecyclerView recyclerView;

    /**
     * The adapter holds this instance. The list is stored in display order, which means reversed
     * whenever isReversed is true.
     */
    private final List<list_sdxs_chapter> chapterList = new ArrayList<>();
    private chapter_adapter adapter;
    /**
     * False means the order the API returned; each press of the reverse button flips it.
     */
    private boolean isReversed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_chapter_list);

        bookId = getIntent().getStringExtra("book_id");
        bookTitle = getIntent().getStringExtra("title");

        // 初始化视图
        recyclerView = findViewById(R.id.chapter_list);
        tvBookTitle = findViewById(R.id.tv_book_title);
        tvReverse = findViewById(R.id.tv_reverse);

        tvBookTitle.setText(bookTitle != null ? bookTitle : "章节目录");
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 倒序按钮
        tvReverse.setOnClickListener(v -> {
            // Reverses the list in place. Chapters shown 1 to 5 become 5 to 1, so position 0 then
            // means chapter 5. The label shows the order the next press switches to.
            isReversed = !isReversed;
            tvReverse.setText(isReversed ? "正序" : "倒序");
            Collections.reverse(chapterList);
            adapter.notifyDataSetChanged();
        });

        // 设置 RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // position is forwarded as current_index into the serialised list, so both must describe
        // the same order.
        adapter = new chapter_adapter(chapterList, (position, chapter) -> {
            // 点击章节，跳转到阅读器
            Intent intent = new Intent(this, reader.class);
            intent.putExtra("book_id", bookId);
            intent.putExtra("book_title", bookTitle);
            intent.putExtra("current_index", position);
            // The list is serialised at tap time, so the reader gets the current, possibly
            // reversed, order that matches current_index.
            intent.putExtra("chapter_list_json", serializeChapterList());
            intent.putExtra("reversed", isReversed);
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        // 加载章节列表
        loadChapters();
    }

    private void loadChapters() {
        // Without an id no request is sent and the list stays empty.
        if (bookId == null || bookId.isEmpty()) {
            Toasty.error(this, "小说ID无效", Toast.LENGTH_SHORT, true).show();
            return;
        }

        SdxsApi.getInstance().getChapterList(bookId, new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> parseChapterList(result));
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> Toasty.error(chapter_list.this, "加载失败: " + error, Toast.LENGTH_SHORT, true).show());
            }
        });
    }

    private void parseChapterList(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            // A code other than 1 shows the server's msg, or a fixed fallback when absent, and
            // leaves the current list as it is.
            if (code != 1) {
                String msg = json.optString("msg", "获取章节失败");
                Toasty.warning(this, msg, Toast.LENGTH_SHORT, true).show();
                return;
            }

            JSONArray dataArray = json.optJSONArray("data");
            // A missing data array leaves both the list and the title unchanged.
            if (dataArray == null) return;

            // Clearing first makes a repeated load replace the rows instead of duplicating them.
            chapterList.clear();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                list_sdxs_chapter chapter = new list_sdxs_chapter(
                        item.optString("chapter_id", ""),
                        item.optString("title", "")
                );
                chapterList.add(chapter);
            }
            // Reapplies the current toggle, so data loaded after the user reversed the list
            // appears in the same order.
            if (isReversed) Collections.reverse(chapterList);

            adapter.notifyDataSetChanged();
            // Appends the count to the title; 120 chapters gives "title (120章)".
            tvBookTitle.setText((bookTitle != null ? bookTitle : "章节目录") + " (" + chapterList.size() + "章)");

        } catch (Exception e) {
            // The list may already have been cleared and partly refilled before the exception, so
            // the adapter is refreshed to match it.
            adapter.notifyDataSetChanged();
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Writes only chapter_id and title for each chapter, in the current list order. A
     * JSONException yields an empty array string, so the tap still opens the reader.
     */
    private String serializeChapterList() {
        try {
            JSONArray array = new JSONArray();
            for (list_sdxs_chapter chapter : chapterList) {
                JSONObject obj = new JSONObject();
                obj.put("chapter_id", chapter.getChapterId());
                obj.put("title", chapter.getTitle());
                array.put(obj);
            }
            return array.toString();
        } catch (Exception e) {
            return "[]";
        }
    }
}
