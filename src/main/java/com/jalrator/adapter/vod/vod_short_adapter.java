/*
 * Pages through short videos. Each bound page whose URL is filled in gets its own ExoPlayer, and
 * ready, ended, play-state and error events go to a listener. A page with a null or empty URL only
 * shows a loading state until it is rebound after the URL appears. Players are tracked in a list,
 * used by the bulk pause, speed and release calls, and in a map keyed by position, used by the
 * per-position controls. releasePlayer removes a player from both. Callers set the current
 * position before a page binds so that only that page starts on its own.
 */
package com.jalrator.adapter.vod;

import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class vod_short_adapter extends RecyclerView.Adapter<vod_short_adapter.VideoViewHolder> {

	private static final String TAG = "VodShortAdapter";
	private List<JSONObject> episodes;
	private List<String> parsedUrls;
	private OnPageListener pageListener;
	/**
	 * Given to every new player at bind time and pushed to existing players by setPlaybackSpeed;
	 * 1f is normal speed.
	 */
	private float playbackSpeed = 1f;
	/**
	 * Every player created and not yet released, including players no longer reachable through
	 * playerMap.
	 */
	private final List<ExoPlayer> allPlayers = new ArrayList<>();
	/**
	 * Position to player. A later bind at the same position overwrites the entry, so the older
	 * player stays only in allPlayers until its own holder releases it.
	 */
	private final Map<Integer, ExoPlayer> playerMap = new HashMap<>();

	// 当前正在播放的位置（由外部通过 setCurrentPlayingPosition 设置）
	private int currentPlayingPosition = -1;

	public interface OnPageListener {
		void onPageReady(int position);

		void onPageEnded(int position);

		void onPagePlayStateChanged(int position, boolean isPlaying);

		void onPageError(int position, String errorInfo);
	}

	public vod_short_adapter(List<JSONObject> episodes, List<String> parsedUrls, OnPageListener pageListener) {
		this.episodes = episodes;
		this.parsedUrls = parsedUrls;
		this.pageListener = pageListener;
	}

	@Override
	public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_short_page, parent, false);
		return new VideoViewHolder(view);
	}

	@Override
	public void onBindViewHolder(VideoViewHolder holder, int position) {
		final int pos = position;
		String url = parsedUrls.get(pos);

		// Without a URL no player is created, and the page stays in its loading state until the
		// URL is stored and the item is rebound.
		if (url == null || url.isEmpty()) {
			// 地址尚未解析，仅显示加载状态
			holder.tvLoading.setText("加载中...");
			holder.tvLoading.setVisibility(View.VISIBLE);
			holder.pbLoading.setVisibility(View.VISIBLE);
			holder.ivPlayPause.setVisibility(View.GONE);
			return;
		}

		// 重置状态
		holder.pbLoading.setVisibility(View.VISIBLE);
		holder.tvLoading.setText("加载中...");
		holder.tvLoading.setVisibility(View.VISIBLE);
		holder.ivPlayPause.setVisibility(View.GONE);

		// 先释放旧播放器
		releasePlayer(holder);

		// 只有当前位置才自动播放
		boolean autoPlay = (pos == currentPlayingPosition);

		// 创建播放器
		ExoPlayer player = new ExoPlayer.Builder(holder.itemView.getContext()).build();
		// The releasePlayer call above frees the holder's player from an earlier bind. This
		// matters when a holder is rebound without being recycled, for example after
		// notifyItemChanged, where the old player would otherwise keep running beside this one.
		holder.player = player;
		allPlayers.add(player);
		playerMap.put(pos, player);
		holder.playerView.setPlayer(player);
		Log.d("VodShortAdapter", "onBindViewHolder pos=" + pos + " url=" + url + " autoPlay=" + autoPlay);

		MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
		player.setMediaItem(mediaItem);
		// The current adapter speed applies, so pages bound after a speed change start at that
		// speed.
		player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
		// Only the page equal to currentPlayingPosition starts by itself. The others prepare
		// paused and wait for playAt or a tap.
		player.setPlayWhenReady(autoPlay);
		player.prepare();

		// Added right after prepare(). Player events are delivered later on the application
		// thread, so the first state changes still reach it.
		player.addListener(new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int state) {
				// READY hides the loading views and reports the page; BUFFERING shows them again
				// with a buffering text; ENDED only reports.
				if (state == Player.STATE_READY) {
					holder.pbLoading.setVisibility(View.GONE);
					holder.tvLoading.setVisibility(View.GONE);
					if (pageListener != null)
						pageListener.onPageReady(pos);
				} else if (state == Player.STATE_BUFFERING) {
					holder.pbLoading.setVisibility(View.VISIBLE);
					holder.tvLoading.setText("缓冲中...");
					holder.tvLoading.setVisibility(View.VISIBLE);
				} else if (state == Player.STATE_ENDED) {
					if (pageListener != null)
						pageListener.onPageEnded(pos);
				}
			}

			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				// The pause icon shows only when a READY player stops playing, so it stays hidden
				// during buffering, ending or errors; starting playback hides it.
				if (!isPlaying && player.getPlaybackState() == Player.STATE_READY) {
					holder.ivPlayPause.setImageResource(R.drawable.stop);
					holder.ivPlayPause.setVisibility(View.VISIBLE);
				} else if (isPlaying) {
					holder.ivPlayPause.setVisibility(View.GONE);
				}
				if (pageListener != null)
					pageListener.onPagePlayStateChanged(pos, isPlaying);
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				Log.e("VodShortAdapter", "onPlayerError pos=" + pos + " code=" + error.errorCode
						+ " msg=" + error.getMessage()
						+ " cause=" + error.getCause());
				// Playback failure replaces the spinner with a failure text and passes the error
				// message to the listener.
				holder.pbLoading.setVisibility(View.GONE);
				holder.tvLoading.setText("播放失败");
				holder.tvLoading.setVisibility(View.VISIBLE);
				holder.ivPlayPause.setVisibility(View.GONE);
				if (pageListener != null)
					pageListener.onPageError(pos, error.getMessage());
			}
		});

		// 点击播放/暂停
		holder.itemView.setOnClickListener(v -> {
			// Taps before READY, during loading, buffering or after an error, do nothing.
			if (player.getPlaybackState() == Player.STATE_READY) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.play();
				}
			}
		});
	}

	/**
	 * 设置当前正在播放的位置
	 */
	public void setCurrentPlayingPosition(int position) {
		this.currentPlayingPosition = position;
	}

	/**
	 * 重播当前位置
	 */
	public void replayCurrent() {
		// A negative position means no page has been marked current yet, so there is nothing to
		// replay.
		int pos = currentPlayingPosition;
		if (pos < 0)
			return;
		ExoPlayer player = playerMap.get(pos);
		if (player != null) {
			// Rewinds only in READY; in any other state it only sets play-when-ready and calls
			// play.
			if (player.getPlaybackState() == Player.STATE_READY) {
				player.seekTo(0);
			}
			player.setPlayWhenReady(true);
			player.play();
		}
	}

	/**
	 * 播放指定位置
	 */
	public void playAt(int position) {
		// Positions without a player (not yet bound, no URL, or released) are ignored. A page that
		// binds later uses currentPlayingPosition instead.
		ExoPlayer player = playerMap.get(position);
		if (player != null) {
			player.setPlayWhenReady(true);
			player.play();
		}
	}

	/**
	 * 暂停指定位置
	 */
	public void pauseAt(int position) {
		ExoPlayer player = playerMap.get(position);
		if (player != null) {
			player.setPlayWhenReady(false);
			player.pause();
		}
	}

	/**
	 * 暂停所有播放器
	 */
	public void pauseAll() {
		// Goes through the list rather than the map, so players displaced from their map entry are
		// paused too.
		for (ExoPlayer player : allPlayers) {
			if (player != null) {
				try {
					player.setPlayWhenReady(false);
					player.pause();
				} catch (Exception e) {
					// 忽略
				}
			}
		}
	}

	/**
	 * 暂停除指定位置外的所有播放器
	 */
	public void pauseAllExcept(int exceptPos) {
		for (Map.Entry<Integer, ExoPlayer> entry : playerMap.entrySet()) {
			// The Integer key is unboxed against the int, so values are compared, not Integer
			// identity. Only mapped players are paused here.
			if (entry.getKey() == exceptPos)
				continue;
			if (entry.getValue() != null) {
				try {
					entry.getValue().setPlayWhenReady(false);
					entry.getValue().pause();
				} catch (Exception e) {
					// 忽略
				}
			}
		}
	}

	/**
	 * 释放所有播放器
	 */
	public void releaseAll() {
		for (ExoPlayer player : allPlayers) {
			if (player != null) {
				try {
					player.setPlayWhenReady(false);
					player.stop();
					player.release();
				} catch (Exception e) {
					// 忽略
				}
			}
		}
		// Both collections are emptied after release, so no later call reaches a released player.
		// Holders keep their own reference, which releasePlayer frees again on recycle or rebind.
		allPlayers.clear();
		playerMap.clear();
	}

	/**
	 * 获取指定位置的播放器
	 */
	public ExoPlayer getPlayerAt(int position) {
		return playerMap.get(position);
	}

	/**
	 * Same lookup as getPlayerAt; null when no player is mapped at that position.
	 */
	public ExoPlayer findPlayerAt(int position) {
		return playerMap.get(position);
	}

	private void releasePlayer(VideoViewHolder holder) {
		if (holder.player != null) {
			// The player is dropped from both collections before release, so the bulk methods stop
			// reaching it.
			allPlayers.remove(holder.player);
			// The map entry is removed by its player, whatever position the holder has now.
			playerMap.values().remove(holder.player);
			try {
				holder.player.setPlayWhenReady(false);
				holder.player.stop();
				holder.player.release();
			} catch (Exception e) {
				// 忽略
			}
			// Cleared so that a second call for the same holder, such as a bind followed by a
			// recycle, does nothing.
			holder.player = null;
		}
	}

	@Override
	public void onViewRecycled(VideoViewHolder holder) {
		super.onViewRecycled(holder);
		// A page leaving RecyclerView's cache gives up its player; binding it again creates a
		// fresh one.
		releasePlayer(holder);
	}

	@Override
	public int getItemCount() {
		// The count comes from parsedUrls, not episodes. getEpisode checks its own range and
		// returns null outside 0 to size - 1.
		return parsedUrls.size();
	}

	public void setPlaybackSpeed(float speed) {
		this.playbackSpeed = speed;
		// The new speed applies at once to every tracked player and is stored for players created
		// later.
		for (ExoPlayer player : allPlayers) {
			if (player != null) {
				player.setPlaybackParameters(new PlaybackParameters(speed));
			}
		}
	}

	public float getPlaybackSpeed() {
		return playbackSpeed;
	}

	public JSONObject getEpisode(int position) {
		if (position >= 0 && position < episodes.size()) {
			return episodes.get(position);
		}
		return null;
	}

	/**
	 * The live list, not a copy.
	 */
	public List<ExoPlayer> getAllPlayers() {
		return allPlayers;
	}

	public static class VideoViewHolder extends RecyclerView.ViewHolder {
		public PlayerView playerView;
		/**
		 * The player this holder currently shows, or null; set on bind and cleared by
		 * releasePlayer.
		 */
		public ExoPlayer player;
		public ImageView ivPlayPause;
		public ProgressBar pbLoading;
		public TextView tvLoading;

		public VideoViewHolder(View itemView) {
			super(itemView);
			playerView = itemView.findViewById(R.id.player_view);
			ivPlayPause = itemView.findViewById(R.id.iv_play_pause);
			pbLoading = itemView.findViewById(R.id.pb_loading);
			tvLoading = itemView.findViewById(R.id.tv_loading);
		}
	}
}
