/*
 * Lists comics saved for offline reading, with each entry held as a JSONObject carrying comicID,
 * comicTitle and comicCover fields. onBindViewHolder reads those fields, shows the title and
 * cover, and wires the row. A tap opens vwcomic with isOfflineMode set, and a long press goes to
 * the listener registered through setOnItemLongClickListener. The list is held by reference, so
 * whoever changes it must notify the adapter.
 */
package com.jalrator.adapter.kmd;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalrator.R;
import com.jalrator.activity.kmd.vwcomic;

import java.util.List;

import org.json.JSONObject;

public class cachedcomicadapter extends RecyclerView.Adapter<cachedcomicadapter.holder> {

    private List<JSONObject> cachedList;
    private Context context;
    /**
     * Null until setOnItemLongClickListener is called; the long-press handler reads it on each
     * event, so setting it after binding still takes effect.
     */
    private OnItemLongClickListener longClickListener;

    public interface OnItemLongClickListener {
        /**
         * Receives the bound position and the same JSONObject that sits in the list, so the caller
         * can act on that entry or remove it at that index.
         */
        void onItemLongClick(int position, JSONObject item);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public cachedcomicadapter(Context context, List<JSONObject> cachedList) {
        this.context = context;
        this.cachedList = cachedList;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_cached_comic, parent, false);
        return new holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull holder h, int position) {
        JSONObject item = cachedList.get(position);
        // optString returns a default instead of throwing when a key is missing, so an entry
        // without one of these fields still binds.
        String comicID = item.optString("comicID");
        String comicTitle = item.optString("comicTitle");
        String comicCover = item.optString("comicCover");

        h.title.setText(comicTitle);

        // The cover is cropped to fill the view and cross-faded in; a recycled row's earlier load
        // for this ImageView is replaced.
        Glide.with(h.cover.getContext())
                .load(comicCover)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(h.cover);

        // 点击进入离线阅读
        h.gocimic.setOnClickListener(v -> {
            // Same extras as comicadapter plus isOfflineMode set to true, the one extra that marks
            // this launch as offline for vwcomic.
            Intent it = new Intent(context, vwcomic.class)
                    .putExtra("comicID", comicID)
                    .putExtra("title", comicTitle)
                    .putExtra("cover", comicCover)
                    .putExtra("isOfflineMode", true);
            context.startActivity(it);
        });

        // 长按交给监听器处理，未设置监听器时不消费事件
        h.gocimic.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                // Passes the position captured when this row was bound, together with its JSON
                // entry.
                longClickListener.onItemLongClick(position, item);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return cachedList.size();
    }

    /**
     * Caches the row's views; gocimic is the container that takes both taps and long presses.
     */
    public static class holder extends RecyclerView.ViewHolder {
        LinearLayout gocimic;
        ImageView cover;
        TextView title;
        TextView cacheInfo;

        public holder(@NonNull View itemView) {
            super(itemView);
            gocimic = itemView.findViewById(R.id.gocimic);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            cacheInfo = itemView.findViewById(R.id.cache_info);
        }
    }
}
