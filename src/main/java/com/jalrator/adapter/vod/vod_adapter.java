/*
 * Renders video entries as cards showing cover, title, remarks, an optional score and a remarks
 * tag. A tap opens vod_detail with the entry's fields as intent extras. A long press goes to an
 * optional callback with the card's current adapter position. The list is held by reference and
 * returned by getDataList, so callers can edit it in place and then notify this adapter.
 */
package com.jalrator.adapter.vod;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;
import com.jalrator.activity.vod.vod_detail;
import com.jalrator.list.list_vod;

import java.util.List;

public class vod_adapter extends RecyclerView.Adapter<vod_adapter.ViewHolder> {

	/**
	 * Shared with the caller, which can change it through getDataList.
	 */
	private List<list_vod> dataList;
	/**
	 * Used both for Glide requests and for starting the detail activity.
	 */
	private Context context;
	private OnItemLongClickListener longClickListener;

	// 长按回调接口
	public interface OnItemLongClickListener {
		void onItemLongClick(int position, list_vod item);
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.longClickListener = listener;
	}

	public vod_adapter(List<list_vod> dataList, Context context) {
		this.dataList = dataList;
		this.context = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		list_vod item = dataList.get(position);

		// 设置标题
		holder.tvTitle.setText(item.getVodName());

		// 设置备注信息
		holder.tvRemarks.setText(item.getVodRemarks());

		// 设置评分（如果有）
		String scoreValue = item.getVodScore();
		// The score shows only when it is non-null, non-empty and not exactly "0.0". For example
		// "8.5" shows, while "" or "0.0" hides the view; a spelling such as "0" still shows.
		if (scoreValue != null && !scoreValue.isEmpty() && !scoreValue.equals("0.0")) {
			holder.tvScore.setText(scoreValue);
			holder.tvScore.setVisibility(View.VISIBLE);
		} else {
			holder.tvScore.setVisibility(View.GONE);
		}

		// 设置集数标签（显示更新状态）
		String remarks = item.getVodRemarks();
		// The same remarks text also fills tvRemarks above; here the tag is hidden entirely when
		// remarks are null or empty, so recycled cards don't keep an old tag.
		if (remarks != null && !remarks.isEmpty()) {
			holder.tvEpisodeTag.setText(remarks);
			holder.tvEpisodeTag.setVisibility(View.VISIBLE);
		} else {
			holder.tvEpisodeTag.setVisibility(View.GONE);
		}

		// 加载封面图
		RequestBuilder<Drawable> requestBuilder = Glide.with(context)
				.load(item.getVodPic())
				.placeholder(android.R.color.darker_gray);

		// Loading into the same ImageView cancels any earlier Glide request for it, so a recycled
		// card doesn't receive the previous row's cover. The dark gray placeholder shows while the
		// cover loads.
		requestBuilder.into(holder.ivCover);

		// 设置点击事件
		holder.cardView.setOnClickListener(v -> {
			// The handler captures the item from this bind and sends its id, name, picture,
			// remarks, score and last episode. No new-task flag is added, so the constructor's
			// context has to be able to start activities directly.
			Intent intent = new Intent(context, vod_detail.class);
			intent.putExtra("vod_id", item.getVodId());
			intent.putExtra("vod_name", item.getVodName());
			intent.putExtra("vod_pic", item.getVodPic());
			intent.putExtra("vod_remarks", item.getVodRemarks());
			intent.putExtra("vod_score", item.getVodScore());
			intent.putExtra("last_episode", item.getLastEpisode());
			context.startActivity(intent);
		});

		// 设置长按事件 — 通过回调通知
		holder.cardView.setOnLongClickListener(v -> {
			if (longClickListener != null) {
				// Unlike the tap handler, the long press reads the position when it fires, because
				// the card may have moved since binding. NO_POSITION means the card has no valid
				// position right now, and the callback is skipped.
				int pos = holder.getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					longClickListener.onItemLongClick(pos, dataList.get(pos));
				}
			}
			// Returning true consumes the long press even without a listener, so no click follows
			// it.
			return true;
		});
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	/**
	 * Returns the live list, not a copy; edits show up only after a notify call on this adapter.
	 */
	public List<list_vod> getDataList() {
		return dataList;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		MaterialCardView cardView;
		ImageView ivCover;
		TextView tvTitle;
		TextView tvRemarks;
		TextView tvScore;
		TextView tvEpisodeTag;

		public ViewHolder(View itemView) {
			super(itemView);
			cardView = itemView.findViewById(R.id.card_view);
			ivCover = itemView.findViewById(R.id.iv_cover);
			tvTitle = itemView.findViewById(R.id.tv_title);
			tvRemarks = itemView.findViewById(R.id.tv_remarks);
			tvScore = itemView.findViewById(R.id.tv_score);
			tvEpisodeTag = itemView.findViewById(R.id.tv_episode_tag);
		}
	}
}
