/*
 * Renders anime entries as RecyclerView cards, each with a title, an optional episode line and a
 * cover image loaded through Glide. Tapping a card starts sakura_player and passes the entry's
 * detail URL, title and cover as the extras "url", "title" and "cover". The adapter reads the
 * caller's list directly, so after any change to that list the caller must call the matching
 * notify method.
 */
package com.jalrator.adapter.sakura;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.activity.sakura.sakura_player;
import com.jalrator.list.list_sakura_anime;

import java.util.List;

public class sakura_anime_adapter extends RecyclerView.Adapter<sakura_anime_adapter.ViewHolder> {
    private final List<list_sakura_anime> dataList;
    /**
     * Used both to start Glide loads and to launch the player activity from the click handler.
     */
    private final Context context;

    public sakura_anime_adapter(List<list_sakura_anime> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sakura_anime_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_sakura_anime item = dataList.get(position);
        holder.tvTitle.setText(item.getTitle());
        // A null episode string is shown as empty text.
        holder.tvEpisode.setText(item.getEpisodeInfo() != null ? item.getEpisodeInfo() : "");

        // DiskCacheStrategy.ALL caches both the downloaded and the transformed cover on disk. The
        // gray placeholder shows while loading and while a reused row waits for its new image, and
        // centerCrop fills the view without distortion.
        Glide.with(context)
                .load(item.getCover())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.color.darker_gray)
                .centerCrop()
                .into(holder.ivCover);

        // The lambda captures this bind's item, so a tap opens whatever entry was last bound to
        // the row. A rebind replaces the listener.
        holder.cardView.setOnClickListener(v -> {
            Intent intent = new Intent(context, sakura_player.class);
            intent.putExtra("url", item.getDetailUrl());
            intent.putExtra("title", item.getTitle());
            intent.putExtra("cover", item.getCover());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the views of sakura_anime_item once per inflated row, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView ivCover;
        TextView tvTitle;
        TextView tvEpisode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvEpisode = itemView.findViewById(R.id.tv_episode);
        }
    }
}
