/*
 * Shows one video-on-demand title and plays its episodes, switching between an info page and a
 * full-screen player. onCreate reads the title fields from the launching intent, builds the views
 * and a single ExoPlayer, then asks VodApi for the detail JSON. parseDetail fills the info page
 * and the episode list, and can resume a saved episode. Each raw episode URL is resolved through
 * VodApi.parseUrl into parsedUrls, a cache that lines up index for index with episodeList.
 * playerMod picks the playback path: 0 plays in the shared PlayerView in landscape, and 1 pages
 * vertically through a ViewPager2 whose vod_short_adapter pages each own a player. Controls,
 * progress polling, history and auto-advance all act on the shared currentEpisode index.
 */
package com.jalrator.activity.vod;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.vod.vod_episode_adapter;
import com.jalrator.adapter.vod.vod_short_adapter;
import com.jalrator.util.VodApi;
import com.jalrator.util.VodStore;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * isPlayerMode switches between the info scroll and the player container, while playerMod decides
 * how the player container plays; the two are independent flags.
 */
public class vod_detail extends BaseActivity {

    private static final String TAG = "VodDetail";

    // 倍速选项
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f};
    /**
     * Parallel to SPEEDS, so one index (currentSpeedIndex) selects both the label shown and the
     * rate applied.
     */
    private static final String[] SPEED_LABELS = {"0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"};

    // 视图
    private RelativeLayout playerContainer;
    private PlayerView playerView;
    private ViewPager2 videoPager;
    private View topBar, bottomBar;
    private ImageView ivCenterPlay;
    private ProgressBar pbLoading;
    private TextView tvVodTitle, tvEpisodeInfo, tvCurrentTime, tvTotalTime, tvSpeed;
    private TextView btnPrevEpisode, btnNextEpisode, btnCatalog, btnPlayPause;
    private TextView tvDetailName, tvDetailScore, tvDetailMeta, tvDetailRemarks, tvDetailDesc;
    private ImageView btnFavorite, btnFavorite2, btnLock;
    private SeekBar seekBar;
    private ScrollView infoScroll;
    private ShapeableImageView ivDetailCover;
    private RecyclerView episodeGrid;

    // 数据
    private String vodId, vodName, vodPic, vodRemarks, vodScore;
    /**
     * Both lists always have the same length, filled together in parseDetail; a null entry in
     * parsedUrls means that episode's play URL has not been resolved yet. The same list objects
     * are handed to vod_short_adapter.
     */
    private List<JSONObject> episodeList = new ArrayList<>();
    private List<String> parsedUrls = new ArrayList<>();
    /**
     * 0-based index into episodeList; -1 means no episode has been chosen yet.
     */
    private int currentEpisode = -1;
    private boolean isFavorite = false;
    private boolean isPlayerMode = false;
    private boolean isControlVisible = true;
    private boolean isLocked = false;
    /**
     * 1-based episode number from the intent, where 0 means there is nothing to resume.
     */
    private int lastEpisode = 0;
    // 0 = 横屏播放器，1 = 竖屏滑动
    private int playerMod = 0;

    /**
     * Used for playback only when playerMod is 0; in mode 1 each pager page has its own player,
     * reached through getActivePlayer.
     */
    private ExoPlayer player;
    private vod_short_adapter shortAdapter;
    /**
     * Every delayed task (auto-hide, progress polling, auto-next) is posted here on the main
     * looper, so it can touch views and can be cancelled by its Runnable reference.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable hideControlsRunnable;
    private Runnable seekRunnable;
    /**
     * Kept so exitPlayerMode and onDestroy can cancel a pending jump to the next episode.
     */
    private Runnable autoNextRunnable;
    /**
     * Held so an earlier callback can be unregistered before a new one is added when short mode is
     * entered again; otherwise every entry would stack another listener.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Index 2 selects 1.0x as the starting speed.
     */
    private int currentSpeedIndex = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.vod_detail);

        // Any extra may be null; a missing vod_id is caught in loadDetail before any request is
        // made.
        vodId = getIntent().getStringExtra("vod_id");
        vodName = getIntent().getStringExtra("vod_name");
        vodPic = getIntent().getStringExtra("vod_pic");
        vodRemarks = getIntent().getStringExtra("vod_remarks");
        vodScore = getIntent().getStringExtra("vod_score");
        lastEpisode = getIntent().getIntExtra("last_episode", 0);

        // Views must be found before listeners are attached to them, and loadDetail runs last
        // because its callback writes into those views.
        initViews();
        setListeners();
        loadDetail();
    }

    // ==================== 初始化 ====================

    private void initViews() {
        playerContainer = findViewById(R.id.player_container);
        playerView = findViewById(R.id.player_view);
        videoPager = findViewById(R.id.video_pager);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        ivCenterPlay = findViewById(R.id.iv_center_play);
        pbLoading = findViewById(R.id.pb_loading);
        tvVodTitle = findViewById(R.id.tv_vod_title);
        tvEpisodeInfo = findViewById(R.id.tv_episode_info);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeed = findViewById(R.id.btn_speed);
        btnPrevEpisode = findViewById(R.id.btn_prev_episode);
        btnNextEpisode = findViewById(R.id.btn_next_episode);
        btnCatalog = findViewById(R.id.btn_catalog);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        seekBar = findViewById(R.id.seek_bar);
        btnFavorite = findViewById(R.id.btn_favorite);
        btnFavorite2 = findViewById(R.id.btn_favorite2);
        btnLock = findViewById(R.id.btn_lock);
        infoScroll = findViewById(R.id.info_scroll);
        tvDetailName = findViewById(R.id.tv_detail_name);
        tvDetailScore = findViewById(R.id.tv_detail_score);
        tvDetailMeta = findViewById(R.id.tv_detail_meta);
        tvDetailRemarks = findViewById(R.id.tv_detail_remarks);
        tvDetailDesc = findViewById(R.id.tv_detail_desc);
        ivDetailCover = findViewById(R.id.iv_detail_cover);
        episodeGrid = findViewById(R.id.episode_grid);

        // The intent's name is shown at once so the page is not blank while the detail request is
        // in flight.
        tvVodTitle.setText(vodName != null ? vodName : "");
        tvDetailName.setText(vodName != null ? vodName : "");

        if (vodPic != null && !vodPic.isEmpty()) {
            Glide.with(this).load(vodPic).placeholder(android.R.color.darker_gray).into(ivDetailCover);
        }

        // Favourite state is read from local storage before the network call, so both favourite
        // icons are tinted correctly from the start.
        isFavorite = VodStore.getInstance(this).isFavorite(vodId != null ? vodId : "");
        updateFavoriteIcon();

        episodeGrid.setLayoutManager(new GridLayoutManager(this, 5));

        // Built once and released only in onDestroy; each episode change swaps its media item
        // instead of creating a new player.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // The built-in controller is turned off because topBar and bottomBar drive playback
        // instead.
        playerView.setUseController(false);

        // 普通播放器状态监听
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // In short mode the pager pages report their state through OnPageListener, so
                // events from this player are ignored there.
                if (playerMod != 0) return;
                // STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4
                if (state == 2) {
                    pbLoading.setVisibility(View.VISIBLE);
                } else if (state == 3) {
                    pbLoading.setVisibility(View.GONE);
                    ivCenterPlay.setVisibility(View.GONE);
                    btnPlayPause.setText("暂停");
                } else if (state == 4) {
                    // On end the centre button and label switch to replay, and the next episode is
                    // scheduled by autoPlayNextLandscape.
                    ivCenterPlay.setImageResource(R.drawable.stop);
                    ivCenterPlay.setVisibility(View.VISIBLE);
                    btnPlayPause.setText("重播");
                    autoPlayNextLandscape();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (playerMod != 0) return;
                if (isPlaying) {
                    ivCenterPlay.setVisibility(View.GONE);
                    btnPlayPause.setText("暂停");
                } else if (player.getPlaybackState() == Player.STATE_READY) {
                    ivCenterPlay.setImageResource(R.drawable.stop);
                    ivCenterPlay.setVisibility(View.VISIBLE);
                    btnPlayPause.setText("播放");
                }
            }
        });

        // The activity opens on the info page with the player hidden until an episode is chosen.
        showInfoMode();
    }

    private void setListeners() {
        // 返回
        findViewById(R.id.btn_back).setOnClickListener(v -> {
            // This back button sits in the player bar: it leaves player mode first and closes the
            // activity only from the info page.
            if (isPlayerMode) {
                exitPlayerMode();
            } else {
                finish();
            }
        });
        findViewById(R.id.btn_back2).setOnClickListener(v -> finish());

        // 收藏
        btnFavorite.setOnClickListener(v -> toggleFavorite());
        btnFavorite2.setOnClickListener(v -> toggleFavorite());

        // 播放/暂停
        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        ivCenterPlay.setOnClickListener(v -> togglePlayPause());

        // 倍速
        tvSpeed.setOnClickListener(v -> showSpeedDialog());

        // 目录
        btnCatalog.setOnClickListener(v -> showEpisodeSheet());

        // 上下集
        btnPrevEpisode.setOnClickListener(v -> playPrevEpisode());
        btnNextEpisode.setOnClickListener(v -> playNextEpisode());

        // 锁屏
        btnLock.setOnClickListener(v -> {
            isLocked = !isLocked;
            // Applies the highlight tint 0xFFFF4081 while locked and opaque white while unlocked.
            btnLock.setColorFilter(isLocked ? 0xFFFF4081 : 0xFFFFFFFF);
            if (isLocked) {
                hideControls();
            } else {
                showControls();
            }
        });

        // 点击区域
        View.OnClickListener tapListener = v -> {
            // Taps do nothing on the info page or while locked, which keeps the bars hidden while
            // the screen is locked.
            if (!isPlayerMode || isLocked) return;
            if (isControlVisible) {
                hideControls();
            } else {
                showControls();
            }
        };
        playerView.setOnClickListener(tapListener);
        videoPager.setOnClickListener(tapListener);

        // 进度条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // While dragging, the auto-hide is cancelled and playback is paused so the
                // position does not move under the user's finger.
                mainHandler.removeCallbacks(hideControlsRunnable);
                pauseCurrentPlayer();
            }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                ExoPlayer p = getActivePlayer();
                if (p != null && p.getDuration() > 0) {
                    // Progress is treated as a percentage of duration: 25 on a 120 000 ms video
                    // seeks to 30 000 ms. A zero or unknown duration skips the seek.
                    long target = (long) (bar.getProgress() / 100.0 * p.getDuration());
                    p.seekTo(target);
                    p.play();
                }
                // Dragging cancelled the hide timer, so it is restarted here.
                resetHideControlsTimer();
            }
        });
    }

    // ==================== 播放控制 ====================

    private ExoPlayer getActivePlayer() {
        // In short mode the player belongs to the view holder of the current page. ViewPager2's
        // first child is cast to its internal RecyclerView to find that holder, and null comes
        // back if the page is not bound. If no short adapter exists yet, the shared landscape
        // player is returned instead.
        if (playerMod == 1 && shortAdapter != null) {
            RecyclerView rv = (RecyclerView) videoPager.getChildAt(0);
            if (rv != null) {
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(currentEpisode);
                if (vh instanceof vod_short_adapter.VideoViewHolder) {
                    return ((vod_short_adapter.VideoViewHolder) vh).player;
                }
            }
            return null;
        }
        return player;
    }

    private void pauseCurrentPlayer() {
        ExoPlayer p = getActivePlayer();
        if (p != null) p.pause();
    }

    private void togglePlayPause() {
        ExoPlayer p = getActivePlayer();
        // Nothing to control yet, for example a short-mode page that has not been bound.
        if (p == null) return;
        if (p.isPlaying()) {
            p.pause();
        } else {
            // A finished video restarts from position 0 instead of calling play at its end.
            if (p.getPlaybackState() == Player.STATE_ENDED) {
                p.seekTo(0);
                p.play();
            } else {
                p.play();
            }
        }
        // Any play or pause interaction pushes back the auto-hide.
        resetHideControlsTimer();
    }

    private void showControls() {
        // Showing the bars restarts the hide countdown only in landscape mode.
        isControlVisible = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // 竖屏模式不自动隐藏
        if (playerMod == 0) {
            resetHideControlsTimer();
        }
    }

    private void hideControls() {
        // Together with the early return in resetHideControlsTimer, this keeps the bars
        // permanently visible in short mode.
        if (playerMod == 1) return; // 竖屏模式不隐藏
        isControlVisible = false;
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // A pending hide is dropped because the bars are already gone.
        mainHandler.removeCallbacks(hideControlsRunnable);
    }

    private void resetHideControlsTimer() {
        // The old task is always removed first, so at most one hide is pending. A new 4000 ms hide
        // is posted only when the bars are visible and the screen is not locked.
        mainHandler.removeCallbacks(hideControlsRunnable);
        if (playerMod == 1) return; // 竖屏模式不自动隐藏
        if (isControlVisible && !isLocked) {
            hideControlsRunnable = () -> hideControls();
            mainHandler.postDelayed(hideControlsRunnable, 4000);
        }
    }

    // ==================== 模式管理 ====================

    /** 沉浸式全屏 */
    private void setImmersiveFullscreen() {
        // Keeps the screen awake during playback; exitPlayerMode and onDestroy clear the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden system bars reappear briefly when the user swipes from an edge.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void enterPlayerMode() {
        // Entering player mode is triggered by parseAndPlayEpisode, which has already set
        // currentEpisode, so the pager below can jump straight to it.
        isPlayerMode = true;
        setImmersiveFullscreen();
        if (playerMod == 1) {
            // 竖屏模式
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // In short mode the pager replaces the single PlayerView.
            playerView.setVisibility(View.GONE);
            videoPager.setVisibility(View.VISIBLE);
            videoPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
            videoPager.setOffscreenPageLimit(1); // 仅缓存相邻1页

            // 初始化 shortAdapter
            shortAdapter = new vod_short_adapter(episodeList, parsedUrls, new vod_short_adapter.OnPageListener() {
                @Override
                public void onPageReady(int pos) {
                    if (pos == currentEpisode) {
                        pbLoading.setVisibility(View.GONE);
                        ivCenterPlay.setVisibility(View.GONE);
                        btnPlayPause.setText("暂停");
                    }
                }

                @Override
                public void onPagePlayStateChanged(int pos, boolean isPlaying) {
                    if (pos == currentEpisode) {
                        if (isPlaying) {
                            // 播放时隐藏居中按钮
                            ivCenterPlay.setVisibility(View.GONE);
                            btnPlayPause.setText("暂停");
                        } else {
                            // 暂停时显示居中播放按钮
                            ivCenterPlay.setImageResource(R.drawable.stop);
                            ivCenterPlay.setVisibility(View.VISIBLE);
                            btnPlayPause.setText("播放");
                        }
                    }
                }

                @Override
                public void onPageEnded(int pos) {
                    // Auto-advance happens only when the current page ends and it is not the last
                    // episode. It scrolls after 2000 ms, which fires onPageSelected to play the
                    // next page.
                    if (pos == currentEpisode && currentEpisode < episodeList.size() - 1) {
                        autoNextRunnable = () -> videoPager.setCurrentItem(currentEpisode + 1, true);
                        mainHandler.postDelayed(autoNextRunnable, 2000);
                    }
                }

                @Override
                public void onPageError(int pos, String error) {
                    if (pos == currentEpisode) {
                        // Errors are shown only for the visible page, not for neighbours preparing
                        // offscreen.
                        Toasty.error(vod_detail.this, "播放失败: " + error, Toasty.LENGTH_SHORT, true).show();
                    }
                }
            });
            // Speed and starting position are given to the adapter before it is attached, so the
            // first bound page uses them.
            shortAdapter.setPlaybackSpeed(SPEEDS[currentSpeedIndex]);
            shortAdapter.setCurrentPlayingPosition(currentEpisode);
            videoPager.setAdapter(shortAdapter);
            // Removes the callback from a previous short-mode session before registering the new
            // one.
            if (pageChangeCallback != null) videoPager.unregisterOnPageChangeCallback(pageChangeCallback);
            pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // currentEpisode is updated first because every call that follows reads it to
                    // find the current page, its title and its history number.
                    currentEpisode = position;
                    // Only the newly selected page may play; the pages it scrolled away from are
                    // paused.
                    shortAdapter.pauseAllExcept(position);
                    // 更新 ShortAdapter 的当前播放位置
                    shortAdapter.setCurrentPlayingPosition(position);
                    updateEpisodeInfo();
                    saveHistory();
                    setupEpisodeGrid(position);
                    // Resolves up to two episodes on each side so later swipes can often play from
                    // cache.
                    preParseNearby(position);
                    // 启动竖屏模式进度条更新
                    startSeekUpdateForShort();
                    // 已有缓存 URL → 直接重播
                    if (parsedUrls.get(position) != null) {
                        shortAdapter.replayCurrent();
                    } else {
                        // API 返回后通过 notifyItemChanged 播放
                        parseEpisodeForSwipe(position);
                    }
                }
            };
            videoPager.registerOnPageChangeCallback(pageChangeCallback);
            // Jumps to the chosen episode without animation; with -1 the pager stays where it is.
            if (currentEpisode >= 0) {
                videoPager.setCurrentItem(currentEpisode, false);
                startSeekUpdateForShort();
            }
        } else {
            // 横屏模式
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            videoPager.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
        }
        // The info page is hidden and the player container shown in both modes.
        infoScroll.setVisibility(View.GONE);
        playerContainer.setVisibility(View.VISIBLE);
        // In landscape this also starts the 4 s auto-hide countdown.
        showControls();
    }

    private void exitPlayerMode() {
        isPlayerMode = false;
        // Leaving player mode always unlocks, so the bars work normally on the next entry.
        isLocked = false;
        btnLock.setColorFilter(0xFFFFFFFF);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
        // The info page is always portrait, whatever the mode.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        stopSeekUpdate();
        if (playerMod == 1 && shortAdapter != null) {
            // Pages are paused at once, but their players are released 200 ms later. The field is
            // cleared only if no newer adapter was created meanwhile; if player mode was
            // re-entered within that gap, the new adapter is kept.
            shortAdapter.pauseAll();
            // 延迟释放
            vod_short_adapter oldAdapter = shortAdapter;
            mainHandler.postDelayed(() -> {
                oldAdapter.releaseAll();
                if (shortAdapter == oldAdapter) shortAdapter = null;
            }, 200);
        } else if (player != null && player.isPlaying()) {
            player.pause();
        }
        playerContainer.setVisibility(View.GONE);
        infoScroll.setVisibility(View.VISIBLE);
        // Both pending tasks are cancelled. A queued auto-next would otherwise call
        // parseAndPlayEpisode, which re-enters player mode because isPlayerMode is now false.
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.removeCallbacks(autoNextRunnable);
    }

    /**
     * Initial state set from initViews: info page visible, no progress polling, shared player
     * paused.
     */
    private void showInfoMode() {
        isPlayerMode = false;
        playerContainer.setVisibility(View.GONE);
        infoScroll.setVisibility(View.VISIBLE);
        stopSeekUpdate();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    // ==================== 收藏 ====================

    private void toggleFavorite() {
        VodStore store = VodStore.getInstance(this);
        if (isFavorite) {
            // The store is updated first and the local flag mirrors it, so updateFavoriteIcon
            // reflects the stored state.
            store.removeFavorite(vodId);
            isFavorite = false;
            Toasty.info(this, "已取消收藏", Toasty.LENGTH_SHORT, true).show();
        } else {
            store.addFavorite(vodId, vodName, vodPic, vodRemarks, vodScore);
            isFavorite = true;
            Toasty.success(this, "已收藏", Toasty.LENGTH_SHORT, true).show();
        }
        updateFavoriteIcon();
    }

    private void updateFavoriteIcon() {
        // Both favourite buttons, on the info page and in the player bar, always share one tint.
        int color = isFavorite ? 0xFFFF4081 : 0xFFFFFFFF;
        btnFavorite.setColorFilter(color);
        btnFavorite2.setColorFilter(color);
    }

    // ==================== 方向 ====================

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // While playing in landscape mode, a turn to portrait reissues the landscape request so
        // the player stays landscape; short mode is left alone.
        if (isPlayerMode && playerMod == 0) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Follows the on-screen back button: leave player mode first, and close the activity only
        // from the info page.
        if (isPlayerMode) {
            exitPlayerMode();
        } else {
            super.onBackPressed();
        }
    }

    // ==================== 加载/解析 ====================

    private void loadDetail() {
        // Without an id no request is sent and the page keeps only the intent's fields.
        if (vodId == null || vodId.isEmpty()) {
            Toasty.error(this, "视频ID为空", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        VodApi.getInstance().getDetail(vodId, new VodApi.OnResultListener<String>() {
            @Override
            public void onSuccess(String json) {
                // parseDetail touches views, so both results are moved onto the UI thread.
                runOnUiThread(() -> parseDetail(json));
            }
            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> Toasty.error(vod_detail.this, "加载失败: " + error, Toasty.LENGTH_LONG, true).show());
            }
        });
    }

    private void parseDetail(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                Toasty.error(this, "数据为空", Toasty.LENGTH_SHORT, true).show();
                return;
            }

            // The playback mode is fixed here from vod_main.PLAYER_MOD; until the detail loads it
            // stays 0.
            playerMod = vod_main.PLAYER_MOD;

            // Each optString falls back to the intent's value, so a missing key keeps what was
            // shown before.
            vodName = data.optString("vod_name", vodName);
            vodPic = data.optString("vod_pic", vodPic);
            vodScore = data.optString("vod_score", vodScore);
            String year = data.optString("vod_year", "");
            String area = data.optString("vod_area", "");
            vodRemarks = data.optString("vod_remarks", vodRemarks);
            String intro = data.optString("vod_content", "");
            String actor = data.optString("vod_actor", "");
            String director = data.optString("vod_director", "");

            tvVodTitle.setText(vodName);
            tvDetailName.setText(vodName);
            tvDetailScore.setText("评分: " + vodScore);
            tvDetailRemarks.setText(vodRemarks);

            StringBuilder meta = new StringBuilder();
            if (!year.isEmpty()) meta.append(year);
            // The dot separator is added only when a year came first, giving "year · area"; actor
            // and director each go on their own line.
            if (!area.isEmpty()) meta.append(meta.length() > 0 ? " · " : "").append(area);
            if (!actor.isEmpty()) meta.append("\n主演: ").append(actor);
            if (!director.isEmpty()) meta.append("\n导演: ").append(director);
            tvDetailMeta.setText(meta.toString());
            tvDetailDesc.setText(intro.isEmpty() ? "暂无简介" : intro);

            if (vodPic != null && !vodPic.isEmpty()) {
                Glide.with(this).load(vodPic).placeholder(android.R.color.darker_gray).into(ivDetailCover);
            }

            // Only the first play source is used; its "list" array becomes the episode list.
            JSONArray sources = data.optJSONArray("play_sources");
            if (sources != null && sources.length() > 0) {
                JSONArray list = sources.getJSONObject(0).optJSONArray("list");
                if (list != null && list.length() > 0) {
                    // Both lists are rebuilt together, with one null URL slot per episode, so
                    // their indexes stay aligned.
                    episodeList.clear();
                    parsedUrls.clear();
                    for (int i = 0; i < list.length(); i++) {
                        episodeList.add(list.getJSONObject(i));
                        parsedUrls.add(null);
                    }
                    // -1 draws the grid with no episode highlighted.
                    setupEpisodeGrid(-1);

                    // 恢复播放进度：lastEpisode 为集数(1-based)，转为 0-based 索引
                    if (lastEpisode > 0 && lastEpisode <= episodeList.size()) {
                        parseAndPlayEpisode(lastEpisode - 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON structure error in the detail ends parsing here with a toast, leaving
            // whatever was filled so far.
            Toasty.error(this, "解析异常: " + e.getMessage(), Toasty.LENGTH_LONG, true).show();
        }
    }

    private void setupEpisodeGrid(int selectedPosition) {
        // A new adapter is created on every selection change, so the highlight follows the given
        // position; a tap goes through the same path as the catalogue sheet.
        vod_episode_adapter adapter = new vod_episode_adapter(episodeList, selectedPosition, pos -> {
            parseAndPlayEpisode(pos);
        });
        episodeGrid.setAdapter(adapter);
    }

    /** 滑动切换时专用：后台解析，不进入播放模式 */
    private void parseEpisodeForSwipe(int pos) {
        // Used from onPageSelected in short mode. Unlike parseAndPlayEpisode, it never enters
        // player mode or rebuilds state, and only resolves and plays the page.
        try {
            JSONObject ep = episodeList.get(pos);
            String rawUrl = ep.optString("url", "");
            // An episode without a raw URL cannot be resolved, so loading stops and no request is
            // sent.
            if (rawUrl.isEmpty()) {
                pbLoading.setVisibility(View.GONE);
                Toasty.error(this, "无播放地址", Toasty.LENGTH_SHORT, true).show();
                return;
            }
            pbLoading.setVisibility(View.VISIBLE);
            ivCenterPlay.setVisibility(View.GONE);
            Log.d(TAG, "parseEpisodeForSwipe pos=" + pos + " rawUrl=" + rawUrl);
            VodApi.getInstance().parseUrl(rawUrl, new VodApi.OnResultListener<String>() {
                @Override
                public void onSuccess(String json) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject root = new JSONObject(json);
                            String realUrl = root.optString("url", "");
                            Log.d(TAG, "parseSwipeResult pos=" + pos + " raw=" + json + " m3u8=" + realUrl);
                            if (!realUrl.isEmpty()) {
                                // The URL is cached before the page is notified, so the rebound
                                // page finds it in parsedUrls. Playback starts only if the user is
                                // still on this page; otherwise the result just waits in the
                                // cache.
                                parsedUrls.set(pos, realUrl);
                                if (shortAdapter != null) {
                                    shortAdapter.notifyItemChanged(pos);
                                }
                                if (pos == currentEpisode) {
                                    playUrlOrScroll(pos);
                                }
                                // A successful resolve also prefetches the episodes around this
                                // one.
                                preParseNearby(pos);
                            } else {
                                pbLoading.setVisibility(View.GONE);
                                // Failures for pages the user already swiped past are dropped
                                // silently.
                                if (pos == currentEpisode) {
                                    Toasty.error(vod_detail.this, "解析失败：返回地址为空", Toasty.LENGTH_SHORT, true).show();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "parseSwipeResult error pos=" + pos, e);
                            pbLoading.setVisibility(View.GONE);
                            if (pos == currentEpisode) {
                                Toasty.error(vod_detail.this, "解析异常: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
                            }
                        }
                    });
                }
                @Override
                public void onFailure(String error) {
                    runOnUiThread(() -> {
                        Log.e(TAG, "parseEpisodeForSwipe failed pos=" + pos + " error=" + error);
                        pbLoading.setVisibility(View.GONE);
                        if (pos == currentEpisode) {
                            Toasty.error(vod_detail.this, "解析失败: " + error, Toasty.LENGTH_SHORT, true).show();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Covers errors raised before the request, such as reading the episode entry.
            Log.e(TAG, "parseEpisodeForSwipe exception pos=" + pos, e);
            pbLoading.setVisibility(View.GONE);
            Toasty.error(this, "解析异常: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
        }
    }

    private void parseAndPlayEpisode(int position) {
        // Out-of-range positions, including -1, are ignored, so the prev/next and auto-next
        // callers need no extra bounds check.
        if (position < 0 || position >= episodeList.size()) return;
        // currentEpisode is set before enterPlayerMode because short mode reads it there to
        // position the pager.
        currentEpisode = position;
        if (!isPlayerMode) {
            enterPlayerMode();
        }
        setupEpisodeGrid(position);
        updateEpisodeInfo();
        // History is saved as soon as an episode is chosen, before its URL is resolved.
        saveHistory();

        // 竖屏模式
        if (playerMod == 1) {
            if (shortAdapter != null) {
                videoPager.setCurrentItem(position, false);
            }
            return;
        }

        // 横屏模式：检查缓存
        if (parsedUrls.get(position) != null) {
            playUrlLandscape(parsedUrls.get(position));
            return;
        }

        try {
            JSONObject ep = episodeList.get(position);
            String rawUrl = ep.optString("url", "");
            if (rawUrl.isEmpty()) {
                Toasty.error(this, "无播放地址", Toasty.LENGTH_SHORT, true).show();
                return;
            }
            pbLoading.setVisibility(View.VISIBLE);
            ivCenterPlay.setVisibility(View.GONE);
            Log.d(TAG, "parseAndPlayEpisode pos=" + position + " rawUrl=" + rawUrl);
            VodApi.getInstance().parseUrl(rawUrl, new VodApi.OnResultListener<String>() {
                @Override
                public void onSuccess(String json) {
                    runOnUiThread(() -> {
                        try {
                            JSONObject root = new JSONObject(json);
                            String realUrl = root.optString("url", "");
                            Log.d(TAG, "parseResult pos=" + position + " raw=" + json + " m3u8=" + realUrl);
                            if (realUrl.isEmpty()) {
                                pbLoading.setVisibility(View.GONE);
                                Toasty.error(vod_detail.this, "解析失败", Toasty.LENGTH_SHORT, true).show();
                                return;
                            }
                            parsedUrls.set(position, realUrl);
                            // If the user switched episodes while this request ran, the result is
                            // cached but not played.
                            if (position == currentEpisode) {
                                playUrlLandscape(realUrl);
                            }
                            // Prefetches the neighbours once the current one is resolved.
                            preParseNearby(position);
                        } catch (Exception e) {
                            pbLoading.setVisibility(View.GONE);
                            Toasty.error(vod_detail.this, "解析异常: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
                        }
                    });
                }
                @Override
                public void onFailure(String error) {
                    runOnUiThread(() -> {
                        pbLoading.setVisibility(View.GONE);
                        Toasty.error(vod_detail.this, "解析失败: " + error, Toasty.LENGTH_SHORT, true).show();
                    });
                }
            });
        } catch (Exception e) {
            pbLoading.setVisibility(View.GONE);
            Toasty.error(this, "解析异常: " + e.getMessage(), Toasty.LENGTH_SHORT, true).show();
        }
    }

    /** 统一播放方法：竖屏播放对应页 / 横屏播放 */
    private void playUrlOrScroll(int position) {
        // Called once a swipe-mode URL arrives. In short mode the page is rebound with the new URL
        // and told to play; otherwise it falls back to the landscape player.
        if (playerMod == 1) {
            Log.d(TAG, "playUrlOrScroll position=" + position + " url=" + parsedUrls.get(position));
            if (shortAdapter != null) {
                shortAdapter.notifyItemChanged(position);
                // notifyItemChanged comes first so the page binds with the resolved URL before
                // playAt starts it.
                shortAdapter.playAt(position);
                pbLoading.setVisibility(View.GONE);
                ivCenterPlay.setVisibility(View.GONE);
            }
            startSeekUpdateForShort();
        } else {
            playUrlLandscape(parsedUrls.get(position));
        }
    }

    /** 横屏模式播放 URL */
    private void playUrlLandscape(String url) {
        // Does nothing once onDestroy has released the player.
        if (player == null) return;
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);
        // The chosen speed is applied again for each new media item, so it carries across
        // episodes.
        player.setPlaybackParameters(new PlaybackParameters(SPEEDS[currentSpeedIndex]));
        player.prepare();
        player.play();
        // Progress polling and the auto-hide countdown restart with each new video.
        startSeekUpdate();
        resetHideControlsTimer();
    }

    /** 后台预解析前后 ±2 集 URL */
    private void preParseNearby(int center) {
        // For center 3 with 5 episodes the offsets give 1, 2, 4 and 5; 5 is out of range, so 1, 2
        // and 4 are resolved if not cached.
        for (int offset = -2; offset <= 2; offset++) {
            if (offset == 0) continue;
            int target = center + offset;
            if (target < 0 || target >= episodeList.size()) continue;
            // Only unresolved slots are requested. Failures are dropped silently and leave the
            // slot null, so selecting that episode later resolves it again.
            if (parsedUrls.get(target) != null) continue;
            try {
                JSONObject ep = episodeList.get(target);
                String rawUrl = ep.optString("url", "");
                if (rawUrl.isEmpty()) continue;
                int finalTarget = target;
                VodApi.getInstance().parseUrl(rawUrl, new VodApi.OnResultListener<String>() {
                    @Override
                    public void onSuccess(String json) {
                        try {
                            JSONObject root = new JSONObject(json);
                            String realUrl = root.optString("url", "");
                            if (!realUrl.isEmpty()) {
                                parsedUrls.set(finalTarget, realUrl);
                            }
                        } catch (Exception e) {}
                    }
                    @Override
                    public void onFailure(String error) {}
                });
            } catch (Exception e) {}
        }
    }

    private void playPrevEpisode() {
        // Short mode scrolls the pager and lets onPageSelected do the rest, while landscape calls
        // parseAndPlayEpisode directly.
        if (playerMod == 1) {
            if (currentEpisode > 0) {
                videoPager.setCurrentItem(currentEpisode - 1, true);
            } else {
                Toasty.info(this, "已经是第一集", Toasty.LENGTH_SHORT, true).show();
            }
        } else {
            if (currentEpisode > 0) {
                parseAndPlayEpisode(currentEpisode - 1);
            } else {
                Toasty.info(this, "已经是第一集", Toasty.LENGTH_SHORT, true).show();
            }
        }
    }

    private void playNextEpisode() {
        if (playerMod == 1) {
            // Stepping past the last index only shows a toast; the same bound guards auto-advance.
            if (currentEpisode < episodeList.size() - 1) {
                videoPager.setCurrentItem(currentEpisode + 1, true);
            } else {
                Toasty.info(this, "已经是最后一集", Toasty.LENGTH_SHORT, true).show();
            }
        } else {
            if (currentEpisode < episodeList.size() - 1) {
                parseAndPlayEpisode(currentEpisode + 1);
            } else {
                Toasty.info(this, "已经是最后一集", Toasty.LENGTH_SHORT, true).show();
            }
        }
    }

    private void autoPlayNextLandscape() {
        // currentEpisode is read when the runnable fires, 2000 ms later, so it advances from
        // whatever episode is current then.
        if (currentEpisode < episodeList.size() - 1) {
            autoNextRunnable = () -> parseAndPlayEpisode(currentEpisode + 1);
            mainHandler.postDelayed(autoNextRunnable, 2000);
        }
    }

    private void updateEpisodeInfo() {
        if (currentEpisode >= 0 && currentEpisode < episodeList.size()) {
            try {
                JSONObject ep = episodeList.get(currentEpisode);
                // Without a "title" key the 1-based number is shown, so index 0 reads as episode
                // 1. The total count follows it.
                String title = ep.optString("title", "第" + (currentEpisode + 1) + "集");
                tvEpisodeInfo.setText(title + " / 共" + episodeList.size() + "集");
                // The prev/next buttons are made INVISIBLE rather than GONE at the ends, so the
                // bar layout does not shift.
                btnPrevEpisode.setVisibility(currentEpisode > 0 ? View.VISIBLE : View.INVISIBLE);
                btnNextEpisode.setVisibility(currentEpisode < episodeList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception ignored) {}
        } else {
            tvEpisodeInfo.setText("");
            btnPrevEpisode.setVisibility(View.INVISIBLE);
            btnNextEpisode.setVisibility(View.INVISIBLE);
        }
    }

    private void saveHistory() {
        if (vodId != null && !vodId.isEmpty()) {
            // Stored 1-based, the same convention as the last_episode extra; with no selection
            // this would be 0, which is why onPause checks first.
            int episodeIndex = currentEpisode + 1;
            VodStore.getInstance(this).addHistory(vodId, vodName, vodPic, vodRemarks, episodeIndex);
        }
    }

    // ==================== 倍速 ====================

    private void showSpeedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("播放速度")
                .setItems(SPEED_LABELS, (d, which) -> {
                    // The index updates the label and the player of the current mode. The
                    // landscape player also reapplies it on the next episode in playUrlLandscape.
                    currentSpeedIndex = which;
                    tvSpeed.setText(SPEED_LABELS[which]);
                    if (playerMod == 1 && shortAdapter != null) {
                        shortAdapter.setPlaybackSpeed(SPEEDS[which]);
                    } else if (player != null) {
                        player.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                    }
                    resetHideControlsTimer();
                })
                .show();
    }

    // ==================== 选集弹窗 ====================

    private void showEpisodeSheet() {
        // With no episodes loaded only a toast is shown, instead of an empty sheet.
        if (episodeList.isEmpty()) {
            Toasty.info(this, "暂无剧集", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.vod_episode_sheet, null);
        RecyclerView grid = sheetView.findViewById(R.id.episode_list);
        grid.setLayoutManager(new GridLayoutManager(this, 5));
        // Picking an episode goes through parseAndPlayEpisode and closes the sheet.
        vod_episode_adapter adapter = new vod_episode_adapter(episodeList, currentEpisode, pos -> {
            parseAndPlayEpisode(pos);
            sheet.dismiss();
        });
        grid.setAdapter(adapter);
        sheet.setContentView(sheetView);

        // 设置深色背景
        View parent = (View) sheetView.getParent();
        if (parent != null) {
            parent.setBackgroundColor(0xFF121212);
        }
        sheet.show();
    }

    // ==================== 进度条 ====================

    private void startSeekUpdate() {
        // Any earlier loop is stopped first, so only one poll runs. The task reposts itself every
        // 500 ms until stopSeekUpdate removes it. At 30 000 of 120 000 ms it sets progress 25.
        stopSeekUpdate();
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = getActivePlayer();
                if (p != null && p.getDuration() > 0) {
                    long current = p.getCurrentPosition();
                    long duration = p.getDuration();
                    seekBar.setProgress((int) (current * 100.0 / duration));
                    tvCurrentTime.setText(formatTime(current));
                    tvTotalTime.setText(formatTime(duration));
                }
                mainHandler.postDelayed(this, 500);
            }
        };
        mainHandler.postDelayed(seekRunnable, 500);
    }

    /** 竖屏模式专用：每次Runnable重新查找ExoPlayer */
    private void startSeekUpdateForShort() {
        stopSeekUpdate();
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = findShortPlayerAt(currentEpisode);
                if (p != null && p.getDuration() > 0) {
                    long current = p.getCurrentPosition();
                    long duration = p.getDuration();
                    seekBar.setProgress((int) (current * 100.0 / duration));
                    tvCurrentTime.setText(formatTime(current));
                    tvTotalTime.setText(formatTime(duration));
                }
                mainHandler.postDelayed(this, 500);
            }
        };
        mainHandler.postDelayed(seekRunnable, 500);
    }

    /** 在 ShortAdapter 中查找指定位置的 ExoPlayer */
    private ExoPlayer findShortPlayerAt(int position) {
        // Returns null when the page at that position is not bound, and the poll simply skips that
        // tick.
        if (videoPager == null) return null;
        RecyclerView rv = (RecyclerView) videoPager.getChildAt(0);
        if (rv == null) return null;
        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(position);
        if (vh instanceof vod_short_adapter.VideoViewHolder) {
            return ((vod_short_adapter.VideoViewHolder) vh).player;
        }
        return null;
    }

    private void stopSeekUpdate() {
        if (seekRunnable != null) {
            mainHandler.removeCallbacks(seekRunnable);
            // The field is cleared so a later stop call has nothing left to remove.
            seekRunnable = null;
        }
    }

    /**
     * Whole seconds only; hours show only when present. 3 725 000 ms gives 1:02:05, and 65 000 ms
     * gives 01:05.
     */
    private String formatTime(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, sec);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, sec);
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses whichever player is active and all short pages, stops polling,
        // and records the episode if one was chosen.
        pauseCurrentPlayer();
        if (playerMod == 1 && shortAdapter != null) {
            shortAdapter.pauseAll();
        }
        stopSeekUpdate();
        if (currentEpisode >= 0) {
            saveHistory();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses again on stop, covering a page that started playing after onPause.
        pauseCurrentPlayer();
        if (playerMod == 1 && shortAdapter != null) {
            shortAdapter.pauseAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All handler tasks are cancelled before the players are released, so no queued runnable
        // runs against a released player.
        stopSeekUpdate();
        mainHandler.removeCallbacks(hideControlsRunnable);
        mainHandler.removeCallbacks(autoNextRunnable);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (playerMod == 1 && shortAdapter != null) {
            shortAdapter.releaseAll();
            shortAdapter = null;
        }
        if (player != null) {
            // The field is cleared so playUrlLandscape's null check turns any later call into a
            // no-op.
            player.release();
            player = null;
        }
    }
}
