/*
 * Shows a list of list_sort entries as rows with a dimmed cover image, a title and a tip, and
 * opens vwsort for the row the user taps. The RecyclerView calls onCreateViewHolder to inflate
 * cdjs_list_sort and cache its views in sortadapterholder, then onBindViewHolder to fill those
 * views from the entry at the given position. getItemCount sizes the list from the same backing
 * list that the constructor stores.
 */
package com.jalrator.adapter.cdjs;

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
import com.jalrator.activity.cdjs.vwsort;
import com.jalrator.list.cdjs.list_sort;

import java.util.List;

public class sortadapter extends RecyclerView.Adapter<sortadapter.sortadapterholder> {

    /**
     * Stored as passed in; getItemCount and onBindViewHolder both read it, so the adapter must be
     * notified whenever its contents change.
     */
    private List<list_sort> sortList;
    /**
     * Used only to build and start the vwsort intent from row clicks.
     */
    private Context context;

    public sortadapter(List<list_sort> sortList, Context context) {
        this.sortList = sortList;
        this.context = context;
    }

    @NonNull
    @Override
    public sortadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cdjs_list_sort, parent, false);
        return new sortadapterholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull sortadapterholder holder, int position) {
        // Glide loads the cover asynchronously, crops it to fill the view and cross-fades it in;
        // because the request targets the view, a recycled row drops its old load.
        Glide.with(holder.cover.getContext())
                .load(sortList.get(position).getCover())
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .apply(new RequestOptions())
                .into(holder.cover);
        // Alpha is set on every bind, so a recycled row always shows its cover at 40% opacity.
        holder.cover.setAlpha(0.4f);

        holder.title.setText(sortList.get(position).getTitle());
        holder.tip.setText(sortList.get(position).getTip());

        // Title and link are copied into locals so the click lambda keeps the values from this
        // bind.
        String title = sortList.get(position).getTitle();
        String link = sortList.get(position).getLink();

        // Each bind replaces the listener, so a recycled row opens the entry it now shows; vwsort
        // receives these values as the "title" and "link" extras.
        holder.click.setOnClickListener(v -> {
            Intent it = new Intent(context, vwsort.class);
            it.putExtra("title", title).putExtra("link", link);
            context.startActivity(it);
        });
    }

    @Override
    public int getItemCount() {
        return sortList.size();
    }

    /**
     * Looks up the four views once per inflated row so binds avoid repeated findViewById calls;
     * click is the container that takes taps.
     */
    public static class sortadapterholder extends RecyclerView.ViewHolder {
        TextView title, tip;
        ImageView cover;
        LinearLayout click;

        public sortadapterholder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            tip = itemView.findViewById(R.id.tip);
            cover = itemView.findViewById(R.id.cover);
            click = itemView.findViewById(R.id.click);
        }
    }
}
