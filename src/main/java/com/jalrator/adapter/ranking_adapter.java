package com.jalrator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.list.list_ranking;

import java.util.List;
import java.util.Locale;

/**
 * Binds ranking rows: a rank number, the model, an optional spec line and five scores.
 */
public class ranking_adapter extends RecyclerView.Adapter<ranking_adapter.ViewHolder> {

    /**
     * Text colours for ranks 1 to 3, indexed by rank minus one. They are read only when the rank
     * is 3 or less.
     */
    static final int[] RANK_COLORS = {
        0xFFCF253D,
        0xFFE67E22,
        0xFFF1C40F
    };

    private List<list_ranking> dataList;
    private Context context;

    // Constructor to initialize the ranking_adapter with the list of ranking items and context
    public ranking_adapter(List<list_ranking> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for each item in the RecyclerView
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ranking_list_item, parent, false);
        return new ViewHolder(view);  // Return a new view holder
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Bind the data to the views in each ViewHolder
        list_ranking item = dataList.get(position);  // Get the current item from the data list
        
        // Get theme colors
        TypedValue typedValue = new TypedValue();
        // Resolved from the constructor's context on every bind. Because resolveRefs is true,
        // typedValue.data holds the final colour value.
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true);
        int primaryColor = typedValue.data;
        
        // Set dynamic background color based on primary color with transparency
        int backgroundColor = ColorUtils.setAlphaComponent(primaryColor, 10);
        // An alpha of 10 out of 255 leaves only a faint tint of the primary colour, about 4%
        // opacity.
        holder.cardView.setCardBackgroundColor(backgroundColor);
        
        // Set rank with dynamic color (use actual rank from data, fallback to position)
        int rankValue = item.getRank() > 0 ? item.getRank() : position + 1;
        // A rank of zero or less falls back to position + 1, so row 0 shows "1". rankValue is
        // therefore always at least 1.
        holder.itemRank.setText(String.valueOf(rankValue));
        // Since rankValue is at least 1, the array index below is always 0 to 2. Ranks above 3 use
        // the primary colour at alpha 180.
        if (rankValue <= 3) {
            // Top 3 get specific colors
            holder.itemRank.setTextColor(RANK_COLORS[rankValue - 1]);
        } else {
            // Others get transparent primary color
            holder.itemRank.setTextColor(ColorUtils.setAlphaComponent(primaryColor, 180));
        }
        
        // Set model
        holder.itemModel.setText(item.getModel());
        
        // Set spec - hide if empty
        if (item.getSpec() != null && !item.getSpec().isEmpty()) {
            holder.itemSpec.setText(item.getSpec());
            // VISIBLE is set again because a recycled holder may still be GONE from an earlier
            // item with no spec.
            holder.itemSpec.setVisibility(View.VISIBLE);
        } else {
            holder.itemSpec.setVisibility(View.GONE);
        }

        // Set scores that are associated with the current item (with thousand separators).
        holder.itemTotal.setText(String.format(Locale.US, "%,d", item.getTotal()));
        // Locale.US always groups with commas whatever the device locale, so 1234567 shows as
        // "1,234,567". The same applies to all five scores.
        holder.itemCpu.setText(String.format(Locale.US, "%,d", item.getCpu()));
        holder.itemGpu.setText(String.format(Locale.US, "%,d", item.getGpu()));
        holder.itemMem.setText(String.format(Locale.US, "%,d", item.getMem()));
        holder.itemUx.setText(String.format(Locale.US, "%,d", item.getUx()));
    }

    @Override
    public int getItemCount() {
        // Return the total number of items in the data list
        return dataList.size();
    }

    /**
     * Looks up each row's views once per inflated row, not on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        TextView itemRank, itemModel, itemSpec, itemTotal, itemCpu, itemGpu, itemMem, itemUx;

        // Constructor to initialize the ViewHolder with the necessary views
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Find and assign the views from the layout to the ViewHolder
            cardView = itemView.findViewById(R.id.card_view);
            itemRank = itemView.findViewById(R.id.item_rank);
            itemModel = itemView.findViewById(R.id.item_model);
            itemSpec = itemView.findViewById(R.id.item_spec);
            itemTotal = itemView.findViewById(R.id.item_total);
            itemCpu = itemView.findViewById(R.id.item_cpu);
            itemGpu = itemView.findViewById(R.id.item_gpu);
            itemMem = itemView.findViewById(R.id.item_mem);
            itemUx = itemView.findViewById(R.id.item_ux);
        }
    }
}
