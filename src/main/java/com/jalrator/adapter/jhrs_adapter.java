package com.jalrator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.activity.web;
import com.jalrator.list.list_jhrs;

import java.util.List;

/**
 * Binds hot-list rows: the position number, the title and an optional heat line. A tap opens the
 * row's best link in the web activity.
 */
public class jhrs_adapter extends RecyclerView.Adapter<jhrs_adapter.ViewHolder> {

    private List<list_jhrs> dataList;
    private Context context;

    public jhrs_adapter(List<list_jhrs> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.jhrs_list_item, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        list_jhrs item = dataList.get(position);

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true);
        int primaryColor = typedValue.data;

        // The server's index wins; zero or less falls back to the 1-based position.
        int indexValue = item.getIndex() > 0 ? item.getIndex() : position + 1;
        holder.itemIndex.setText(String.valueOf(indexValue));
        if (indexValue <= 3) {
            holder.itemIndex.setTextColor(ranking_adapter.RANK_COLORS[indexValue - 1]);
        } else {
            holder.itemIndex.setTextColor(ColorUtils.setAlphaComponent(primaryColor, 180));
        }

        holder.itemTitle.setText(item.getTitle());

        // A recycled holder may be GONE from an earlier row without heat, so VISIBLE is set again.
        String hot = item.getHot();
        if (hot != null && !hot.isEmpty()) {
            holder.itemHot.setText(hot);
            holder.itemHot.setVisibility(View.VISIBLE);
        } else {
            holder.itemHot.setVisibility(View.GONE);
        }

        // Rows without any link do nothing when tapped.
        String link = item.getBestUrl();
        if (link.isEmpty()) {
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, web.class);
                intent.putExtra("weburl", link);
                context.startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemIndex, itemTitle, itemHot;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemIndex = itemView.findViewById(R.id.item_index);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemHot = itemView.findViewById(R.id.item_hot);
        }
    }
}
