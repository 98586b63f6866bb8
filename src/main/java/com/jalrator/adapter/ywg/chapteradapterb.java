/*
 * Chapter list used inside the reader, reusing the ywg_list_chapter layout. The row whose index
 * equals vwchapter.chapterposition is drawn dark blue and the rest grey. A tap loads that chapter
 * in place through vwchapter.loadComicImage and hides vwchapter's bottom sheet when one has been
 * set. All shared state is read from static fields on vwchapter rather than passed in.
 */
package com.jalrator.adapter.ywg;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jalrator.R;
import com.jalrator.activity.ywg.vwchapter;
import com.jalrator.list.ywg.list_chapter;

import java.util.List;

public class chapteradapterb extends RecyclerView.Adapter<chapteradapterb.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;

    public chapteradapterb(Context context, List<list_chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapterb.chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ywg_list_chapter, parent, false);
        chapteradapterholder holder = new chapteradapterholder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull chapteradapterb.chapteradapterholder holder, int position) {
        holder.bt.setText(chapters.get(position).getBt());
        holder.time.setText(chapters.get(position).getTime());
        //高亮当前章节
        if (position == vwchapter.chapterposition){
            holder.bt.setTextColor(Color.parseColor("#1c3655"));
        }
        else {
            holder.bt.setTextColor(Color.parseColor("#9e9e9e"));
        }
        holder.click.setOnClickListener(v -> {
            vwchapter.loadComicImage(context,position,false,0);
            // bottomSheetBehavior may still be null, so the sheet is hidden only if it exists; the
            // chapter load above runs either way.
            if (vwchapter.bottomSheetBehavior!=null){
                vwchapter.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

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
