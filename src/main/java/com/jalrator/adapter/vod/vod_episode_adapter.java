/*
 * Lists episode buttons built from JSON objects, labels each one from its "title" field and
 * highlights the one at currentPosition with a purple background and bold white text. A tap
 * reports that row's position to the listener. currentPosition is set only in the constructor, so
 * the highlight stays on that position for the adapter's lifetime.
 */
package com.jalrator.adapter.vod;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;

import java.util.List;

import org.json.JSONObject;

public class vod_episode_adapter extends RecyclerView.Adapter<vod_episode_adapter.ViewHolder> {

	private List<JSONObject> episodes;
	private OnEpisodeClickListener listener;
	/**
	 * Index of the highlighted episode; a value outside the list highlights nothing.
	 */
	private int currentPosition;

	public interface OnEpisodeClickListener {
		void onEpisodeClick(int position);
	}

	public vod_episode_adapter(List<JSONObject> episodes, int currentPosition, OnEpisodeClickListener listener) {
		this.episodes = episodes;
		this.currentPosition = currentPosition;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_episode_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		try {
			JSONObject episode = episodes.get(position);
			// When "title" is missing, the label falls back to "第N集" with N = position + 1, so
			// position 0 reads 第1集.
			String title = episode.optString("title", "第" + (position + 1) + "集");
			holder.tvEpisode.setText(title);
		} catch (Exception e) {
			// Reached when the lookup fails, for example on a null element, and gives the same
			// numbered label.
			holder.tvEpisode.setText("第" + (position + 1) + "集");
		}

		// 设置背景样式和文字样式
		GradientDrawable background = new GradientDrawable();
		// A new drawable is made on every bind so rows never share one background; a shared one
		// would change color in every row at once.
		background.setCornerRadius(8f); // 设置圆角

		// Both branches set the color and the bold flag, so a recycled holder keeps no style from
		// the row it showed before.
		if (position == currentPosition) {
			// 选中状态：紫色背景 + 白色加粗文字
			background.setColor(Color.parseColor("#6750A4"));
			holder.tvEpisode.setTextColor(Color.WHITE);
			holder.tvEpisode.getPaint().setFakeBoldText(true);
		} else {
			// 未选中状态：深灰色背景 + 浅灰色普通字体
			background.setColor(Color.parseColor("#2A2A2A"));
			holder.tvEpisode.setTextColor(Color.parseColor("#CCCCCC"));
			holder.tvEpisode.getPaint().setFakeBoldText(false);
		}

		holder.tvEpisode.setBackground(background);

		holder.itemView.setOnClickListener(v -> {
			if (listener != null) {
				// Reports the position given to this bind; the adapter doesn't look up the
				// holder's current position.
				listener.onEpisodeClick(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return episodes.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView tvEpisode;

		public ViewHolder(View itemView) {
			super(itemView);
			tvEpisode = itemView.findViewById(R.id.tv_episode_number);
		}
	}
}
