/*
 * Plays the episodes of one anime page in a landscape, full-screen ExoPlayer screen. onCreate
 * reads the intent extras, binds views and listeners, then loadAnimeDetail fetches the detail
 * page, and parseDetail fills episodeMap and episodeNames in the same order. playEpisode fetches
 * each episode page, extracts a video address and hands it to playVideoDirect, which builds a new
 * player every time. currentEpisodeIndex is shared by the prev/next buttons, the episode strip,
 * the catalog sheet, end-of-playback handling and the reply checks. A main-thread handler polls
 * the player to drive the seek bar and time labels until onDestroy removes it.
 */
package com.jalrator.activity.sakura;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.sakura.sakura_episode_adapter;
import com.jalrator.util.SakuraAnime;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 视频播放器 Activity
 *
 * 功能特性：
 * - ExoPlayer视频播放
 * - 横屏沉浸式全屏模式（动漫视频横屏观看）
 * - 顶部栏：返回按钮、视频标题
 * - 中央：播放/暂停按钮、加载动画
 * - 底部控制栏：播放/暂停、进度条、当前时间/总时长、播放速度、剧集目录、上一集、下一集
 * - 支持进度条拖动控制
 * - 支持剧集切换和选集菜单（多剧集内容）
 * - 使用 WindowInsetsController 处理系统 UI 隐藏
 */
public class sakura_player extends BaseActivity {

    /**
     * Parallel arrays indexed by currentSpeedIndex and by the dialog's chosen item, so both must
     * keep the same length and order.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f};
    private static final String[] SPEED_LABELS = {"0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"};

    private PlayerView playerView;
    private TextView tvTitle;
    private TextView tvEpisodeInfo;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvSpeed;

    private TextView btnPrev;
    private TextView btnNext;
    private TextView btnCatalog;
    private TextView btnPlayPause;
    private SeekBar seekBar;
    private ProgressBar pbLoading;
    private View topBar;
    private View controlBar;
    private View bottomEpisodeBar;
    private ImageView ivCenterPlay;
    private RecyclerView rvEpisodes;

    private ExoPlayer exoPlayer;

    private String animeUrl;
    private String animeTitle;
    private String animeCover;
    /**
     * Maps episode name to episode page URL; LinkedHashMap keeps insertion order, so copying its
     * keys into episodeNames gives positions in the order parseEpisodeList returned them.
     */
    private final Map<String, String> episodeMap = new LinkedHashMap<>();
    private final List<String> episodeNames = new ArrayList<>();
    /**
     * Position in episodeNames of the episode being loaded or played; playEpisode sets it before
     * its fetch so late replies can be compared against it.
     */
    private int currentEpisodeIndex = 0;
    /**
     * Starts true, so the first tap on the player area hides the bars.
     */
    private boolean isControlVisible = true;

    private final Handler seekHandler = new Handler(Looper.getMainLooper());
    private Runnable seekRunnable;
    /**
     * True while the user drags the seek bar; the poll then leaves the bar alone so it does not
     * jump back under the finger.
     */
    private boolean isSeekTracking = false;

    /**
     * Index 2 selects 1.0x in SPEEDS.
     */
    private int currentSpeedIndex = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup runs before setContentView: draw behind system bars, keep the screen awake
        // during playback, hide the bars and lock to either landscape side.
        EdgeToEdge.enable(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setImmersiveFullscreen();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.sakura_player);

        // Any extra may be null; a null title becomes an empty string in initViews and a null or
        // empty url stops loadAnimeDetail with a toast.
        animeUrl = getIntent().getStringExtra("url");
        animeTitle = getIntent().getStringExtra("title");
        animeCover = getIntent().getStringExtra("cover");

