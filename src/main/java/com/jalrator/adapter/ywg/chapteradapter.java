/*
 * Lists a comic's chapters in ywg_list_chapter rows that show each list_chapter's title text and
 * time. Tapping a row opens vwchapter and passes only the row's index as "chapter_position". No
 * chapter id goes with it, so the index is only meaningful against a chapter list kept in the same
 * order as this one.
 */
package com.jalrator.adapter.ywg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.ywg.vwchapter;
import com.jalrator.list.ywg.list_chapter;

import java.util.List;

public class chapteradapter extends RecyclerView.Adapter<chapteradapter.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;
    public chapteradapter(Context context, List<list_chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapter.chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ywg_list_chapter,parent,false);
        chapteradapterholder holder = new chapteradapterholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull chapteradapter.chapteradapterholder holder, int position) {
        holder.bt.setText(chapters.get(position).getBt());
        holder.time.setText(chapters.get(position).getTime());

        // position is the value captured when this row was bound; if items are inserted or removed
        // without rebinding, the index sent can differ from the row's current place.
        holder.click.setOnClickListener(v -> {
            Intent intent = new Intent(context, vwchapter.class);
            intent.putExtra("chapter_position",position);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * Keeps the title, time and clickable container views of one row so binding does not look them
     * up again.
     */
    public static class chapteradapterholder extends RecyclerView.ViewHolder {
        TextView bt, time;
        LinearLayout click;
        public chapteradapterholder(@NonNull View itemView) {
            super(itemView);
            bt = itemView.findViewById(R.id.bt);
            time = itemView.findViewById(R.id.time);
            click = itemView.findViewById(R.id.click);
        }
    }
}
