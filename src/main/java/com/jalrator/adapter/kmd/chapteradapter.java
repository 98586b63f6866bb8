/*
 * Shows a comic's chapter list in two modes that share one adapter. In normal mode a tap loads
 * that chapter through static members of vwcomic and highlights it using vwcomic.chaptercheck and
 * main.Appcolor. It also reports reading progress when the context is a vwcomic. In select mode
 * each row shows a checkbox whose state lives in the list_chapter items. setSelectMode, selectAll
 * and deselectAll change that state and rebind every row, and selection changes report the new
 * count through OnSelectionChangedListener.
 */
package com.jalrator.adapter.kmd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.activity.kmd.main;
import com.jalrator.activity.kmd.vwcomic;
import com.jalrator.list.kmd.list_chapter;

import java.util.List;

public class chapteradapter extends RecyclerView.Adapter<chapteradapter.holder> {

    /**
     * False by default, so rows bind in normal mode until setSelectMode(true) is called.
     */
    private boolean selectMode = false;
    private List<list_chapter> listChapters;
    private Context context;
    private OnSelectionChangedListener selectionListener;

    public chapteradapter(Context context, List<list_chapter> listChapters) {
        this.context = context;
        this.listChapters = listChapters;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            // 退出选择模式时，清空所有选中状态
            for (list_chapter chapter : listChapters) {
                chapter.setSelected(false);
            }
        }
        // Every row is rebound in both directions, because the mode decides whether a row shows
        // the checkbox or the card.
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Marks every chapter, rebinds so the checkboxes show it, then reports the full count; with 40
     * chapters the listener receives 40.
     */
    public void selectAll() {
        for (list_chapter chapter : listChapters) {
            chapter.setSelected(true);
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void deselectAll() {
        for (list_chapter chapter : listChapters) {
            chapter.setSelected(false);
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Scans the whole list on each call, so the count reflects flags set by the checkbox and by
     * row taps alike.
     */
    public int getSelectedCount() {
        int count = 0;
        for (list_chapter chapter : listChapters) {
            if (chapter.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does nothing while no listener is set; the select methods and both select-mode handlers call
     * it after changing flags.
     */
    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedCount());
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    public static class holder extends RecyclerView.ViewHolder {

        MaterialCardView card;
        TextView title;
        LinearLayout loadcomic;
        CheckBox checkbox;
        TextView cacheStatus;

        public holder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            title = itemView.findViewById(R.id.title);
            loadcomic = itemView.findViewById(R.id.loadcomic);
            checkbox = itemView.findViewById(R.id.chapter_checkbox);
            cacheStatus = itemView.findViewById(R.id.cache_status);
        }
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_chapter, parent, false);
        return new chapteradapter.holder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull holder h, int position) {
        list_chapter chapter = listChapters.get(position);
        h.title.setText(chapter.getTitle());

        if (selectMode) {
            // 选择模式：显示 CheckBox，隐藏缓存状态和普通卡片
            h.checkbox.setVisibility(View.VISIBLE);
            h.card.setVisibility(View.GONE);
            h.cacheStatus.setVisibility(View.GONE);

            // The old listener is removed before setChecked, so restoring the saved state on a
            // recycled row cannot fire the previous row's listener and change another chapter's
            // flag.
            h.checkbox.setOnCheckedChangeListener(null);
            h.checkbox.setChecked(chapter.isSelected());
            h.title.setTextColor(Color.parseColor("#2c2c2c"));

            h.checkbox.setOnCheckedChangeListener(null);
            h.checkbox.setChecked(chapter.isSelected());
            // Checkbox toggles write straight into the chapter model, so the selection survives
            // scrolling and recycling.
            h.checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                chapter.setSelected(isChecked);
                notifySelectionChanged();
            });

            // A tap anywhere on the row flips the flag; setChecked then also fires the checkbox
            // listener above, which stores the same value and reports the count.
            h.loadcomic.setOnClickListener(v -> {
                chapter.setSelected(!chapter.isSelected());
                h.checkbox.setChecked(chapter.isSelected());
                notifySelectionChanged();
            });
        } else {
            // 普通模式
            h.checkbox.setVisibility(View.GONE);
            h.card.setVisibility(View.VISIBLE);
            h.cacheStatus.setVisibility(View.GONE);  // 隐藏缓存状态

            // chaptercheck holds the index of the chapter being read. The matching row takes the
            // app color for its title and card. Other rows get a fixed title color and a card
            // color whose alpha is 0 in ARGB, which makes it fully transparent.
            if (vwcomic.chaptercheck == position) {
                h.title.setTextColor(Color.parseColor(main.Appcolor));
                h.card.setCardBackgroundColor(Color.parseColor(main.Appcolor));
            } else {
                h.title.setTextColor(Color.parseColor("#2c2c2c"));
                h.card.setCardBackgroundColor(Color.parseColor("#00000000"));
            }

            // chaptercheck is set before the chapter list is refreshed, so the rebind moves the
            // highlight to this row; vwcomic then scrolls its chapter list to this position.
            h.loadcomic.setOnClickListener(v -> {
                vwcomic.chaptercheck = position;
                vwcomic.loadcomicimages(context, chapter.getId(), false);
                vwcomic.chapterlist.getAdapter().notifyDataSetChanged();
                vwcomic.setchapterlistposition(position);

                // 更新阅读进度（如果 Activity 是 vwcomic）
                if (context instanceof vwcomic) {
                    ((vwcomic) context).updateProgressFromAdapter(position, chapter.getId(), chapter.getTitle());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listChapters.size();
    }
}
