/*
 * Reads a novel one chapter at a time, keeping the chapter list, the drawer adapter and
 * currentIndex in step. The list comes from the intent or from SdxsApi.getChapterList. In both
 * cases openAt clamps the starting index and hands it to loadChapter, which marks the chapter
 * current before requesting its text. Replies are shown by showChapter only if they still match
 * currentIndex, and only a shown chapter is saved to the reading history. Font size, line spacing
 * and background are read from SdxsReaderSettings by applySettings, which runs again whenever the
 * settings sheet changes them.
 */
package com.jalrator.activity.sdxs;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sdxs.chapter_adapter;
import com.jalrator.list.list_sdxs_chapter;
import com.jalrator.util.SdxsReaderSettings;
import com.jalrator.util.SdxsApi;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Novel reader. Opened from a novel card (book_id, book_title: it fetches the chapter list and
 * resumes at the saved chapter) or from chapter_list (also current_index and chapter_list_json).
 * The chapter list here is always in forward order, so the saved index and prev/next agree.
 */
public class reader extends BaseActivity {
    /** Font size range in sp, line spacing range in dp. */
    private static final int MIN_FONT_SIZE = 12;
    private static final int MAX_FONT_SIZE = 32;
    /**
     * The line spacing slider runs from 0 up to this value, since its progress is used directly as
     * dp.
     */
    private static final int MAX_LINE_SPACING = 24;

    /**
     * A null or empty id stops loading in onCreate, leaving the screen open with no chapters.
     */
    private String bookId;
    private String bookTitle;

    private DrawerLayout drawerLayout;
    private View topBar, bottomBar;
    private ScrollView readerScroll;
    private TextView tvContent, tvChapterTitleTop, tvChapterProgress;
    private ProgressBar progressIndicator;

