package com.jalrator.activity.ywg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrator.R;
import com.jalrator.adapter.ywg.bookadapter;
import com.jalrator.list.ywg.list_book;
import com.jalrator.util.ywg.FileStorageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookshelf: one row per file book/&lt;title&gt;.comic, newest first. The bottom navigation opens
 * search and reading history. The fields are static so initBook can rebuild the shelf from the
 * adapter after a removal.
 */
public class main extends com.jalrator.activity.BaseActivity {
    public static RecyclerView rbooklist;
    public static FileStorageUtils fileStorageUtils;

    /**
     * Rebuilds the shelf from the "book" files. Returns without change before onCreate has run;
     * a malformed file throws.
     */
    public static void initBook(Context context) throws JSONException {
        if (fileStorageUtils == null || rbooklist == null) {
            return;
        }
        List<list_book> books = new ArrayList<>();
        for (String name : fileStorageUtils.getDirListByTime("book", false)) {
            String comic_json = fileStorageUtils.readFile("book/" + name);
            if (comic_json == null || comic_json.isEmpty()) {
                continue;
            }
            JSONObject json = new JSONObject(comic_json);
            books.add(new list_book(json.optString("title"), json.optString("pic"), json.optString("uptext"),
                    json.optString("id"), json.optString("this"), json.optString("count")));
        }
        rbooklist.setAdapter(new bookadapter(context, books));
        rbooklist.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.ywg_main);
        fileStorageUtils = new FileStorageUtils(this);
        rbooklist = findViewById(R.id.rbooklist);
        BottomNavigationView bnav = findViewById(R.id.bnav);
        bnav.setOnItemSelectedListener(item -> {
            // Search and history open their own screens; the shelf stays the selected tab.
            if (item.getItemId() == R.id.search) {
                startActivity(new Intent(this, search.class));
                return false;
            }
            if (item.getItemId() == R.id.history) {
                startActivity(new Intent(this, ls.class));
                return false;
            }
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every return, so books added on a comic page show at once.
        try {
            initBook(this);
        } catch (JSONException ignored) {
        }
    }
}
