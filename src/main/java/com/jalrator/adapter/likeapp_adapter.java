/*
 * Draws the favourites strip and lets it be reordered. Taps and long-presses go to two listeners
 * of the same interface, and setLongClickEnabled can switch long-presses off. onItemMove swaps
 * entries in the caller's list and tells the RecyclerView, so the caller's list order follows
 * every move.
 */
package com.jalrator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.list.list_app;

import java.util.Collections;
import java.util.List;

/**
 * The launcher's favourites strip; works on main's own list, which onItemMove reorders in place.
 */
public class likeapp_adapter extends RecyclerView.Adapter<likeapp_adapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(list_app app);
    }

    private final List<list_app> list;
    private final Context context;
    private OnItemClickListener clickListener;
    /**
     * Same interface as the tap listener; only the event that triggers it differs.
     */
    private OnItemClickListener longClickListener;
    private boolean longClickEnabled = true;

    public likeapp_adapter(List<list_app> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemClickListener listener) {
        this.longClickListener = listener;
    }

    public void setLongClickEnabled(boolean enabled) {
        this.longClickEnabled = enabled;
    }

    public void onItemMove(int from, int to) {
        // Any index outside the list, such as a stale drag position, leaves the list unchanged.
        if (from < 0 || to < 0 || from >= list.size() || to >= list.size()) return;
        // A drag step from 2 to 3 exchanges those two entries in the shared list.
        Collections.swap(list, from, to);
        notifyItemMoved(from, to);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.likeapp_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_app app = list.get(position);
        holder.title.setText(app.getApptitle());
        // Icons follow the same rule as the launcher cards.
        appadapter.bindIcon(holder.icon, app);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onItemClick(app);
        });
        holder.itemView.setOnLongClickListener(v -> {
            // When long-press is disabled or has no listener, returning false leaves the press
            // unconsumed.
            if (!longClickEnabled || longClickListener == null) return false;
            longClickListener.onItemClick(app);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_like_icon);
            title = itemView.findViewById(R.id.tv_like_title);
        }
    }
}