    /**
     * The drawer adapter is given this same list instance, so it is only ever changed in place and
     * followed by notifyDataSetChanged.
     */
    private final List<list_sdxs_chapter> chapterList = new ArrayList<>();
    private chapter_adapter drawerAdapter;
    /** Index into chapterList of the chapter shown or being loaded; -1 before the first one. */
    private int currentIndex = -1;
    private SdxsReaderSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.sdxs_reader);

        bookId = getIntent().getStringExtra("book_id");
        bookTitle = getIntent().getStringExtra("book_title");

        drawerLayout = findViewById(R.id.drawer_layout);
        topBar = findViewById(R.id.reader_top_bar);
        bottomBar = findViewById(R.id.reader_bottom_bar);
        readerScroll = findViewById(R.id.reader_scroll);
        tvContent = findViewById(R.id.tv_content);
        tvChapterTitleTop = findViewById(R.id.tv_chapter_title_top);
        tvChapterProgress = findViewById(R.id.tv_chapter_progress);
        progressIndicator = findViewById(R.id.progressIndicator);
        TextView tvBookTitle = findViewById(R.id.tv_book_title);
        tvBookTitle.setText(bookTitle != null ? bookTitle : "");
        tvChapterTitleTop.setText(bookTitle != null ? bookTitle : "");

        findViewById(R.id.end).setOnClickListener(v -> finish());
        // The book's detail page; from there the chapter list leads back into the reader.
        findViewById(R.id.btn_detail).setOnClickListener(v -> {
            Intent intent = new Intent(this, detail.class);
            intent.putExtra("book_id", bookId);
            intent.putExtra("title", bookTitle);
            startActivity(intent);
        });
        findViewById(R.id.btn_prev_chapter).setOnClickListener(v -> {
            if (currentIndex > 0) {
                loadChapter(currentIndex - 1);
            } else {
                Toasty.info(this, "已经是第一章", Toast.LENGTH_SHORT, true).show();
            }
        });
        findViewById(R.id.btn_next_chapter).setOnClickListener(v -> {
            // With an empty list the bound is -1, and currentIndex starts at -1, so the test fails
            // and the toast is shown instead of an out-of-range load.
            if (currentIndex < chapterList.size() - 1) {
                loadChapter(currentIndex + 1);
            } else {
                Toasty.info(this, "已经是最后一章", Toast.LENGTH_SHORT, true).show();
            }
        });
        findViewById(R.id.btn_catalog).setOnClickListener(v -> {
            if (chapterList.isEmpty()) {
                Toasty.info(this, "暂无章节", Toast.LENGTH_SHORT, true).show();
                return;
            }
            drawerLayout.openDrawer(GravityCompat.START);
            ((RecyclerView) findViewById(R.id.drawer_chapter_list)).scrollToPosition(Math.max(currentIndex, 0));
        });
        findViewById(R.id.btn_settings).setOnClickListener(v -> showSettings());
        // A tap on the text shows or hides both bars.
        tvContent.setOnClickListener(v -> {
            int vis = topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            topBar.setVisibility(vis);
            bottomBar.setVisibility(vis);
        });

        RecyclerView drawerList = findViewById(R.id.drawer_chapter_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The drawer position is used directly as the chapterList index, which holds because the
        // adapter shows this same list.
        drawerAdapter = new chapter_adapter(chapterList, (position, chapter) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            loadChapter(position);
        });
        drawerList.setAdapter(drawerAdapter);

        settings = SdxsReaderSettings.getInstance(this);
        // The current night-mode bits are passed so that a follow-system background resolves to
        // the right colour before the first applySettings.
        settings.updateSystemMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        applySettings();

        // Settings are applied before this check, so even with a bad id the page already has its
        // colours and text size.
        if (bookId == null || bookId.isEmpty()) {
            Toasty.error(this, "小说ID无效", Toast.LENGTH_SHORT, true).show();
            return;
        }

        String listJson = getIntent().getStringExtra("chapter_list_json");
        if (listJson != null) {
            // Without current_index the reader opens the first chapter of the passed list.
            int index = getIntent().getIntExtra("current_index", 0);
            fillChapters(listJson);
            // chapter_list may show its list reversed; the index is turned into forward order.
            if (getIntent().getBooleanExtra("reversed", false)) {
                Collections.reverse(chapterList);
                // Example: with 10 chapters and index 2 in the reversed list, the same chapter
                // sits at 10 - 1 - 2 = 7 in forward order.
                index = chapterList.size() - 1 - index;
            }
            drawerAdapter.notifyDataSetChanged();
            // openAt clamps the index, so a stale or out-of-range extra still opens a real
            // chapter.
            openAt(index);
        } else {
            loadChapterList();
        }
    }

    /** Parses a JSON array of {chapter_id, title} into chapterList. */
    private void fillChapters(String arrayJson) {
        // If parsing fails partway through, the entries read before the failure stay in the list.
        chapterList.clear();
        try {
            JSONArray array = new JSONArray(arrayJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Missing fields become empty strings, so every entry is added even when it has no
                // id or title.
                chapterList.add(new list_sdxs_chapter(item.optString("chapter_id", ""), item.optString("title", "")));
            }
        } catch (Exception e) {
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    private void loadChapterList() {
        progressIndicator.setVisibility(View.VISIBLE);
        SdxsApi.getInstance().getChapterList(bookId, new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> {
                    progressIndicator.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(result);
                        // A code of 1 is treated as success; anything else shows the server's msg,
                        // or a default text, and leaves the list untouched.
                        if (json.optInt("code") != 1) {
                            Toasty.warning(reader.this, json.optString("msg", "获取章节失败"), Toast.LENGTH_SHORT, true).show();
                            return;
                        }
                        JSONArray data = json.optJSONArray("data");
                        // A reply without a data array becomes an empty list, and openAt then only
                        // reports that there are no chapters.
                        fillChapters(data != null ? data.toString() : "[]");
                        drawerAdapter.notifyDataSetChanged();
                        openAt(resumeIndex());
                    } catch (Exception e) {
                        Toasty.error(reader.this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    progressIndicator.setVisibility(View.GONE);
                    Toasty.error(reader.this, "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    /** The saved chapter: matched by id first, then by the saved index; 0 when nothing was saved. */
    private int resumeIndex() {
        // Matching by chapter id still finds the saved chapter if chapters were added or removed
        // before it; the saved index is only the fallback.
        String savedId = settings.getHistoryChapterId(bookId);
        if (!savedId.isEmpty()) {
            for (int i = 0; i < chapterList.size(); i++) {
                if (savedId.equals(chapterList.get(i).getChapterId())) return i;
            }
        }
        int saved = settings.getHistoryIndex(bookId);
        // Example: a saved index of 5 with only 3 chapters is out of range, so reading resumes at
        // 0.
        return saved >= 0 && saved < chapterList.size() ? saved : 0;
    }

    private void openAt(int index) {
        if (chapterList.isEmpty()) {
            Toasty.info(this, "暂无章节", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // Example: with 10 chapters, index 12 becomes 9 and -3 becomes 0.
        loadChapter(Math.max(0, Math.min(index, chapterList.size() - 1)));
    }

    private void loadChapter(int index) {
        // currentIndex is set before the request, so each reply can compare it with the index it
        // was made for and drop stale ones.
        currentIndex = index;
        list_sdxs_chapter chapter = chapterList.get(index);
        tvChapterTitleTop.setText(chapter.getTitle());
        // The label counts from one: index 0 of 20 chapters shows "1/20".
        tvChapterProgress.setText((index + 1) + "/" + chapterList.size());
        drawerAdapter.setSelectedIndex(index);
        progressIndicator.setVisibility(View.VISIBLE);
        // index and chapter are captured by the callbacks, so a reply always refers to the chapter
        // it was requested for, even after the user moves on.
        SdxsApi.getInstance().getChapterContent(bookId, chapter.getChapterId(), new SdxsApi.OnResultListener() {
            @Override
            public void onSuccess(String result) {
                runOnUiThread(() -> {
                    // A reply for a chapter the user already left is dropped.
                    if (index != currentIndex || isFinishing()) return;
                    progressIndicator.setVisibility(View.GONE);
                    showChapter(index, chapter, result);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    // A late failure for a chapter already left is dropped as well, so it can
                    // neither hide the spinner of a newer load nor show a toast.
                    if (index != currentIndex) return;
                    progressIndicator.setVisibility(View.GONE);
                    Toasty.error(reader.this, "加载失败: " + error, Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private void showChapter(int index, list_sdxs_chapter chapter, String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.optInt("code") != 1) {
                Toasty.warning(this, json.optString("msg", "获取内容失败"), Toast.LENGTH_SHORT, true).show();
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) return;
            // The chapter list title is kept when the content reply has none.
            String title = data.optString("title", chapter.getTitle());
            tvChapterTitleTop.setText(title);
            tvContent.setText(title + "\n\n" + data.optString("content", ""));
            // Each new chapter starts at the top of the page, not at the old scroll position.
            readerScroll.scrollTo(0, 0);
            // History is saved only after text is shown, so a failed or dropped load never moves
            // the resume point.
            settings.saveHistory(bookId, index, chapter.getChapterId(), chapter.getTitle());
        } catch (Exception e) {
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    /** Font size (sp), line spacing (dp) and background colour from the stored settings. */
    private void applySettings() {
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getFontSize());
        // The stored spacing is in dp and is turned into pixels for this screen's density.
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, settings.getLineSpacing(),
                getResources().getDisplayMetrics());
        // The pixels are added as extra space between lines, and the multiplier of 1 keeps the
        // font's own line height.
        tvContent.setLineSpacing(spacing, 1f);
        int bg = settings.getResolvedBgColor();
        readerScroll.setBackgroundColor(bg);
        // Light text on a dark page, dark text on a light one.
        boolean dark = Color.luminance(bg) < 0.4f;
        tvContent.setTextColor(dark ? 0xFFCCCCCC : 0xFF333333);
    }

    private void showSettings() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        // Inflated without a parent because the sheet becomes its parent in setContentView.
        View view = getLayoutInflater().inflate(R.layout.sdxs_reader_settings, null);
        SeekBar sbFontSize = view.findViewById(R.id.sb_font_size);
        SeekBar sbLineSpacing = view.findViewById(R.id.sb_line_spacing);
        TextView tvFontSize = view.findViewById(R.id.tv_font_size_value);
        TextView tvLineSpacing = view.findViewById(R.id.tv_line_spacing_value);
        LinearLayout bgContainer = view.findViewById(R.id.bg_color_container);

        // The slider counts from zero, so its range is shifted: progress 0 is 12 sp and the
        // maximum, 20, is 32 sp.
        sbFontSize.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
        // Setting the progress before the listener is attached keeps this first setProgress from
        // writing the setting back.
        sbFontSize.setProgress(settings.getFontSize() - MIN_FONT_SIZE);
        tvFontSize.setText(settings.getFontSize() + "sp");
        sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Each change is stored and applied right away, so the text resizes while the
                // slider is dragged.
                settings.setFontSize(MIN_FONT_SIZE + progress);
                tvFontSize.setText((MIN_FONT_SIZE + progress) + "sp");
                applySettings();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });

        sbLineSpacing.setMax(MAX_LINE_SPACING);
        sbLineSpacing.setProgress(settings.getLineSpacing());
        tvLineSpacing.setText(settings.getLineSpacing() + "dp");
        sbLineSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                settings.setLineSpacing(progress);
                tvLineSpacing.setText(progress + "dp");
                applySettings();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });

        // One swatch per preset colour, then "跟随系统".
        for (int i = 0; i <= SdxsReaderSettings.PRESET_BG_COLORS.length; i++) {
            boolean follow = i == SdxsReaderSettings.PRESET_BG_COLORS.length;
            int color = follow ? SdxsReaderSettings.BG_COLOR_FOLLOW_SYSTEM : SdxsReaderSettings.PRESET_BG_COLORS[i];
            boolean selected = follow ? settings.isFollowSystem() : color == settings.getBgColor();
            // The follow-system swatch shows the colour it currently resolves to instead of its
            // marker value.
            int shown = follow ? settings.getResolvedBgColor() : color;
            TextView swatch = new TextView(this);
            swatch.setText((selected ? "✓" : "") + (follow ? "跟随系统" : SdxsReaderSettings.PRESET_BG_NAMES[i]));
            swatch.setGravity(android.view.Gravity.CENTER);
            swatch.setPadding(0, 24, 0, 24);
            swatch.setBackgroundColor(shown);
            // Uses the same 0.4 luminance cut as applySettings, so the label stays readable on its
            // swatch.
            swatch.setTextColor(Color.luminance(shown) < 0.4f ? Color.WHITE : 0xFF333333);
            swatch.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            swatch.setOnClickListener(v -> {
                // The follow-system swatch stores BG_COLOR_FOLLOW_SYSTEM here, and applySettings
                // resolves it.
                settings.setBgColor(color);
                applySettings();
                // The sheet is rebuilt each time it opens, so the tick moves to the new choice the
                // next time.
                sheet.dismiss();
            });
            bgContainer.addView(swatch);
        }

        sheet.setContentView(view);
        sheet.show();
    }
}
