/*
 * Shows chapter titles, marks one selected chapter with a visible indicator and a bold purple
 * title, and reports each tap with its position and chapter to an optional listener. Selection
 * lives in selectedIndex and changes only through setSelectedIndex, which rebinds just the rows
 * whose look changes. Tapping does not select, so the listener's owner decides when to move the
 * mark.
 */
package com.jalrator.adapter.sdxs;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.list.list_sdxs_chapter;

import java.util.List;

public class chapter_adapter extends RecyclerView.Adapter<chapter_adapter.ViewHolder> {
    private final List<list_sdxs_chapter> dataList;
    private final OnChapterClickListener listener;
    /**
     * -1 means no chapter is selected.
     */
    private int selectedIndex = -1;

    public interface OnChapterClickListener {
        void onChapterClick(int position, list_sdxs_chapter chapter);
    }

    public chapter_adapter(List<list_sdxs_chapter> dataList, OnChapterClickListener listener) {
        this.dataList = dataList;
        this.listener = listener;
    }

    /**
     * Both indexes are range-checked before notifying, so -1 or an index left stale after the list
     * shrank is skipped. For example, going from -1 to 3 rebinds only row 3, and going from 3 to 7
     * rebinds rows 3 and 7. An out-of-range value is still stored.
     */
    public void setSelectedIndex(int index) {
        int oldIndex = selectedIndex;
        this.selectedIndex = index;
        if (oldIndex >= 0 && oldIndex < dataList.size()) notifyItemChanged(oldIndex);
        if (selectedIndex >= 0 && selectedIndex < dataList.size()) notifyItemChanged(selectedIndex);
    }

    public int getSelectedIndex() { return selectedIndex; }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sdxs_chapter_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_sdxs_chapter item = dataList.get(position);
        holder.tvTitle.setText(item.getTitle());

        boolean isSelected = position == selectedIndex;
        holder.indicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // Opaque ARGB colors: purple for the selected chapter, dark gray otherwise.
        holder.tvTitle.setTextColor(isSelected ? 0xFF6750A4 : 0xFF333333);
        // Passing a null typeface applies the style to the default font family.
        holder.tvTitle.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);

        // Reports the bind-time position together with the item, so a receiver can use either.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChapterClick(position, item);
            }
        });
    }

    @Override
    public int getItemCount() { return dataList.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        View indicator;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_chapter_title);
            indicator = itemView.findViewById(R.id.v_selected_indicator);
        }
    }
}
