/*
 * Lists folders of downloaded content, with one layout for whole comics and another for a comic's
 * chapters, chosen by the layout id passed in. Each bind counts the folder's entries on disk and
 * labels the count by that same layout id. A tap is passed to the callback the activity supplies.
 */
package com.jalrator.adapter.mhz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.list.mhz.list_downitem;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * Rows of mhz.down: downloaded comics (mhz_list_downitem) or one comic's chapters
 * (mhz_list_downchapter). Each row shows the folder name and how many entries it holds; a tap
 * hands the row to the activity.
 */
public class downitem extends RecyclerView.Adapter<downitem.downholder> {
    private final List<list_downitem> items;
    /**
     * The layout id picks both the row view and the unit of the count.
     */
    private final int layout;
    private final Consumer<list_downitem> onTap;

    public downitem(List<list_downitem> items, int layout, Consumer<list_downitem> onTap) {
        this.items = items;
        this.layout = layout;
        this.onTap = onTap;
    }

    @NonNull
    @Override
    public downholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new downholder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull downholder holder, int position) {
        list_downitem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Entries ending in ".part" are not counted; list() gives null when the path is not a
        // readable directory, which counts as 0.
        String[] inside = new File(item.getFileuri()).list((d, name) -> !name.endsWith(".part"));
        int count = inside == null ? 0 : inside.length;
        // With mhz_list_downitem three entries read "3 章"; with any other layout they read "3 页".
        holder.tip.setText(layout == R.layout.mhz_list_downitem ? count + " 章" : count + " 页");
        holder.click.setOnClickListener(v -> onTap.accept(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class downholder extends RecyclerView.ViewHolder {
        TextView title, tip;
        LinearLayout click;

        public downholder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            tip = view.findViewById(R.id.tip);
            click = view.findViewById(R.id.click);
        }
    }
}
