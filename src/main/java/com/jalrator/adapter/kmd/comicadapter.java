/*
 * Shows list_comic entries as rows with a cover, a title and a completed badge, and opens vwcomic
 * for the tapped comic with its id, title and cover as extras. getComicList hands out the same
 * list the adapter binds from. A caller can therefore change entries through it and then notify
 * the adapter.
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
import com.bumptech.glide.request.RequestOptions;
import com.jalrator.R;
import com.jalrator.activity.kmd.vwcomic;
import com.jalrator.list.kmd.list_comic;

import java.util.List;

public class comicadapter extends RecyclerView.Adapter<comicadapter.holder> {

    private List<list_comic> comicList;
    private Context context;

    public comicadapter(Context context, List<list_comic> comicList) {
        this.context = context;
        this.comicList = comicList;
    }

    /**
     * Returns the backing list itself, so edits made through it change what the adapter shows once
     * it is notified.
     */
    public List<list_comic> getComicList() {
        return comicList;
    }

    /**
     * gocimic is the row container that takes taps; tvCompleted is the badge shown or hidden per
     * item.
     */
    public static class holder extends RecyclerView.ViewHolder {

        LinearLayout gocimic;
        ImageView cover;
        TextView title;
        TextView tvCompleted;

        public holder(@NonNull View itemView) {
            super(itemView);
            gocimic = itemView.findViewById(R.id.gocimic);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            tvCompleted = itemView.findViewById(R.id.tv_completed);
        }
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_comic, parent, false);
        return new holder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull holder h, int position) {
        list_comic i = comicList.get(position);
        h.title.setText(i.getTitle());
        
        // Both branches set visibility, because a recycled row may still show the badge from a
        // completed comic it held before.
        if (i.isCompleted()) {
            h.tvCompleted.setVisibility(View.VISIBLE);
        } else {
            h.tvCompleted.setVisibility(View.GONE);
        }
        
        // The cover is center-cropped and cross-faded in; Glide replaces any load still pending
        // for this ImageView from the row's previous item.
        Glide.with(h.cover.getContext())
                .load(i.getCover())
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions())
                .into(h.cover);

        // The lambda captures this bind's item, so a tap opens the comic the row currently shows.
        h.gocimic.setOnClickListener(v -> {
            Intent it = new Intent(context, vwcomic.class)
                    .putExtra("comicID", i.getId())
                    .putExtra("title", i.getTitle())
                    .putExtra("cover", i.getCover());
            context.startActivity(it);
        });
    }

    @Override
    public int getItemCount() {
        return comicList.size();
    }
}
