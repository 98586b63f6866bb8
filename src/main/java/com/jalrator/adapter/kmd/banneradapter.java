/*
 * Feeds list_banner entries into a banner carousel from the youth banner library. onCreateHolder
 * inflates kmd_list_banner into banneradapterholder, and onBindView, which the base class calls
 * with the entry already resolved, loads the cover, sets the title and makes the cover open
 * vwcomic. The list goes to the BannerAdapter constructor, so this class keeps only the Context it
 * needs to start the activity.
 */
package com.jalrator.adapter.kmd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.jalrator.R;
import com.jalrator.activity.kmd.vwcomic;
import com.jalrator.list.kmd.list_banner;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class banneradapter extends BannerAdapter<list_banner, banneradapter.banneradapterholder> {

    /**
     * Used only to start vwcomic when a cover is tapped.
     */
    private Context context;

    public banneradapter(List<list_banner> listBanner,Context context) {
        super(listBanner);
        this.context = context;
    }

    public static class banneradapterholder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView title;

        public banneradapterholder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
        }
    }

    @Override
    public banneradapterholder onCreateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kmd_list_banner, parent, false);
        return new banneradapterholder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindView(banneradapterholder holder, list_banner data, int position, int size) {
        // The placeholder R.mipmap.plc shows until the cover arrives; no center crop is applied
        // here, so the image keeps the view's own scale type.
        Glide.with(holder.cover.getContext())
                .load(data.getCover())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()).placeholder(R.mipmap.plc)
                .into(holder.cover);

        holder.title.setText(data.getTitle());

        // Only the cover image takes taps; the intent carries the id, title and cover under the
        // same keys comicadapter uses, so vwcomic is opened the same way from either list.
        holder.cover.setOnClickListener(v -> {
            Intent it = new Intent(context, vwcomic.class)
                    .putExtra("comicID",data.getId())
                    .putExtra("title",data.getTitle())
                    .putExtra("cover",data.getCover());
            context.startActivity(it);
        });

    }
}
