/*
 * Shows the chapter list of the open comic and lets each row either be read or downloaded. Binding
 * colours a row by comparing its index with the static vwcomic.chapterposition. A tap first writes
 * the new chapter into vwcomic's statics, then redraws every row, hides the panel and asks vwcomic
 * to load the pages. A download tap fetches the page list through vwcomic.client on an OkHttp
 * thread, flips it into reading order and posts back through vwcomic.handler, where
 * main.addDownloaditem queues the URLs.
 */
package com.jalrator.adapter.mhz;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.mhz.main;
import com.jalrator.activity.mhz.vwcomic;
import com.jalrator.list.mhz.list_chapter;
import com.jalrator.util.AnimationUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chapter panel of vwcomic. The row at vwcomic.chapterposition is highlighted. A tap makes the
 * row the current chapter (position and chapterid, which the autosave writes), loads its pages
 * and closes the panel; the download icon saves the chapter's pages under
 * Download/&lt;comic&gt;/&lt;chapter&gt; through main.addDownloaditem.
 */
public class chapter extends RecyclerView.Adapter<chapter.chapterholder> {
    private final Context context;
    private final List<list_chapter> chapterList;
    /**
     * Used to find the panel view to animate and passed on to vwcomic.setComiclists.
     */
    private final Activity activity;

    public chapter(Context context, List<list_chapter> chapterList, Activity activity) {
        this.context = context;
        this.chapterList = chapterList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public chapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhz_list_chapter, parent, false);
        return new chapterholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull chapterholder holder, int position) {
        list_chapter item = chapterList.get(position);
        holder.title.setText(item.getTitle());
        // Every bind sets the colour explicitly, because a recycled holder may still carry the
        // highlight of another row.
        holder.title.setTextColor(context.getColor(position == vwcomic.chapterposition ? R.color.zhuse : R.color.black));
        holder.click.setOnClickListener(v -> {
            // Reads the holder's position at tap time instead of the captured bind position, which
            // can be stale after the list changes.
            vwcomic.chapterposition = holder.getAdapterPosition();
            vwcomic.chapterid = item.getChapterID();
            // Redraws every row so the old current chapter turns black and the new one takes the
            // highlight colour.
            notifyDataSetChanged();
            // The flag is cleared before the fade so vwcomic's state already says the panel is
            // closed while it animates out.
            vwcomic.showchapter = false;
            AnimationUtils.fadeOutSlideDown(activity.findViewById(R.id.chapterlayout), 350, true);
            vwcomic.setComiclists(context, item.getChapterID(), activity);
        });
        holder.godownload.setOnClickListener(v -> download(item));
    }

    /**
     * Fetches the chapter's page list (listed last page first, like vwcomic reads it) and hands
     * the URLs, in reading order, to the download manager.
     */
    private void download(list_chapter item) {
        // The folder is built at tap time from the comic title then in vwcomic, e.g. title "A/B"
        // and chapter "第1话" give "A_B/第1话".
        String folder = safeName(vwcomic.comicTitle) + "/" + safeName(item.getTitle());
        Request request = new Request.Builder().get()
                .url("https://api.comicsource.example/bqgmh/bqgmh.php?type=comicimage&chapterid=" + item.getChapterID())
                .build();
        // Both callbacks run on an OkHttp worker thread, so every toast and the download hand-off
        // are posted to vwcomic.handler.
        vwcomic.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                vwcomic.handler.post(() -> Toasty.error(context, "下载失败：" + item.getTitle(), Toast.LENGTH_SHORT, true).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                List<String> urls = new ArrayList<>();
                try {
                    JSONArray list = new JSONObject(response.body().string()).optJSONArray("list");
                    // Walks from the last index down, so a list [p3, p2, p1] yields p1, p2, p3; a
                    // missing "list" starts at -1 and skips the loop.
                    for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
                        JSONObject page = list.optJSONObject(i);
                        // Null entries and pages without an imgurl are skipped rather than queued.
                        if (page != null && !page.optString("imgurl").isEmpty()) {
                            urls.add(page.optString("imgurl"));
                        }
                    }
                } catch (JSONException ignored) {
                }
                // Malformed JSON leaves urls empty, which lands in the warning branch here instead
                // of starting a download.
                vwcomic.handler.post(() -> {
                    if (urls.isEmpty()) {
                        Toasty.warning(context, "该章节暂无图片", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    main.addDownloaditem(urls, folder);
                    Toasty.info(context, "开始下载：" + item.getTitle(), Toast.LENGTH_SHORT, true).show();
                });
            }
        });
    }

    private static String safeName(String name) {
        // Each of \ / : * ? " < > | becomes "_", so "a:b?c" turns into "a_b_c"; a null or empty
        // name falls back to the default folder name.
        return name == null || name.isEmpty() ? "未命名" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @Override
    public int getItemCount() {
        return chapterList.size();
    }

    public static class chapterholder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout click;
        ImageView godownload;

        public chapterholder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            click = view.findViewById(R.id.click);
            godownload = view.findViewById(R.id.godownload);
        }
    }
}
