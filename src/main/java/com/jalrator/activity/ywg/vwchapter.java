/*
 * Shows the pages of one chapter, picked by its position in vwcomic.chapterList, and moves between
 * chapters. onCreate binds the views into static fields. loadComicImage then marks the chapter as
 * current, saves progress through vwcomic.saveProgress and fetches the chapter's page list. On the
 * main thread, showImages parses the response into the shared images list behind
 * comicimageadapter. chapterposition is the state that the previous, next and sheet buttons read,
 * and a response is shown only if it still matches that value. vwcomic must have filled
 * chapterList first, since nothing here loads it.
 */
package com.jalrator.activity.ywg;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jalrator.R;
import com.jalrator.adapter.ywg.chapteradapterb;
import com.jalrator.adapter.ywg.comicimageadapter;
import com.jalrator.list.ywg.list_chapter;
import com.jalrator.list.ywg.list_comicimage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chapter reader: the pages of one chapter of vwcomic's comic as a vertical strip of PhotoViews. A
 * tap on a page slides the header and footer out or in; the footer has previous, chapter sheet and
 * next. State is static because the adapters (chapteradapterb, comicimageadapter) reach it that way.
 */
public class vwchapter extends com.jalrator.activity.BaseActivity {
    /**
     * Index into vwcomic.chapterList of the chapter last requested; it is written before the
     * request is sent, so it can run ahead of the pages on screen.
     */
    public static int chapterposition;
    public static BottomSheetBehavior<View> bottomSheetBehavior;
    public static boolean controlshow = true;
    public static View control_header, control_footer;
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * OkHttp callbacks run on a background thread, so every toast and list change is posted
     * through this main-thread handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it outlives an activity instance; onCreate clears it before the adapter is bound
     * to it.
     */
    private static final List<list_comicimage> images = new ArrayList<>();
    private static TextView chapterTitle;
    private static RecyclerView chapterimagelist, chapterlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ywg_vwchapter);
        control_header = findViewById(R.id.control_header);
        control_footer = findViewById(R.id.control_footer);
        chapterTitle = findViewById(R.id.tv_chapter_title);
        chapterimagelist = findViewById(R.id.chapterimagelist);
        chapterlist = findViewById(R.id.chapterlist);
        // Reset because the static flag keeps the value left by an earlier instance; a new layout
        // starts with the controls shown.
        controlshow = true;
        findViewById(R.id.end).setOnClickListener(v -> finish());
        List<list_chapter> chapters = vwcomic.chapterList;
        int position = getIntent().getIntExtra("chapter_position", 0);
        // The extra defaults to 0, so a missing extra opens the first chapter; with an empty
        // chapter list every position fails here.
        if (position < 0 || position >= chapters.size()) {
            Toast.makeText(this, "章节不存在！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        images.clear();
        chapterimagelist.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        chapterimagelist.setAdapter(new comicimageadapter(this, images, "max", "wrap"));
        chapterlist.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        chapterlist.setAdapter(new chapteradapterb(this, chapters));
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        findViewById(R.id.showchapter).setOnClickListener(v -> {
            // Scrolls the sheet to the chapter being read before expanding it.
            chapterlist.scrollToPosition(chapterposition);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        findViewById(R.id.syz).setOnClickListener(v -> {
            if (chapterposition <= 0) {
                Toast.makeText(this, "没有上一章了！", Toast.LENGTH_SHORT).show();
            } else {
                // Previous and next open a fresh chapter: append false replaces the pages and
                // imageIndex 0 starts at its first page.
                loadComicImage(this, chapterposition - 1, false, 0);
            }
        });
        findViewById(R.id.xyz).setOnClickListener(v -> {
            if (chapterposition >= vwcomic.chapterList.size() - 1) {
                Toast.makeText(this, "没有下一章了！", Toast.LENGTH_SHORT).show();
            } else {
                loadComicImage(this, chapterposition + 1, false, 0);
            }
        });
        loadComicImage(this, position, false, 0);
    }

    /**
     * Opens chapter chapterPos of vwcomic.chapterList: highlights it, records it as read, then loads
     * its pages. append keeps the pages already shown and adds the new ones after them; imageIndex is
     * the page to scroll to once loaded. A response for a chapter that is no longer current is dropped.
     */
    public static void loadComicImage(Context context, int chapterPos, boolean append, int imageIndex) {
        List<list_chapter> chapters = vwcomic.chapterList;
        // Out-of-range positions are ignored silently here, unlike onCreate, which shows a toast
        // and finishes.
        if (chapterPos < 0 || chapterPos >= chapters.size()) {
            return;
        }
        // Set before the request; onResponse compares against it, so after opening 3 and then 4
        // quickly, the reply for 3 finds chapterposition 4 and is dropped.
        chapterposition = chapterPos;
        chapterTitle.setText(chapters.get(chapterPos).getBt());
        // Redraws the chapter sheet so chapteradapterb can read the new chapterposition.
        if (chapterlist.getAdapter() != null) {
            chapterlist.getAdapter().notifyDataSetChanged();
        }
        // Progress is written as soon as a chapter is chosen, before its pages load, so a failed
        // request still counts as read.
        vwcomic.saveProgress(context, chapterPos);
        Request request = new Request.Builder().get()
                .url(start.API + "?action=getChapterImages&id=" + Uri.encode(chapters.get(chapterPos).getId())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(() -> Toast.makeText(context, "章节获取失败！请检查网络", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() reads the whole body on this background thread; only the finished text
                // is handed to the main thread.
                String body = response.body().string();
                handler.post(() -> {
                    if (chapterPos == chapterposition) {
                        showImages(context, body, append, imageIndex);
                    }
                });
            }
        });
    }

    private static void showImages(Context context, String body, boolean append, int imageIndex) {
        try {
            JSONObject jsonObject = new JSONObject(body.trim());
            String msg = jsonObject.optString("msg");
            // The server's msg must contain the success marker; otherwise msg itself is shown as
            // the error.
            if (!msg.contains("成功")) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // optString gives data as JSON text whether the server sent an object or a string
            // holding one, and that text is parsed again.
            JSONArray list = new JSONObject(jsonObject.optString("data")).optJSONArray("list");
            // Returning here leaves the pages already shown on screen, since the list is not
            // cleared yet.
            if (list == null || list.length() == 0) {
                Toast.makeText(context, "该章节暂无图片", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a non-append load replaces the list; with append the new pages follow the old
            // ones.
            if (!append) {
                images.clear();
            }
            // Index in images of the first page from this response.
            int first = images.size();
            for (int i = 0; i < list.length(); i++) {
                images.add(new list_comicimage(new JSONObject(list.optString(i)).optString("url")));
            }
            chapterimagelist.getAdapter().notifyDataSetChanged();
            // imageIndex is clamped to this response's pages and offset by first: with 10 pages
            // shown, 3 new ones and imageIndex 5, the target is 10 + min(5, 2) = 12.
            chapterimagelist.scrollToPosition(first + Math.max(0, Math.min(imageIndex, list.length() - 1)));
        } catch (JSONException e) {
            // A malformed body or page entry ends here with only a toast.
            Toast.makeText(context, "章节数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }
}
