/*
 * Loads one comic's details and chapter list from start.API and keeps reading progress in two
 * small JSON files. onCreate checks the cid extra and calls loadComic. Its callback posts the body
 * to showComic on the main thread, which fills the static comic fields and chapterList, sets
 * loaded and binds the views. The static helpers readPosition, writeRecord and saveProgress read
 * those statics, so they act on whichever comic was loaded last, and vwchapter calls saveProgress
 * for each chapter it opens.
 */
package com.jalrator.activity.ywg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalrator.R;
import com.jalrator.adapter.ywg.chapteradapter;
import com.jalrator.list.ywg.list_chapter;
import com.jalrator.util.ywg.FileStorageUtils;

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
 * Comic detail: cover, status, description and the chapter list of the comic given by the "cid"
 * extra. The comic and its chapters are kept in statics for vwchapter, which only gets a chapter
 * position. Also writes the history record (ls/) and the shelf file (book/), both
 * &lt;title&gt;.comic = {title,pic,uptext,id,this,count}.
 */
public class vwcomic extends com.jalrator.activity.BaseActivity {
    /**
     * Set together by showComic and read by the static record helpers and by vwchapter; they
     * describe the last comic loaded, not this instance.
     */
    public static String comicId, comicTitle, comicPic, comicUptext;
    /**
     * Replaced by a new list on each load rather than changed in place, so an adapter bound to an
     * older list keeps the older chapters.
     */
    public static List<list_chapter> chapterList = new ArrayList<>();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileStorageUtils fileStorageUtils;
    private TextView title, uptext, content, addbooktext, startlsjl;
    private ImageView pic;
    private RecyclerView chapterlist;
    /**
     * False until showComic has parsed a successful response; the start button, the shelf button
     * and onStart wait for it.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.ywg_vwcomic);
        fileStorageUtils = new FileStorageUtils(this);
        title = findViewById(R.id.title);
        uptext = findViewById(R.id.uptext);
        content = findViewById(R.id.content);
        pic = findViewById(R.id.pic);
        addbooktext = findViewById(R.id.addbooktext);
        startlsjl = findViewById(R.id.startlsjl);
        chapterlist = findViewById(R.id.chapterlist);
        findViewById(R.id.end).setOnClickListener(v -> finish());
        findViewById(R.id.addbook).setOnClickListener(v -> addBook());
        findViewById(R.id.startls).setOnClickListener(v -> {
            // Ignored before loading finishes or when the comic has no chapters, since vwchapter
            // would reject any position.
            if (loaded && !chapterList.isEmpty()) {
                // Resumes at the chapter stored in the history record, or at chapter 0.
                startActivity(new Intent(this, vwchapter.class).putExtra("chapter_position", readPosition(this)));
            }
        });
        String cid = getIntent().getStringExtra("cid");
        // A missing id and an empty id both close the screen before any request.
        if (cid == null || cid.isEmpty()) {
            Toast.makeText(this, "漫画ID无效！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadComic(cid);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from vwchapter may have rewritten both record files, so the shelf and continue
        // texts are read again.
        if (loaded) {
            showRecordState();
        }
    }

    private void loadComic(String cid) {
        Request request = new Request.Builder().get()
                .url(start.API + "?action=getComicInfo&id=" + Uri.encode(cid)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Runs on OkHttp's thread, so the toast is posted to the main thread.
                handler.post(() -> Toast.makeText(vwcomic.this, "服务器未响应或网络未连接！", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body().string();
                // The body is read off the main thread and parsed on it, where showComic touches
                // views.
                handler.post(() -> showComic(body));
            }
        });
    }

    private void showComic(String body) {
        // The reply can arrive after the user has left; views of a finishing or destroyed activity
        // are not touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(body.trim());
            String msg = jsonObject.optString("msg");
            if (!msg.contains("成功")) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            // data may be an object or a string holding JSON; optString gives its text either way.
            JSONObject data = new JSONObject(jsonObject.optString("data"));
            List<list_chapter> chapters = new ArrayList<>();
            JSONArray list = data.optJSONArray("list");
            // A missing list ends the loop at once and leaves zero chapters, which still counts as
            // a successful load.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = new JSONObject(list.optString(i));
                // Each chapter keeps the server's name, time and id; the id is what vwchapter
                // sends to fetch the pages.
                chapters.add(new list_chapter(o.optString("name"), o.optString("time"), o.optString("id")));
            }
            comicId = data.optString("id");
            comicTitle = data.optString("name");
            comicPic = data.optString("pic");
            comicUptext = data.optString("serialize");
            // The statics are filled before loaded is set and before any view or record helper
            // reads them.
            chapterList = chapters;
            loaded = true;
            title.setText(comicTitle);
            uptext.setText(comicUptext);
            content.setText(data.optString("content"));
            Glide.with(pic).load(comicPic).placeholder(R.mipmap.pla).error(R.mipmap.noimg).into(pic);
            chapterlist.setAdapter(new chapteradapter(this, chapterList));
            chapterlist.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // Needs comicTitle, set above, to find the record files.
            showRecordState();
            if (chapters.isEmpty()) {
                Toast.makeText(this, "暂无章节数据", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(this, "漫画数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Shelf button and "continue" text follow the files on disk. */
    private void showRecordState() {
        // Records are looked up by title, so two comics with the same title share both files.
        addbooktext.setText(fileStorageUtils.isFileExists(fileName("book")) ? "已在书架" : "加入书架");
        startlsjl.setText(fileStorageUtils.isFileExists(fileName("ls"))
                ? "续看第" + (readPosition(this) + 1) + "章" : "开始阅读");
    }

