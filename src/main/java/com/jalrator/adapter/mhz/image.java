/*
 * Shows comic pages one per row, loading each by the URL or path stored in its item. All rows
 * share one tap listener, given by the caller or by default toggling vwcomic's control bar.
 */
package com.jalrator.adapter.mhz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalrator.R;
import com.jalrator.activity.mhz.vwcomic;
import com.jalrator.list.mhz.list_image;

import java.util.List;

/**
 * One comic page per row, full width. In vwcomic a tap toggles the control bar; the offline
 * viewer of mhz.down passes its own tap action and loads file paths instead of URLs.
 */
public class image extends RecyclerView.Adapter<image.imageholder> {
    private final List<list_image> imageList;
    private final View.OnClickListener onTap;

    public image(Context context, List<list_image> imageList) {
        // The Context argument is not kept; this form only fixes the tap to
        // vwcomic.setShowcontrol.
        this(imageList, v -> vwcomic.setShowcontrol());
    }

    public image(List<list_image> imageList, View.OnClickListener onTap) {
        this.imageList = imageList;
        this.onTap = onTap;
    }

    @NonNull
    @Override
    public imageholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhz_list_image, parent, false);
        return new imageholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull imageholder holder, int position) {
        // Glide.with(view) ties the request to that view, shows imgload while loading and
        // loaderror if the load fails.
        Glide.with(holder.img).load(imageList.get(position).getImgurl())
                .placeholder(R.mipmap.imgload).error(R.mipmap.loaderror).into(holder.img);
        // The same listener is set on every row, so a tap does not depend on which page was hit.
        holder.img.setOnClickListener(onTap);
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    public static class imageholder extends RecyclerView.ViewHolder {
        ImageView img;

        public imageholder(@NonNull View view) {
            super(view);
            img = view.findViewById(R.id.img);
        }
    }
}
