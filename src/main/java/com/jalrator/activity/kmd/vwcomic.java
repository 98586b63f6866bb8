/*
 * Reads one comic: loads its chapters from the API, or offline from the chapters.json written
 * while caching, then resumes at the chapter and page kept in the reading history. The current
 * chapter's pages are shown in a vertical list. Network work runs on plain threads with blocking
 * OkHttp calls, and results come back to the UI through a main-looper Handler. The statics current
 * and chapterlist let callers without a reference to the activity load a chapter or scroll the
 * list. Static helpers also own kmd/history.json, one entry per comic with the newest first, and
 * kmd/cache/, an index.json of cached comics plus page files per chapter; main reads and deletes
 * through them.
 */
package com.jalrator.activity.kmd;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.kmd.chapteradapter;
import com.jalrator.list.kmd.list_chapter;
import com.jalrator.list.kmd.list_history;
import com.jalrator.list.kmd.list_img;
import com.jalrator.util.FileStorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import es.dmoral.toasty.Toasty;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 看漫画阅读页：章节列表（可多选缓存）、章节图片、阅读记录；isOfflineMode 时只读本地缓存
 */
public class vwcomic extends BaseActivity {
    /** 当前章节在列表中的位置（chapteradapter 读写） */
    public static int chaptercheck = 0;
    /**
     * Static so outside callers can scroll it; onDestroy clears it.
     */
    public static RecyclerView chapterlist;
    /**
     * The open reader that loadcomicimages forwards to, or null when none is open.
     */
    private static vwcomic current;

