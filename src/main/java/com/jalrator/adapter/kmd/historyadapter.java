/*
 * Lists reading-history entries and shows each comic's cover, title, last chapter, page and time
 * read. A tap on the row reopens vwcomic with the comic's id, title, cover and source. A tap on
 * the delete button reports the row's current position to the OnItemDeleteListener. The adapter
 * only reads historyList, so removing the entry and notifying the adapter are left to that
 * listener.
 */
package com.jalrator.adapter.kmd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalrator.R;
import com.jalrator.activity.kmd.vwcomic;
import com.jalrator.list.kmd.list_history;

import java.util.List;

public class historyadapter extends RecyclerView.Adapter<historyadapter.holder> {

    /**
     * The reference is final, but the caller can still change the list's contents; it is read on
     * every bind and every count.
     */
    private final List<list_history> historyList;
    private final Context context;
    /**
     * Null until setOnItemDeleteListener is called; delete taps do nothing while it is unset.
     */
    private OnItemDeleteListener deleteListener;

    public interface OnItemDeleteListener {
        void onDelete(int position);
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.deleteListener = listener;
    }

    public historyadapter(Context context, List<list_history> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_history, parent, false);
        return new holder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull holder h, int position) {
        list_history item = historyList.get(position);
        h.title.setText(item.getComicTitle());
        h.chaptername.setText("阅读至：" + item.getChapterName());
        // The stored image position counts from zero, so one is added for display: a stored 0
        // shows as page 1.
        h.imagepos.setText("第" + (item.getImagePosition() + 1) + "页");
        h.readtime.setText(item.getLastReadTimeStr());

        Glide.with(h.cover.getContext())
                .load(item.getComicCover())
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(h.cover);

        // Unlike the other comic lists, this intent also passes "source", taken from the history
        // entry.
        h.gohistory.setOnClickListener(v -> {
            Intent it = new Intent(context, vwcomic.class)
                    .putExtra("comicID", item.getComicID())
                    .putExtra("title", item.getComicTitle())
                    .putExtra("cover", item.getComicCover())
                    .putExtra("source", item.getSource());
            context.startActivity(it);
        });

        h.deleteBtn.setOnClickListener(v -> {
            if (deleteListener != null) {
                // The position is read when the button is tapped, not taken from the bind, so
                // after earlier rows are deleted the listener still gets this row's current index.
                // NO_POSITION, returned while the row is being removed or a layout is pending, is
                // skipped.
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    deleteListener.onDelete(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * gohistory is the row container that resumes reading; deleteBtn sends the delete request for
     * the same row.
     */
    public static class holder extends RecyclerView.ViewHolder {
        LinearLayout gohistory;
        ImageView cover;
        TextView title;
        TextView chaptername;
        TextView imagepos;
        TextView readtime;
        ImageView deleteBtn;

        public holder(@NonNull View itemView) {
            super(itemView);
            gohistory = itemView.findViewById(R.id.gohistory);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            chaptername = itemView.findViewById(R.id.chaptername);
            imagepos = itemView.findViewById(R.id.imagepos);
            readtime = itemView.findViewById(R.id.readtime);
            deleteBtn = itemView.findViewById(R.id.delete_btn);
        }
    }
}