    private void addBook() {
        if (!loaded) {
            return;
        }
        // A comic already on the shelf is not rewritten here; saveProgress keeps its position
        // current instead.
        if (fileStorageUtils.isFileExists(fileName("book"))) {
            Toast.makeText(this, "已在书架中！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The shelf entry starts at the current history position.
        writeRecord(this, "book", readPosition(this));
        Toast.makeText(this, "加入书架成功！", Toast.LENGTH_SHORT).show();
        showRecordState();
    }

    private static String fileName(String dir) {
        // For dir "book" and title T this gives "book/T.comic"; the title goes into the path as it
        // stands.
        return dir + "/" + comicTitle + ".comic";
    }

    /** Last read chapter of the current comic from its history record, 0 when there is none. */
    static int readPosition(Context context) {
        try {
            String json = new FileStorageUtils(context).readFile(fileName("ls"));
            // "this" is stored as a string: a missing key reads as "0", a missing or empty file as
            // 0, and text that is not a number is caught below.
            int position = (json == null || json.isEmpty()) ? 0 : Integer.parseInt(new JSONObject(json).optString("this", "0"));
            // A position past the current chapter count, for instance 12 after the list shrank to
            // 10, falls back to 0.
            return position >= 0 && position < chapterList.size() ? position : 0;
        } catch (JSONException | NumberFormatException e) {
            return 0;
        }
    }

    /** Writes dir/&lt;title&gt;.comic for the current comic with "this" = position. */
    static void writeRecord(Context context, String dir, int position) {
        try {
            // this and count are written as strings, matching the parseInt in readPosition.
            JSONObject json = new JSONObject()
                    .put("title", comicTitle).put("pic", comicPic).put("uptext", comicUptext).put("id", comicId)
                    .put("this", String.valueOf(position)).put("count", String.valueOf(chapterList.size()));
            // Overwrites any earlier record with the same name.
            new FileStorageUtils(context).writeFile(fileName(dir), json.toString());
        } catch (JSONException ignored) {
        }
    }

    /** Called when a chapter is opened: history always, the shelf file only if the comic is on it. */
    static void saveProgress(Context context, int position) {
        writeRecord(context, "ls", position);
        // Opening a chapter never adds the comic to the shelf; it only keeps an existing shelf
        // entry current.
        if (new FileStorageUtils(context).isFileExists(fileName("book"))) {
            writeRecord(context, "book", position);
        }
    }
}