    /** 各漫画源的章节与图片接口 */
    private static final String DEFAULT_SOURCE = "bqgmh";
    private static final String SOURCE_API = "https://api.comicsource.example/bqgmh/bqgmh.php";
    /**
     * History and cache paths are relative; cache folders are resolved against
     * storage.getBaseDir().
     */
    private static final String HISTORY = "kmd/history.json";
    private static final String CACHE = "kmd/cache/";

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileStorageUtils storage;
    /**
     * source falls back to the default when the extra is missing or empty and is stored with each
     * history entry.
     */
    private String comicID, comicTitle, comicCover, source;
    private boolean isOfflineMode;
    /**
     * chapters is handed to chapterAdapter by reference, so it is cleared and refilled, never
     * replaced.
     */
    private final List<list_chapter> chapters = new ArrayList<>();
    /**
     * images is read by ImageAdapter and is likewise refilled in place.
     */
    private final List<list_img> images = new ArrayList<>();
    private chapteradapter chapterAdapter;
    private RecyclerView imagelist;
    private TextView selectedCount;
    private View bottomdownlayout;
    /**
     * Page to return to in the resumed chapter, taken from history; -1 means no history entry
     * matched.
     */
    private int restoreImage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.kmd_vwcomic);
        // Set before any chapter loads so static calls reach this instance.
        current = this;
        storage = new FileStorageUtils(this);
        comicID = getIntent().getStringExtra("comicID");
        comicTitle = getIntent().getStringExtra("title");
        comicCover = getIntent().getStringExtra("cover");
        source = getIntent().getStringExtra("source");
        if (source == null || source.isEmpty()) source = DEFAULT_SOURCE;
        isOfflineMode = getIntent().getBooleanExtra("isOfflineMode", false);

        ((TextView) findViewById(R.id.title)).setText(comicTitle);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        View chapterlayout = findViewById(R.id.chapterlayout);
        findViewById(R.id.showchapter).setOnClickListener(v ->
                chapterlayout.setVisibility(chapterlayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        chapterlist = findViewById(R.id.chapterlist);
        chapterlist.setLayoutManager(new LinearLayoutManager(this));
        chapterAdapter = new chapteradapter(this, chapters);
        chapterlist.setAdapter(chapterAdapter);
        imagelist = findViewById(R.id.imagelist);
        imagelist.setLayoutManager(new LinearLayoutManager(this));
        imagelist.setAdapter(new ImageAdapter());

        selectedCount = findViewById(R.id.tv_selected_count);
        bottomdownlayout = findViewById(R.id.bottomdownlayout);
        chapterAdapter.setOnSelectionChangedListener(n -> selectedCount.setText("已选 " + n + " 章"));
        View download = findViewById(R.id.download);
        // Caching is hidden offline, where chapters already come from the cache.
        download.setVisibility(isOfflineMode ? View.GONE : View.VISIBLE);
        download.setOnClickListener(v -> setSelectMode(!chapterAdapter.isSelectMode()));
        findViewById(R.id.downloadall).setOnClickListener(v -> {
            // Toggle: when every chapter is selected, clear them all; otherwise select all.
            if (chapterAdapter.getSelectedCount() == chapters.size()) chapterAdapter.deselectAll();
            else chapterAdapter.selectAll();
        });
        findViewById(R.id.btn_download).setOnClickListener(v -> cacheSelected());

        // Offline, chapters are read from a local file right here; online, loadChapters fetches
        // them on a thread.
        if (isOfflineMode) showChapters(readCachedChapters());
        else loadChapters();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the chapter being read with the first visible page, so the next open resumes
        // there; the bounds check covers an empty or not yet loaded chapter list.
        if (chaptercheck >= 0 && chaptercheck < chapters.size()) {
            list_chapter c = chapters.get(chaptercheck);
            saveHistory(chaptercheck, c.getId(), c.getTitle(), firstVisibleImage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Statics are cleared only if this is still the registered reader, so a reader destroyed
        // after a newer one opened does not unhook the newer one.
        if (current == this) {
            current = null;
            chapterlist = null;
        }
    }

    public static void loadcomicimages(Context context, String chapterId, boolean restorePosition) {
        // Does nothing when no reader is open.
        if (current != null) current.loadImages(chapterId, restorePosition);
    }

    public static void setchapterlistposition(int position) {
        if (chapterlist != null) chapterlist.scrollToPosition(position);
    }

    /** 章节被点选：记录阅读进度（从第一页开始） */
    public void updateProgressFromAdapter(int position, String chapterId, String chapterTitle) {
        // Picking a chapter records it with page 0.
        saveHistory(position, chapterId, chapterTitle, 0);
    }

    private void setSelectMode(boolean on) {
        chapterAdapter.setSelectMode(on);
        bottomdownlayout.setVisibility(on ? View.VISIBLE : View.GONE);
        // The counter text is reset whenever select mode is switched on or off.
        selectedCount.setText("已选 0 章");
    }

    private String api(String query) {
        // 目前只有 bqgmh 一个漫画源
        return SOURCE_API + "?" + query;
    }

    /** 接口按新到旧列出章节与图片，这里倒过来显示 */
    private JSONArray getList(String query) throws IOException, JSONException {
        // execute blocks, so this is only called from worker threads; try-with-resources closes
        // the response.
        try (Response response = client.newCall(new Request.Builder().get().url(api(query)).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("服务器响应错误: " + response.code());
            JSONArray list = new JSONObject(response.body().string()).optJSONArray("list");
            JSONArray reversed = new JSONArray();
            // Reverses the list, e.g. [c3, c2, c1] becomes [c1, c2, c3]; a missing list starts i
            // at -1, so the loop is skipped and the result is empty.
            for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) reversed.put(list.get(i));
            return reversed;
        }
    }

    private void loadChapters() {
        new Thread(() -> {
            List<list_chapter> loaded = new ArrayList<>();
            String error = null;
            try {
                // If parsing fails partway, the chapters read before the error are kept and shown
                // together with the error toast.
                JSONArray list = getList("type=chapterlist&comicid=" + comicID);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    loaded.add(new list_chapter(o.optString("title", "未知章节"), o.optString("chapterid")));
                }
            } catch (Exception e) {
                error = e.getMessage();
            }
            // Effectively final copy so the posted lambda can use it.
            String err = error;
            handler.post(() -> {
                if (err != null) Toasty.error(this, "章节加载失败: " + err, Toasty.LENGTH_SHORT, true).show();
                showChapters(loaded);
            });
        }).start();
    }

    /** 有阅读记录时回到记录的章节与页码，否则从第一章开始 */
    private void showChapters(List<list_chapter> loaded) {
        chapters.clear();
        chapters.addAll(loaded);
        if (chapters.isEmpty()) {
            Toasty.warning(this, isOfflineMode ? "没有缓存的章节" : "暂无章节数据", Toasty.LENGTH_SHORT, true).show();
            chapterAdapter.notifyDataSetChanged();
            return;
        }
        // Reset before scanning history, so without a matching entry reading starts at chapter 0,
        // page 0.
        chaptercheck = 0;
        restoreImage = -1;
        // Every history entry for this comic is checked, and the last chapter whose ID matches
        // wins; saveHistory keeps one entry per comic.
        for (list_history h : readHistory(this)) {
            if (h.getComicID().equals(comicID)) {
                for (int i = 0; i < chapters.size(); i++) {
                    if (chapters.get(i).getId().equals(h.getChapterID())) {
                        chaptercheck = i;
                        restoreImage = h.getImagePosition();
                    }
                }
            }
        }
        chapterAdapter.notifyDataSetChanged();
        setchapterlistposition(chaptercheck);
        list_chapter c = chapters.get(chaptercheck);
        // The saved page is restored only when a history entry matched.
        loadImages(c.getId(), restoreImage >= 0);
        // Saving at once moves this comic to the front of the history; Math.max turns the -1 of no
        // match into page 0.
        saveHistory(chaptercheck, c.getId(), c.getTitle(), Math.max(restoreImage, 0));
    }

    private void loadImages(String chapterId, boolean restorePosition) {
        // Without restore the chapter opens at page 0.
        int restore = restorePosition ? restoreImage : 0;
        if (isOfflineMode) {
            // Offline pages are the files in kmd/cache/<comicID>/<chapterId>; a missing folder
            // makes listFiles return null and gives an empty chapter.
            File[] files = new File(storage.getBaseDir(), CACHE + comicID + "/" + chapterId).listFiles();
            List<list_img> pages = new ArrayList<>();
            if (files != null) {
                // Numeric sort, so 10.jpg comes after 9.jpg instead of after 1.jpg; names that
                // don't parse go last.
                Arrays.sort(files, (a, b) -> Integer.compare(pageNumber(a), pageNumber(b)));
                for (File f : files) pages.add(new list_img(f.getAbsolutePath()));
            }
            showImages(pages, restore);
            return;
        }
        new Thread(() -> {
            List<list_img> pages = new ArrayList<>();
            try {
                JSONArray list = getList("type=comicimage&chapterid=" + chapterId);
                for (int i = 0; i < list.length(); i++) {
                    String url = list.getJSONObject(i).optString("imgurl");
                    // Entries without an imgurl are skipped.
                    if (!url.isEmpty()) pages.add(new list_img(url));
                }
            } catch (Exception e) {
                handler.post(() -> Toasty.error(this, "图片加载失败: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show());
            }
            // Pages are shown even after an error, possibly none, so the previous chapter's pages
            // are cleared.
            handler.post(() -> showImages(pages, restore));
        }).start();
    }

    private void showImages(List<list_img> pages, int position) {
        images.clear();
        images.addAll(pages);
        imagelist.getAdapter().notifyDataSetChanged();
        // Position is clamped to the list, e.g. restoring page 40 of a 25-page chapter scrolls to
        // 24, and an empty list scrolls to 0.
        imagelist.scrollToPosition(Math.min(Math.max(position, 0), Math.max(images.size() - 1, 0)));
    }

    private static int pageNumber(File f) {
        String n = f.getName();
        // Only the part before the first dot is parsed: "12.jpg" gives 12, and a name without a
        // dot is parsed whole.
        int dot = n.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? n : n.substring(0, dot));
        } catch (NumberFormatException e) {
            // MAX_VALUE sorts unparseable names after every numbered page.
            return Integer.MAX_VALUE;
        }
    }

    private int firstVisibleImage() {
        LinearLayoutManager lm = (LinearLayoutManager) imagelist.getLayoutManager();
        // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when nothing is laid
        // out, clamped here to 0.
        return lm == null ? 0 : Math.max(lm.findFirstVisibleItemPosition(), 0);
    }

    // ==================== 阅读记录 kmd/history.json（新的在前，每部漫画一条） ====================

    private void saveHistory(int chapterIndex, String chapterId, String chapterName, int imagePosition) {
        // The whole file is rewritten: the new entry first, then each old entry of other comics in
        // their old order, so every comic keeps a single entry and the latest read leads.
        try {
            JSONArray old = readArray(storage, HISTORY);
            JSONArray out = new JSONArray();
            long now = System.currentTimeMillis();
            // Both the raw millisecond time and a formatted string in the device's default locale
            // are stored.
            out.put(new JSONObject().put("comicID", comicID).put("comicTitle", comicTitle).put("comicCover", comicCover)
                    .put("chapterIndex", chapterIndex).put("chapterID", chapterId).put("chapterName", chapterName)
                    .put("imagePosition", imagePosition).put("lastReadTime", now)
                    .put("lastReadTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(now)))
                    .put("source", source));
            for (int i = 0; i < old.length(); i++) {
                // Old entries for this comic are dropped, which replaces its previous progress.
                if (!comicID.equals(old.getJSONObject(i).optString("comicID"))) out.put(old.get(i));
            }
            storage.writeFile(HISTORY, out.toString());
        } catch (JSONException ignored) {
        }
    }

    public static List<list_history> readHistory(Context context) {
        List<list_history> list = new ArrayList<>();
        // Static so main can read history without a reader open.
        JSONArray array = readArray(new FileStorageUtils(context), HISTORY);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Array items that are not objects are skipped.
            if (o == null) continue;
            list.add(new list_history(o.optString("comicID"), o.optString("comicTitle"), o.optString("comicCover"),
                    o.optInt("chapterIndex"), o.optString("chapterID"), o.optString("chapterName"),
                    o.optInt("imagePosition"), o.optLong("lastReadTime"), o.optString("lastReadTimeStr"),
                    o.optString("source", DEFAULT_SOURCE)));
        }
        return list;
    }

    public static void deleteHistory(Context context, String comicID) {
        FileStorageUtils storage = new FileStorageUtils(context);
        JSONArray old = readArray(storage, HISTORY), out = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            // Items that are not objects are also dropped from the rewritten file.
            if (o != null && !comicID.equals(o.optString("comicID"))) out.put(o);
        }
        storage.writeFile(HISTORY, out.toString());
    }

    private static JSONArray readArray(FileStorageUtils storage, String path) {
        try {
            String text = storage.readFile(path);
            // Empty text and malformed JSON both give an empty array, so callers get no exception
            // from a bad file.
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ==================== 离线缓存 kmd/cache/<comicID>/<chapterID>/<页>.<扩展名> ====================

    public static List<JSONObject> readCachedComics(Context context) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = readArray(new FileStorageUtils(context), CACHE + "index.json");
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        }
        return list;
    }

    /**
     * The comic leaves the index first, then its whole folder with every chapter is deleted.
     */
    public static void deleteCachedComic(Context context, String comicID) {
        FileStorageUtils storage = new FileStorageUtils(context);
        JSONArray out = new JSONArray();
        for (JSONObject o : readCachedComics(context)) {
            if (!comicID.equals(o.optString("comicID"))) out.put(o);
        }
        storage.writeFile(CACHE + "index.json", out.toString());
        storage.deleteDir(CACHE + comicID);
    }

    private List<list_chapter> readCachedChapters() {
        List<list_chapter> list = new ArrayList<>();
        // chapters.json is written by saveCacheIndex in chapter-list order.
        JSONArray array = readArray(storage, CACHE + comicID + "/chapters.json");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) list.add(new list_chapter(o.optString("title"), o.optString("id")));
        }
        return list;
    }

    private void cacheSelected() {
        List<list_chapter> selected = new ArrayList<>();
        for (list_chapter c : chapters) if (c.isSelected()) selected.add(c);
        if (selected.isEmpty()) {
            Toasty.warning(this, "请选择要缓存的章节", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.kmd_cache_progress, null);
        ProgressBar progress = view.findViewById(R.id.progress);
        TextView message = view.findViewById(R.id.tvMessage);
        // Progress counts chapters, not pages.
        progress.setMax(selected.size());
        // Not cancelable, so it stays until the worker thread dismisses it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this).setTitle("缓存章节").setView(view).setCancelable(false).show();
        // The chosen chapters are already copied into selected, so leaving select mode does not
        // change what is cached.
        setSelectMode(false);
        new Thread(() -> {
            List<list_chapter> done = new ArrayList<>();
            for (int i = 0; i < selected.size(); i++) {
                list_chapter c = selected.get(i);
                int n = i;
                handler.post(() -> message.setText("正在缓存 " + c.getTitle() + "（" + (n + 1) + "/" + selected.size() + "）"));
                // Chapters are cached one after another on this thread; a failed chapter is
                // counted but the rest still run.
                if (cacheChapter(c.getId())) done.add(c);
                handler.post(() -> progress.setProgress(n + 1));
            }
            // The index is written once, after all chapters, and only with those that succeeded.
            saveCacheIndex(done);
            handler.post(() -> {
                dialog.dismiss();
                // E.g. 5 selected and 4 done shows a failure toast for 1 chapter.
                if (done.size() == selected.size()) {
                    Toasty.success(this, "缓存完成：" + done.size() + " 章", Toasty.LENGTH_SHORT, true).show();
                } else {
                    Toasty.error(this, "缓存失败 " + (selected.size() - done.size()) + " 章", Toasty.LENGTH_SHORT, true).show();
                }
            });
        }).start();
    }

    private boolean cacheChapter(String chapterId) {
        File dir = new File(storage.getBaseDir(), CACHE + comicID + "/" + chapterId);
        try {
            JSONArray list = getList("type=comicimage&chapterid=" + chapterId);
            // An empty image list counts as failure before any folder is made.
            if (list.length() == 0) return false;
            dir.mkdirs();
            for (int i = 0; i < list.length(); i++) {
                String url = list.getJSONObject(i).optString("imgurl");
                // The regex keeps a trailing dot plus 1 to 4 letters or digits: a URL ending in
                // "/3.webp" gives ".webp", and one without such an ending gives "", saved as
                // ".jpg".
                String ext = url.replaceAll("^.*?(\\.[A-Za-z0-9]{1,4})?$", "$1");
                try (Response r = client.newCall(new Request.Builder().get().url(url).build()).execute();
                     FileOutputStream out = new FileOutputStream(new File(dir, (i + 1) + (ext.isEmpty() ? ".jpg" : ext)))) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    // The whole image body is read into memory before it is written.
                    out.write(r.body().bytes());
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure deletes the chapter folder, so the partial pages of a chapter are not
            // kept.
            storage.deleteDir(CACHE + comicID + "/" + chapterId);
            return false;
        }
    }

    /** 已缓存章节按章节列表的顺序记入 chapters.json，漫画记入 index.json */
    private void saveCacheIndex(List<list_chapter> done) {
        // With no new chapters neither file is touched.
        if (done.isEmpty()) return;
        List<String> cachedIds = new ArrayList<>();
        // Chapters cached before are merged with the new ones.
        for (list_chapter c : readCachedChapters()) cachedIds.add(c.getId());
        for (list_chapter c : done) if (!cachedIds.contains(c.getId())) cachedIds.add(c.getId());
        JSONArray chapterArray = new JSONArray();
        try {
            // Only IDs found in the current chapter list are written, in that list's order.
            for (list_chapter c : chapters) {
                if (cachedIds.contains(c.getId())) chapterArray.put(new JSONObject().put("title", c.getTitle()).put("id", c.getId()));
            }
            storage.writeFile(CACHE + comicID + "/chapters.json", chapterArray.toString());
            JSONArray index = new JSONArray();
            // This comic goes to the front of the index and the other comics follow in their old
            // order.
            index.put(new JSONObject().put("comicID", comicID).put("comicTitle", comicTitle).put("comicCover", comicCover));
            for (JSONObject o : readCachedComics(this)) if (!comicID.equals(o.optString("comicID"))) index.put(o);
            storage.writeFile(CACHE + "index.json", index.toString());
        } catch (JSONException ignored) {
        }
    }

    /** 章节图片（kmd_list_img） */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final ImageView img;

            Holder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_img, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int position) {
            // Glide loads the source as stored, a URL online or an absolute file path offline,
            // with a placeholder meanwhile.
            Glide.with(h.img).load(images.get(position).getImg()).placeholder(R.mipmap.plc).into(h.img);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
