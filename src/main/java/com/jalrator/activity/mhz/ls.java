package com.jalrator.activity.mhz;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.mhz.comic;
import com.jalrator.list.mhz.list_comic;
import com.jalrator.util.mhz.FileUtils;
import com.jalrator.util.mhz.StringExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reading history: one grid cell per ls/&lt;title&gt;.txt progress file that vwcomic writes, most
 * recently read first. A tap reopens the comic in vwcomic, which restores the saved chapter.
 */
public class ls extends BaseActivity {
    private RecyclerView lslist;
    private TextView emptyview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.mhz_ls);
        lslist = findViewById(R.id.lslist);
        emptyview = findViewById(R.id.history_emptyview);
        lslist.setLayoutManager(new GridLayoutManager(this, main.Lie));
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every return, so a comic just read moves to the front.
        List<list_comic> history = readHistory(new File(getExternalFilesDir(null), "ls"));
        lslist.setAdapter(new comic(this, history, 0));
        emptyview.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Parses title(..)img(..)id(..) out of each .txt file, newest first; files without a comic id
     * are skipped, and a saved "null" cover becomes no cover.
     */
    static List<list_comic> readHistory(File dir) {
        List<list_comic> history = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".txt"));
        if (files == null) {
            return history;
        }
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            try {
                String content = FileUtils.readFileToString(file.getPath());
                String id = StringExtractor.extract(content, "id(", ")");
                if (id == null || id.isEmpty() || id.equals("null")) {
                    continue;
                }
                String title = StringExtractor.extract(content, "title(", ")");
                String img = StringExtractor.extract(content, "img(", ")");
                history.add(new list_comic(title, "null".equals(img) ? null : img, id));
            } catch (Exception ignored) {
            }
        }
        return history;
    }
}
