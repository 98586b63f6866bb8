/*
 * Lists novel categories as cards showing the category name and hands the tapped category object
 * to an optional OnCategoryClickListener. The adapter does no navigation itself. It reads the
 * caller's list directly, so any change to that list needs a notify call before the RecyclerView
 * sees it.
 */
package com.jalrator.adapter.sdxs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.list.list_sdxs_category;

import java.util.List;

public class category_adapter extends RecyclerView.Adapter<category_adapter.ViewHolder> {
    private final List<list_sdxs_category> dataList;
    /**
     * May be null, in which case taps do nothing.
     */
    private final OnCategoryClickListener listener;

    public interface OnCategoryClickListener {
        void onCategoryClick(list_sdxs_category category);
    }

    public category_adapter(List<list_sdxs_category> dataList, OnCategoryClickListener listener) {
        this.dataList = dataList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdxs_category_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_sdxs_category item = dataList.get(position);
        holder.tvName.setText(item.getName());

        // The listener is attached to the card, not to itemView. It receives the bound item
        // itself, so the receiver does not have to look it up by position, which might have
        // shifted.
        holder.cardView.setOnClickListener(v -> {
            if (listener != null) listener.onCategoryClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Holds the card and name views of sdxs_category_item, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            tvName = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
