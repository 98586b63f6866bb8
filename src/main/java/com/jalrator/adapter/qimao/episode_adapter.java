/*
 * Lists episode buttons labelled "第N集" for a list of episode JSON objects. The entry at
 * currentPosition is drawn with a purple rounded background and bold white text, and the others
 * get a dark background and grey text. A tap reports the row's position to the
 * OnEpisodeClickListener given to the constructor. currentPosition is set only in the constructor.
 */
package com.jalrator.adapter.qimao;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;

import java.util.List;

import org.json.JSONObject;

public class episode_adapter extends RecyclerView.Adapter<episode_adapter.ViewHolder> {

    private List<JSONObject> episodes;
    /**
     * The index of the episode to highlight, compared directly with each bound position.
     */
    private int currentPosition;
    private OnEpisodeClickListener listener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public episode_adapter(List<JSONObject> episodes, int currentPosition, OnEpisodeClickListener listener) {
        this.episodes = episodes;
        this.currentPosition = currentPosition;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.qimao_episode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            JSONObject ep = episodes.get(position);
            // The label uses the episode's "sort" field and falls back to the 1-based position.
            // Position 0 with no "sort" gives "第1集", and a "sort" of 5 gives "第5集" wherever it
            // sits. The catch uses the same position fallback.
            int sort = ep.optInt("sort", position + 1);
            holder.tvEpisode.setText("第" + sort + "集");
        } catch (Exception e) {
            holder.tvEpisode.setText("第" + (position + 1) + "集");
        }

        // Each bind gets its own drawable so rows never share a background, and the 12 is in
        // pixels.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(12);

        if (position == currentPosition) {
            shape.setColor(Color.parseColor("#6750A4"));
            holder.tvEpisode.setTextColor(Color.WHITE);
            // Bold is set in both branches because a recycled holder would otherwise keep the
            // previous row's bold text.
            holder.tvEpisode.getPaint().setFakeBoldText(true);
        } else {
            shape.setColor(Color.parseColor("#2A2A2A"));
            holder.tvEpisode.setTextColor(Color.parseColor("#CCCCCC"));
            holder.tvEpisode.getPaint().setFakeBoldText(false);
        }
        holder.tvEpisode.setBackground(shape);

        // A null listener makes taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEpisodeClick(position);
        });
    }

    @Override
    public int getItemCount() { return episodes.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvEpisode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEpisode = itemView.findViewById(R.id.tv_episode_number);
        }
    }
}