        // initViews must come first because setListeners attaches to the fields it assigns, and
        // loadAnimeDetail uses pbLoading.
        initViews();
        setListeners();
        loadAnimeDetail();
    }

    /**
     * 设置沉浸式全屏
     * 隐藏系统状态栏和导航栏
     */
    private void setImmersiveFullscreen() {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // 隐藏系统状态栏和导航栏
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // 设置粘性模式
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void initViews() {
        playerView = findViewById(R.id.player_view);
        tvTitle = findViewById(R.id.tv_title);
        tvEpisodeInfo = findViewById(R.id.tv_episode_info);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeed = findViewById(R.id.btn_speed);
        btnPrev = findViewById(R.id.btn_prev_episode);
        btnNext = findViewById(R.id.btn_next_episode);
        btnCatalog = findViewById(R.id.btn_catalog);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        seekBar = findViewById(R.id.seek_bar);
        pbLoading = findViewById(R.id.pb_loading);
        topBar = findViewById(R.id.top_bar);
        controlBar = findViewById(R.id.control_bar);
        bottomEpisodeBar = findViewById(R.id.bottom_episode_bar);
        ivCenterPlay = findViewById(R.id.iv_center_play);
        rvEpisodes = findViewById(R.id.rv_episodes);

        tvTitle.setText(animeTitle != null ? animeTitle : "");
        // Horizontal episode strip; its adapter is attached later in setupEpisodeList once the
        // episode names are known.
        rvEpisodes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void setListeners() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        ivCenterPlay.setOnClickListener(v -> togglePlayPause());

        tvSpeed.setOnClickListener(v -> showSpeedDialog());

        btnCatalog.setOnClickListener(v -> showEpisodeSheet());

        // Bounds are checked against episodeNames so the index never leaves the list; at either
        // end a toast is shown instead.
        btnPrev.setOnClickListener(v -> {
            if (currentEpisodeIndex > 0) {
                playEpisode(currentEpisodeIndex - 1);
            } else {
                Toasty.info(this, "已经是第一集", Toast.LENGTH_SHORT, true).show();
            }
        });

        btnNext.setOnClickListener(v -> {
            if (currentEpisodeIndex < episodeNames.size() - 1) {
                playEpisode(currentEpisodeIndex + 1);
            } else {
                Toasty.info(this, "已经是最后一集", Toast.LENGTH_SHORT, true).show();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekTracking = true;
                // Playback pauses while dragging and resumes only after the seek in
                // onStopTrackingTouch.
                if (exoPlayer != null) exoPlayer.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekTracking = false;
                if (exoPlayer != null) {
                    long duration = exoPlayer.getDuration();
                    if (duration > 0) {
                        // Progress is treated as a percentage of duration, matching how the poll
                        // sets it; progress 25 with a 1,200,000 ms duration seeks to 300,000 ms.
                        // When duration is not positive no seek or play happens.
                        long seekPos = (long) ((seekBar.getProgress() / 100.0) * duration);
                        exoPlayer.seekTo(seekPos);
                        exoPlayer.play();
                    }
                }
            }
        });

        // Tapping anywhere on the video shows or hides all control bars together.
        playerView.setOnClickListener(v -> toggleControlBar());
    }

    /**
     * 播放/暂停切换
     */
    private void togglePlayPause() {
        // Taps are ignored until playVideoDirect has created a player.
        if (exoPlayer == null) return;
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            // When pausing, the centre icon is shown; playing hides it again.
            ivCenterPlay.setImageResource(R.drawable.stop);
            ivCenterPlay.setVisibility(View.VISIBLE);
        } else {
            exoPlayer.play();
            ivCenterPlay.setVisibility(View.GONE);
        }
    }

    /**
     * 切换控制栏显示/隐藏
     * 点击播放器区域时触发，显示或隐藏所有控制控件
     */
    private void toggleControlBar() {
        isControlVisible = !isControlVisible;
        // One visibility value is applied to all three bars so they never get out of step.
        int visibility = isControlVisible ? View.VISIBLE : View.GONE;
        topBar.setVisibility(visibility);
        controlBar.setVisibility(visibility);
        bottomEpisodeBar.setVisibility(visibility);
    }

    /**
     * 加载动漫详情
     * 从 SakuraAnime 获取动漫详情页，解析剧集列表和视频播放地址
     */
    private void loadAnimeDetail() {
        if (animeUrl == null || animeUrl.isEmpty()) {
            Toasty.error(this, "动漫链接为空", Toast.LENGTH_SHORT, true).show();
            return;
        }
        pbLoading.setVisibility(View.VISIBLE);

        SakuraAnime.getInstance().fetchUrl(animeUrl, new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                // The reply is moved onto the UI thread before touching views, and is dropped if
                // the activity has already been destroyed.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    pbLoading.setVisibility(View.GONE);
                    parseDetail(html);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    pbLoading.setVisibility(View.GONE);
                    Toasty.error(sakura_player.this, "加载失败: " + error, Toast.LENGTH_LONG, true).show();
                });
            }
        });
    }

    /**
     * 解析动漫详情页HTML
     * 提取剧集列表映射，然后获取第一集的视频播放地址
     *
     * @param html 动漫详情页HTML内容
     */
    private void parseDetail(String html) {
        // Both collections are cleared first so a repeated parse does not append duplicates.
        episodeMap.clear();
        episodeNames.clear();

        Map<String, String> episodes = SakuraAnime.getInstance().parseEpisodeList(html);
        // Fallback for a page with no episode list but a playable address: a single entry named
        // "播放" points back at the detail page itself, so picking it later refetches that page.
        // Playback starts directly without playEpisode, so the episode label is not filled in this
        // path.
        if (episodes.isEmpty()) {
            String videoUrl = SakuraAnime.getInstance().parseVideoUrl(html);
            if (videoUrl != null && !videoUrl.isEmpty()) {
                episodeMap.put("播放", animeUrl);
                episodeNames.add("播放");
                playVideoDirect(videoUrl);
                setupEpisodeList();
            } else {
                Toasty.error(this, "未找到可播放的剧集", Toast.LENGTH_SHORT, true).show();
            }
            return;
        }

        // Names are taken from the map's keys so episodeNames and episodeMap stay in the same
        // order.
        episodeMap.putAll(episodes);
        episodeNames.addAll(episodeMap.keySet());
        setupEpisodeList();
        // The list is set up before playing so the adapter exists when playEpisode highlights
        // position 0.
        playEpisode(0);
    }

    private void setupEpisodeList() {
        // A new adapter is built over the shared name list with currentEpisodeIndex highlighted;
        // tapping an item plays that position.
        sakura_episode_adapter episodeAdapter = new sakura_episode_adapter(episodeNames, currentEpisodeIndex, position -> playEpisode(position));
        rvEpisodes.setAdapter(episodeAdapter);
        updateEpisodeButtons();
    }

    /**
     * 播放指定剧集
     * 获取剧集详情页并提取视频播放地址
     *
     * @param index 剧集索引
     */
    private void playEpisode(int index) {
        // Out-of-range indexes, including any index when the list is empty, are ignored.
        if (index < 0 || index >= episodeNames.size()) return;
        // Updated before the fetch: if episode 3 is tapped and then episode 4, the reply for 3
        // arrives with index 3 ≠ 4 and is discarded.
        currentEpisodeIndex = index;
        String epName = episodeNames.get(index);
        String epUrl = episodeMap.get(epName);
        // For example a name "EP02" in a 12-episode list shows "EP02 / 共12集".
        tvEpisodeInfo.setText(epName + " / 共" + episodeNames.size() + "集");
        updateEpisodeButtons();

        if (rvEpisodes.getAdapter() instanceof sakura_episode_adapter) {
            ((sakura_episode_adapter) rvEpisodes.getAdapter()).setCurrentPosition(index);
        }
        rvEpisodes.smoothScrollToPosition(index);

        pbLoading.setVisibility(View.VISIBLE);
        // The centre icon is hidden while the new episode's address loads.
        ivCenterPlay.setVisibility(View.GONE);

        SakuraAnime.getInstance().fetchUrl(epUrl, new SakuraAnime.OnResultListener<String>() {
            @Override
            public void onSuccess(String html) {
                runOnUiThread(() -> {
                    // A reply for a left screen or for an episode no longer chosen is dropped.
                    if (isDestroyed() || index != currentEpisodeIndex) return;
                    String videoUrl = SakuraAnime.getInstance().parseVideoUrl(html);
                    if (videoUrl != null && !videoUrl.isEmpty()) {
                        playVideoDirect(videoUrl);
                    } else {
                        pbLoading.setVisibility(View.GONE);
                        Toasty.error(sakura_player.this, "未找到播放地址", Toast.LENGTH_SHORT, true).show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || index != currentEpisodeIndex) return;
                    pbLoading.setVisibility(View.GONE);
                    Toasty.error(sakura_player.this, "获取播放地址失败: " + error, Toast.LENGTH_LONG, true).show();
                });
            }
        });
    }

    private void playVideoDirect(String videoUrl) {
        // The previous player is stopped and released first, so only one instance exists; the
        // listener and seek poll are attached to the new one below.
        releasePlayer();
        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
        exoPlayer.setMediaItem(mediaItem);
        // The chosen speed is reapplied to every new player, so it carries across episodes.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(SPEEDS[currentSpeedIndex]));
        // Play-when-ready is set before prepare, so playback starts by itself once enough is
        // buffered.
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        pbLoading.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        pbLoading.setVisibility(View.GONE);
                        ivCenterPlay.setVisibility(View.GONE);
                        break;
                    case Player.STATE_ENDED:
                        // Auto-advance to the next episode when one finishes; after the last
                        // episode playback simply stops.
                        if (currentEpisodeIndex < episodeNames.size() - 1) {
                            playEpisode(currentEpisodeIndex + 1);
                        }
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The centre icon shows only for a pause in READY state; stopping because of
                // buffering or the end of the video hides it instead.
                if (!isPlaying && exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY) {
                    ivCenterPlay.setImageResource(R.drawable.stop);
                    ivCenterPlay.setVisibility(View.VISIBLE);
                } else {
                    ivCenterPlay.setVisibility(View.GONE);
                }
            }
        });

        // The poll is restarted for each new player.
        startSeekUpdate();
    }

    private void updateEpisodeButtons() {
        // INVISIBLE rather than GONE keeps the buttons' space, so the bar layout does not shift at
        // the first or last episode.
        btnPrev.setVisibility(currentEpisodeIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        btnNext.setVisibility(currentEpisodeIndex < episodeNames.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void showSpeedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("播放速度")
                .setItems(SPEED_LABELS, (dialog, which) -> {
                    // The chosen item's position indexes both arrays; with no player yet, the
                    // speed is still stored and applied when playVideoDirect builds one.
                    currentSpeedIndex = which;
                    tvSpeed.setText(SPEED_LABELS[which]);
                    if (exoPlayer != null) {
                        exoPlayer.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                    }
                })
                .show();
    }

    private void showEpisodeSheet() {
        if (episodeNames.isEmpty()) {
            Toasty.info(this, "暂无剧集", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // The sheet shows the same episode names as a 5-column grid; picking one plays it and
        // closes the sheet.
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.sakura_episode_sheet, null);
        RecyclerView episodeList = view.findViewById(R.id.episode_list);
        episodeList.setLayoutManager(new GridLayoutManager(this, 5));

        sakura_episode_adapter adapter = new sakura_episode_adapter(episodeNames, currentEpisodeIndex, position -> {
            playEpisode(position);
            sheet.dismiss();
        });
        episodeList.setAdapter(adapter);

        sheet.setContentView(view);
        // After setContentView the inflated view sits inside the sheet's container, whose
        // background is painted a fixed dark colour when it exists.
        View parent = (View) view.getParent();
        if (parent != null) {
            parent.setBackgroundColor(0xFF121212);
        }
        sheet.show();
    }

    private void startSeekUpdate() {
        // The previous runnable is removed first so only one poll loop runs at a time.
        if (seekRunnable != null) {
            seekHandler.removeCallbacks(seekRunnable);
        }
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                // Updates are skipped while the duration is unknown or the user is dragging;
                // progress is position as a percentage, so 300,000 ms of 1,200,000 ms gives 25.
                if (exoPlayer != null && exoPlayer.getDuration() > 0 && !isSeekTracking) {
                    long pos = exoPlayer.getCurrentPosition();
                    long dur = exoPlayer.getDuration();
                    seekBar.setProgress((int) (pos * 100.0 / dur));
                    tvCurrentTime.setText(formatTime(pos));
                    tvTotalTime.setText(formatTime(dur));
                }
                // The runnable reschedules itself every 500 ms whether or not it updated anything,
                // until onDestroy or the next startSeekUpdate removes it.
                seekHandler.postDelayed(this, 500);
            }
        };
        // The first tick runs one second after the player is built.
        seekHandler.postDelayed(seekRunnable, 1000);
    }

    /**
     * Converts milliseconds to H:MM:SS when an hour or more, else MM:SS; 3,725,000 ms gives
     * 1:02:05 and 65,000 ms gives 01:05.
     */
    private String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void releasePlayer() {
        if (exoPlayer != null) {
            // The field is nulled after release so every null check elsewhere treats the player as
            // gone.
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the screen leaves the foreground; the player itself is kept
        // until onDestroy.
        if (exoPlayer != null) exoPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (exoPlayer != null) exoPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and the poll removed so neither runs after the activity is gone.
        releasePlayer();
        if (seekRunnable != null) {
            seekHandler.removeCallbacks(seekRunnable);
        }
    }
}
