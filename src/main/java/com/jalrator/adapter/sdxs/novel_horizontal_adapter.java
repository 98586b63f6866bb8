/*
 * Binds novel entries as cards for a horizontal list, with title, author, status and an update
 * line built from the last update time and the newest chapter title. Tapping a card opens the
 * reader activity with the same "book_id" and "book_title" extras as the vertical list. The
 * caller's list is read directly, so the caller must notify the adapter after changing it.
 */
package com.jalrator.adapter.sdxs;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.activity.sdxs.reader;
import com.jalrator.list.list_sdxs_novel;

import java.util.List;

public class novel_horizontal_adapter extends RecyclerView.Adapter<novel_horizontal_adapter.ViewHolder> {
    private final List<list_sdxs_novel> dataList;
    private final Context context;

    public novel_horizontal_adapter(List<list_sdxs_novel> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sdxs_novel_horizontal_item, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        list_sdxs_novel item = dataList.get(i);
        holder.tvTitle.setText(item.getTitle());
        // A null author shows the placeholder text "未知" after the fixed label.
        holder.tvAuthor.setText("作者: " + (item.getAuthor() != null ? item.getAuthor() : "未知"));
        holder.tvStatus.setText(item.getStatus() != null ? item.getStatus() : "");
        
        // Combines the two optional parts. Time T and chapter C give "T 更新: C"; only C gives " 更新:
        // C" with a leading space; only T gives "T"; neither gives empty text, which also clears a
        // reused row.
        String updateInfo = "";
        if (item.getUpdateTime() != null && !item.getUpdateTime().isEmpty()) {
            updateInfo = item.getUpdateTime();
        }
        if (item.getNewChapterTitle() != null && !item.getNewChapterTitle().isEmpty()) {
            updateInfo += " 更新: " + item.getNewChapterTitle();
        }
        holder.tvUpdate.setText(updateInfo);
        
        // The lambda captures this bind's item, so the tap opens the book currently shown in the
        // row.
        holder.cardView.setOnClickListener(v -> {
            Intent intent = new Intent(context, reader.class);
            intent.putExtra("book_id", item.getBookId());
            intent.putExtra("book_title", item.getTitle());
            context.startActivity(intent);
        });
    }

    @Override public int getItemCount() { return dataList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvTitle, tvAuthor, tvUpdate, tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvAuthor = itemView.findViewById(R.id.tv_author);
            tvUpdate = itemView.findViewById(R.id.tv_update);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
