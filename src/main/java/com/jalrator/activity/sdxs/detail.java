/*
 * Shows one novel's details. The title and cover from the intent appear at once, then getNovelInfo
 * fills in the rest. parseDetail builds novelInfo from the response, and openReader needs it.
 * Until a load succeeds the read button only shows a warning; after that it opens chapter_list
 * with the loaded id and title.
 */
package com.jalrator.activity.sdxs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.bumptech.glide.Glide;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.list.list_sdxs_novel;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

public class detail extends BaseActivity {
    private String bookId;
    private String novelTitle;
    private String novelCover;

    private ImageView ivCover;
    private TextView tvTitle;
    private TextView tvAuthor;
    private TextView tvCategory;
    private TextView tvStatus;
    private TextView tvNewChapter;
    private TextView tvIntro;

    /**
     * Null until parseDetail succeeds; openReader checks it before navigating.
     */
    private list_sdxs_novel novelInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_detail);

        bookId = getIntent().getStringExtra("book_id");
        novelTitle = getIntent().getStringExtra("title");
        novelCover = getIntent().getStringExtra("cover");

        // 初始化视图
        ivCover = findViewById(R.id.iv_cover);
        tvTitle = findViewById(R.id.tv_title);
        tvAuthor = findViewById(R.id.tv_author);
        tvCategory = findViewById(R.id.tv_category);
        tvStatus = findViewById(R.id.tv_status);
        tvNewChapter = findViewById(R.id.tv_new_chapter);
        tvIntro = findViewById(R.id.tv_intro);

        // 后退按钮
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 阅读按钮
        findViewById(R.id.btn_read).setOnClickListener(v -> {
            openReader();
        });

        // 加载详情
        loadDetail();
    }

    private void loadDetail() {
        // With no id nothing is requested, so novelInfo stays null and the read button keeps
        // warning.
        if (bookId == null || bookId.isEmpty()) {
            Toasty.error(this, "小说ID无效", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // 显示已有信息
        tvTitle.setText(novelTitle);
        if (novelCover != null) {
            // A grey placeholder fills the cover until the image loads.
            Glide.with(this)
                    .load(novelCover)
                    .placeholder(android.R.color.darker_gray)
                    .into(ivCover);
        }

        // 从API获取完整详情
        SdxsApi.getInstance().getNovelInfo(bookId, new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> parseDetail(result));
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    Toasty.error(detail.this, "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private void parseDetail(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("code");
            // On an error code novelInfo stays null, so reading remains blocked.
            if (code != 1) {
                String msg = json.optString("msg", "获取详情失败");
                Toasty.warning(this, msg, Toast.LENGTH_SHORT, true).show();
                return;
            }

            JSONObject data = json.optJSONObject("data");
            if (data == null) return;

            novelInfo = new list_sdxs_novel();
            // book_id, title and cover fall back to the intent values when the response lacks
            // them; a response without "cover" keeps the cover passed in. The other fields default
            // to empty strings.
            novelInfo.setBookId(data.optString("book_id", bookId));
            novelInfo.setTitle(data.optString("title", novelTitle));
            novelInfo.setCover(data.optString("cover", novelCover));
            novelInfo.setAuthor(data.optString("author", ""));
            novelInfo.setStatus(data.optString("status", ""));
            novelInfo.setCategory(data.optString("category", ""));
            novelInfo.setIntro(data.optString("intro", ""));
            novelInfo.setNewChapterId(data.optString("new_chapter_id", ""));
            novelInfo.setNewChapterTitle(data.optString("new_chapter_title", ""));

            // 更新UI
            tvTitle.setText(novelInfo.getTitle());
            // Author and latest chapter get fixed prefixes, so an empty author shows only "作者: ".
            tvAuthor.setText("作者: " + novelInfo.getAuthor());
            tvCategory.setText(novelInfo.getCategory());
            tvStatus.setText(novelInfo.getStatus());
            tvNewChapter.setText("最新: " + novelInfo.getNewChapterTitle());
            tvIntro.setText(novelInfo.getIntro());

            // The cover is null only when both the response and the intent lack it; otherwise this
            // replaces the image loaded from the intent.
            if (novelInfo.getCover() != null) {
                Glide.with(this)
                        .load(novelInfo.getCover())
                        .placeholder(android.R.color.darker_gray)
                        .into(ivCover);
            }

        } catch (Exception e) {
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Uses the loaded id and title rather than the intent extras.
     */
    private void openReader() {
        if (novelInfo == null) {
            Toasty.warning(this, "详情加载中，请稍候", Toast.LENGTH_SHORT, true).show();
            return;
        }

        Intent intent = new Intent(detail.this, chapter_list.class);
        intent.putExtra("book_id", novelInfo.getBookId());
        intent.putExtra("title", novelInfo.getTitle());
        startActivity(intent);
    }
}
