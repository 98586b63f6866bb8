/*
 * Binds novel entries as cards showing the title, an author line and a category. Tapping a card
 * opens the reader activity with the book's id and title. The caller's list is read directly, so
 * the caller must notify the adapter after changing it.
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

public class novel_adapter extends RecyclerView.Adapter<novel_adapter.ViewHolder> {
    private final List<list_sdxs_novel> dataList;
    private final Context context;

    public novel_adapter(List<list_sdxs_novel> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sdxs_novel_item, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
        list_sdxs_novel item = dataList.get(i);
        holder.tvTitle.setText(item.getTitle());
        // The author gets a fixed label prefix, and a null author falls back to the placeholder
        // text "未知".
        holder.tvAuthor.setText("作者: " + (item.getAuthor() != null ? item.getAuthor() : "未知"));
        // The category is shown in the view named tvUpdate, and a null category becomes empty
        // text.
        holder.tvUpdate.setText(item.getCategory() != null ? item.getCategory() : "");
        // Only the book id and title travel to reader, under the keys "book_id" and "book_title".
        holder.cardView.setOnClickListener(v -> {
            Intent intent = new Intent(context, reader.class);
            intent.putExtra("book_id", item.getBookId());
            intent.putExtra("book_title", item.getTitle());
            context.startActivity(intent);
        });
    }

    @Override public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the card and the three text views of sdxs_novel_item once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvTitle, tvAuthor, tvUpdate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvAuthor = itemView.findViewById(R.id.tv_author);
            tvUpdate = itemView.findViewById(R.id.tv_update);
        }
    }
}
