/*
 * Shows drama entries as cards, each with a title, a combined subtitle and popularity line, an
 * episode label and a cover loaded through Glide. A tap on a card starts the player activity,
 * passing the drama's id, title, cover and starting episode as Intent extras. A long press hands
 * the row's current position and item to the OnItemLongClickListener, if the host has set one. The
 * adapter reads the list it was given directly, so callers who change it, including through
 * getDataList, must notify the adapter themselves.
 */
package com.jalrator.adapter.qimao;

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
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.activity.qimao.player;
import com.jalrator.list.list_qimao_drama;

import java.util.List;

public class drama_adapter extends RecyclerView.Adapter<drama_adapter.ViewHolder> {

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, list_qimao_drama item);
    }

    /**
     * The same list object the caller passed in, and the same one getDataList hands back.
     */
    private List<list_qimao_drama> dataList;
    /**
     * Used both as the Glide request context and to launch the player activity.
     */
    private Context context;
    private OnItemLongClickListener longClickListener;

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public drama_adapter(List<list_qimao_drama> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.qimao_drama_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_qimao_drama item = dataList.get(position);
        holder.tvTitle.setText(item.getTitle());

        // subTitle 与 hotValue 都存在时用 · 连接
        String author = "";
        // Builds the second line from subTitle plus either hotValue or, failing that, playNum.
        // With subTitle "都市" and hotValue "120万" it reads "都市 · 120万". With no subTitle or
        // hotValue and playNum "3万" it reads "3万". With all three empty it is "", and setting ""
        // still clears text left on a recycled holder.
        if (item.getSubTitle() != null && !item.getSubTitle().isEmpty()) {
            author = item.getSubTitle();
        }
        if (item.getHotValue() != null && !item.getHotValue().isEmpty()) {
            author += (author.isEmpty() ? item.getHotValue() : " · " + item.getHotValue());
        } else if (item.getPlayNum() != null && !item.getPlayNum().isEmpty()) {
            // 如果没有 hotValue，降级用 playNum
            author += (author.isEmpty() ? item.getPlayNum() : " · " + item.getPlayNum());
        }
        holder.tvAuthor.setText(author);

        // 集数：labelName 和 totalNum
        String episodeText = item.getTotalNum() != null ? item.getTotalNum() : "";
        // A labelName is put in front of totalNum: "完结" and "80集" give "完结 80集". A labelName with
        // a null totalNum gives "完结 " with a trailing space, and if both are missing the text is
        // "".
        if (item.getLabelName() != null && !item.getLabelName().isEmpty()) {
            episodeText = item.getLabelName() + " " + (item.getTotalNum() != null ? item.getTotalNum() : "");
        }
        holder.tvEpisode.setText(episodeText);

        // The grey placeholder shows while the cover loads, so a recycled card does not keep
        // showing the previous row's image.
        Glide.with(context)
                .load(item.getCover())
                .placeholder(android.R.color.darker_gray)
                .into(holder.ivCover);

        // The listener is replaced on every bind, so the item it captures is always the one this
        // holder currently shows.
        holder.cardView.setOnClickListener(v -> {
            Intent intent = new Intent(context, player.class);
            intent.putExtra("playletId", item.getPlayletId());
            intent.putExtra("title", item.getTitle());
            intent.putExtra("cover", item.getCover());
            intent.putExtra("startEpisode", item.getStartEpisode());
            context.startActivity(intent);
        });

        // The current adapter position is read at press time rather than the bound one, so the
        // listener gets the right item after inserts or removals. NO_POSITION, which means the row
        // is being removed, is skipped. Returning true consumes the long press even with no
        // listener set, so the normal click does not also fire.
        holder.cardView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    longClickListener.onItemLongClick(pos, dataList.get(pos));
                }
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Changes made to the returned list change what the adapter shows once it is notified.
     */
    public List<list_qimao_drama> getDataList() {
        return dataList;
    }

    /**
     * Looks the card's views up once per holder so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        ImageView ivCover;
        TextView tvTitle, tvAuthor, tvEpisode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvAuthor = itemView.findViewById(R.id.tv_author);
            tvEpisode = itemView.findViewById(R.id.tv_episode);
        }
    }
}
