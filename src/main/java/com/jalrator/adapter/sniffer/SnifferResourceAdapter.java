/*
 * Shows sniffed resources in a RecyclerView, one row per item with file name, URL and an icon
 * picked from the resource's type code, and passes row taps to an optional listener. The adapter
 * keeps the caller's list itself and reads it on every bind and count. Changes to that list appear
 * after the usual RecyclerView notify calls.
 */
package com.jalrator.adapter.sniffer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.list.SnifferResource;

import java.util.List;

/**
 * 嗅探资源列表的适配器
 */
public class SnifferResourceAdapter extends RecyclerView.Adapter<SnifferResourceAdapter.ViewHolder> {

    /**
     * The caller's list, not a copy; positions handed to onBindViewHolder index straight into it.
     */
    private final List<SnifferResource> items;
    /**
     * May stay null; clicks are then ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(SnifferResource resource);
    }

    public SnifferResourceAdapter(List<SnifferResource> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sniffer_resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SnifferResource resource = items.get(position);
        holder.fileName.setText(resource.getFileName());
        holder.fileUrl.setText(resource.getUrl());

        // 根据资源类型设置图标（0 = 图片, 1 = 视频, 2 = 音频）
        int iconRes;
        // The type codes follow the ones the pager adapter passes to its resource fragments: 0 for
        // image, 1 for video, 2 for audio.
        switch (resource.getType()) {
            case 0:
                iconRes = R.drawable.ic_file_image;
                break;
            case 1:
                iconRes = R.drawable.ic_file_video;
                break;
            case 2:
                iconRes = R.drawable.ic_file_audio;
                break;
            // Any other code, for example 5 or -1, gets the generic icon.
            default:
                iconRes = R.drawable.ic_file_generic;
                break;
        }
        holder.icon.setImageResource(iconRes);

        // The listener field is read when the click happens, so a listener set after rows were
        // bound still receives clicks. Each bind replaces the handler on a recycled row, so it
        // always reports that row's current resource.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(resource);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView fileName;
        TextView fileUrl;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // These ids must exist in item_sniffer_resource; a missing one leaves the field null
            // and the first bind fails.
            icon = itemView.findViewById(R.id.icon);
            fileName = itemView.findViewById(R.id.file_name);
            fileUrl = itemView.findViewById(R.id.file_url);
        }
    }
}
