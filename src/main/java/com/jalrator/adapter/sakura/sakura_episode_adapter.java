/*
 * Shows episode labels as rounded chips and highlights one current episode with a purple
 * background and white bold text, while the others get a dark background and light gray text. A
 * tap is forwarded only as the adapter position to an optional OnEpisodeClickListener. Clicking
 * does not move the highlight; the listener's owner calls setCurrentPosition to do that.
 */
package com.jalrator.adapter.sakura;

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

public class sakura_episode_adapter extends RecyclerView.Adapter<sakura_episode_adapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position);
    }

    private final List<String> episodes;
    /**
     * Index of the highlighted chip. It is not range-checked, so a value outside the list
     * highlights nothing.
     */
    private int currentPosition;
    private final OnEpisodeClickListener listener;

    public sakura_episode_adapter(List<String> episodes, int currentPosition, OnEpisodeClickListener listener) {
        this.episodes = episodes;
        this.currentPosition = currentPosition;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sakura_episode_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvEpisode.setText(episodes.get(position));

        // A new drawable is built for each bind because every chip needs its own color; one shared
        // drawable would recolor all chips. The radius is in pixels, not dp.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(12f);

        // Both branches set every style property, so a reused row never keeps the previous row's
        // highlight.
        if (position == currentPosition) {
            background.setColor(Color.parseColor("#6750A4"));
            holder.tvEpisode.setTextColor(Color.WHITE);
            holder.tvEpisode.getPaint().setFakeBoldText(true);
        } else {
            background.setColor(Color.parseColor("#1E1E1E"));
            holder.tvEpisode.setTextColor(Color.parseColor("#CCCCCC"));
            holder.tvEpisode.getPaint().setFakeBoldText(false);
        }

        holder.tvEpisode.setBackground(background);

        // The bind-time position is captured and stays correct only while items are not inserted
        // or removed without a rebind.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEpisodeClick(position);
            }
        });
    }

    /**
     * Rebinds only the two affected chips instead of the whole list; for example, moving from 2 to
     * 5 refreshes rows 2 and 5. Neither index is checked against the list size.
     */
    public void setCurrentPosition(int position) {
        int oldPosition = currentPosition;
        currentPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(currentPosition);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvEpisode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEpisode = itemView.findViewById(R.id.tv_episode_number);
        }
    }
}
