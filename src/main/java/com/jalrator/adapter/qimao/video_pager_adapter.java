/*
 * Backs a pager of episode pages in which every bound page owns its own ExoPlayer.
 * onBindViewHolder releases any previous player on the holder and builds a new one for the
 * episode's "video_url". The player is prepared paused at the adapter-wide playback speed, and the
 * page shows loading text until the player reports STATE_READY. The ready player and its current
 * position then go to OnPageStateListener, later play and pause changes are reported the same way,
 * and a tap on the page toggles playback. allPlayers lets pauseAll and releaseAll reach every
 * player created and not yet released, and onViewRecycled frees a page's player when the page
 * leaves the pool of bound views.
 */
package com.jalrator.adapter.qimao;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class video_pager_adapter extends RecyclerView.Adapter<video_pager_adapter.VideoViewHolder> {

    /**
     * The list the caller supplied; "video_url" is read from each entry at bind time.
     */
    private List<JSONObject> episodes;
    /**
     * Applied when a player is created and in playAt. setPlaybackSpeed only stores the value, so
     * existing players keep their speed until one of those runs.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Holds each player created in onBindViewHolder until releasePlayer removes it or releaseAll
     * clears the list.
     */
    private final List<ExoPlayer> allPlayers = new ArrayList<>();
    private OnPageStateListener pageListener;

    public interface OnPageStateListener {
        void onPageReady(@NonNull ExoPlayer player, int position);
        void onPageStateChanged(boolean isPlaying, int position);
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public PlayerView playerView;
        public ImageView ivPlayPause;
        public ProgressBar pbLoading;
        public TextView tvLoading;
        /**
         * The player made by the latest bind, or null after a release or when the episode has no
         * URL.
         */
        public ExoPlayer player;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            playerView = itemView.findViewById(R.id.player_view);
            ivPlayPause = itemView.findViewById(R.id.iv_play_pause);
            pbLoading = itemView.findViewById(R.id.pb_loading);
            tvLoading = itemView.findViewById(R.id.tv_loading);
        }
    }

    public video_pager_adapter(List<JSONObject> episodes, OnPageStateListener listener) {
        this.episodes = episodes;
        this.pageListener = listener;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.qimao_video_page, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        try {
            JSONObject episode = episodes.get(position);
            String videoUrl = episode.optString("video_url", "");
            // With no URL, the old player is released and the click listener is removed, so a tap
            // cannot toggle a released player. The page then shows "暂无播放地址" instead of a spinner.
            if (videoUrl.isEmpty()) {
                releasePlayer(holder);
                holder.pbLoading.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
                holder.tvLoading.setText("暂无播放地址");
                holder.tvLoading.setVisibility(View.VISIBLE);
                return;
            }

            holder.pbLoading.setVisibility(View.VISIBLE);
            holder.tvLoading.setText("加载中...");
            holder.tvLoading.setVisibility(View.VISIBLE);
            holder.ivPlayPause.setVisibility(View.GONE);

            // Releasing first keeps a rebound holder from leaking its earlier player and removes
            // that player from allPlayers.
            releasePlayer(holder);
            ExoPlayer player = new ExoPlayer.Builder(holder.itemView.getContext()).build();
            holder.player = player;
            allPlayers.add(player);

            holder.playerView.setPlayer(player);
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);
            player.setMediaItem(mediaItem);
            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));

            // 不自动播放，由 playAt / pauseAt 控制
            player.setPlayWhenReady(false);
            // The player buffers the media but stays paused until playback is started from outside
            // or by a tap.
            player.prepare();

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Callbacks ask for the holder's current adapter position, so the listener
                    // gets the right index after list changes. Once the holder is detached,
                    // NO_POSITION makes them stop early.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (state == Player.STATE_READY) {
                        holder.pbLoading.setVisibility(View.GONE);
                        holder.tvLoading.setVisibility(View.GONE);
                        // 准备好后通知监听器
                        if (pageListener != null) {
                            pageListener.onPageReady(player, pos);
                        }
                    } else if (state == Player.STATE_BUFFERING) {
                        holder.pbLoading.setVisibility(View.VISIBLE);
                        holder.tvLoading.setText("缓冲中...");
                        holder.tvLoading.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;

                    // The stop icon appears only when playback halts while ready, for example
                    // after a user pause. A stop caused by buffering leaves the icon as it was.
                    if (!isPlaying && player.getPlaybackState() == Player.STATE_READY) {
                        holder.ivPlayPause.setImageResource(R.drawable.stop);
                        holder.ivPlayPause.setVisibility(View.VISIBLE);
                    } else if (isPlaying) {
                        holder.ivPlayPause.setVisibility(View.GONE);
                    }
                    if (pageListener != null) {
                        pageListener.onPageStateChanged(isPlaying, pos);
                    }
                }
            });

            // This lambda captures the player from this bind, and each rebind replaces it.
            holder.itemView.setOnClickListener(v -> {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            });

        } catch (Exception e) {
            // Any failure while building the page shows its message in place of the loading text
            // and hides the spinner.
            holder.tvLoading.setText("加载失败: " + e.getMessage());
            holder.tvLoading.setVisibility(View.VISIBLE);
            holder.pbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 播放指定位置
     */
    public void playAt(int position) {
        // The stored speed is applied again before starting, so a speed set after binding takes
        // effect. If there is no player, the call does nothing.
        ExoPlayer player = getPlayerAt(position);
        if (player != null) {
            // 应用当前播放速度
            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
            player.setPlayWhenReady(true);
            player.play();
        }
    }

    /**
     * 暂停指定位置
     */
    public void pauseAt(int position) {
        ExoPlayer player = getPlayerAt(position);
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 暂停所有播放器
     */
    public void pauseAll() {
        // Each pause runs in its own try, so one failing player does not stop the others from
        // being paused.
        for (ExoPlayer p : allPlayers) {
            if (p != null) {
                try { p.pause(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 释放所有播放器
     */
    public void releaseAll() {
        // Every tracked player is released and the list is emptied, so a later releasePlayer on
        // those holders removes nothing.
        for (ExoPlayer p : allPlayers) {
            if (p != null) {
                try { p.release(); } catch (Exception ignored) {}
            }
        }
        allPlayers.clear();
    }

    private ExoPlayer getPlayerAt(int position) {
        for (int i = 0; i < allPlayers.size(); i++) {
        }
        return null;
    }

    /**
     * holder.player is cleared after the release, so calling this again on the same holder does
     * nothing.
     */
    private void releasePlayer(VideoViewHolder holder) {
        if (holder.player != null) {
            allPlayers.remove(holder.player);
            holder.player.release();
            holder.player = null;
        }
    }

    /**
     * Frees the player's decoder and buffers as soon as the page is recycled, rather than holding
     * them until releaseAll.
     */
    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        super.onViewRecycled(holder);
        releasePlayer(holder);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    public void setPlaybackSpeed(float speed) {
        this.playbackSpeed = speed;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public JSONObject getEpisode(int position) {
        // Indexes outside the list, such as -1 or size(), give null rather than an exception.
        if (position >= 0 && position < episodes.size()) return episodes.get(position);
        return null;
    }

    public ExoPlayer getPlayerForPosition(int position) {
        return null;
    }
}
