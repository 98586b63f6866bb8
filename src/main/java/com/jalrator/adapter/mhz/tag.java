/*
 * Lists comic tags and keeps the picked one highlighted through the static main.tagposition. A tap
 * writes the new tag into main's statics, resets paging to page 1 and asks main to load it. All
 * rows are then redrawn so the highlight moves.
 */
package com.jalrator.adapter.mhz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.mhz.main;
import com.jalrator.list.mhz.list_tag;

import java.util.List;

/**
 * Horizontal tag strip of mhz.main. The picked tag is highlighted through main.tagposition; a
 * tap makes it main.oneTagid (setComic reads that static, not its tagid argument) and reloads
 * page 1 of its comics.
 */
public class tag extends RecyclerView.Adapter<tag.tagholder> {
    private final Context context;
    private final List<list_tag> tagList;

    public tag(Context context, List<list_tag> tagList) {
        this.context = context;
        this.tagList = tagList;
    }

    @NonNull
    @Override
    public tagholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhz_list_tag, parent, false);
        return new tagholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull tagholder holder, int position) {
        list_tag item = tagList.get(position);
        holder.tagtext.setText(item.getTag_name());
        // Compares the tag's stored position, not the row index, with main.tagposition.
        boolean picked = item.getPosition() == main.tagposition;
        holder.tagtext.setTextColor(context.getColor(picked ? R.color.zhuse : R.color.huise));
        holder.tagtext.setOnClickListener(v -> {
            // The statics must be written before setComic runs, since it reads main.oneTagid;
            // main.page is reset so later paging starts again from 1.
            main.tagposition = item.getPosition();
            main.checktag = item.getPosition();
            main.oneTagid = item.getTag_id();
            main.page = 1;
            main.setComic(context, item.getTag_id(), false, 1);
            // Redraws every row so the old tag turns grey and the new one takes the highlight
            // colour.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return tagList.size();
    }

    public static class tagholder extends RecyclerView.ViewHolder {
        TextView tagtext;

        public tagholder(@NonNull View view) {
            super(view);
            tagtext = view.findViewById(R.id.tagtext);
        }
    }
}
