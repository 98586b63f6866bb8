/*
 * Plays a short drama as a vertical ViewPager2 of episode pages, where each page holds its own
 * ExoPlayer that this activity reaches through the pager's inner RecyclerView view holders.
 * onCreate reads the playlet id, title, cover and start episode from the intent. loadDramaInfo
 * then fetches the episode list asynchronously, and parseDramaInfo builds the adapter and jumps to
 * the start page. Selecting a page pauses the previous page's player, starts the new one at the
 * chosen speed and records history. One main-thread Handler carries both the delayed play retries
 * and a repeating seek bar refresh, and onDestroy clears it.
 */
package com.jalrator.activity.qimao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalrator.R;
import com.jalrator.activity.BaseActivity;
import com.jalrator.adapter.qimao.episode_adapter;
import com.jalrator.adapter.qimao.video_pager_adapter;
import com.jalrator.util.QimaoShortDrama;
import com.jalrator.util.QimaoStore;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 七猫短剧播放器
 *
 * 每页一个 ExoPlayer，切换页面时暂停旧页并播放新页。
 */
public class player extends BaseActivity implements video_pager_adapter.OnPageStateListener {

    // UI
    private ViewPager2 videoPager;
    private TextView tvDramaTitle;
    private TextView tvEpisodeInfo;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvSpeed;
    private TextView btnCatalog;
    private TextView btnPrevEpisode;
    private TextView btnNextEpisode;
    private SeekBar seekBar;
    private ImageView btnFavorite;
    private View topBar;
    private View bottomBar;

    // Data
    private String playletId;
    private String dramaTitle;
    private String dramaCover;
    /**
     * Holds one JSON object per episode, in play_list order, and is handed to both the pager
     * adapter and the catalog adapter, so pager positions and catalog positions are the same
     * indices.
     */
    private List<JSONObject> episodeList = new ArrayList<>();
    /**
     * Holds the episode sort number requested by the caller; 0 means start from the first page.
     */
    private int startEpisode = 0;

    // Player
    private video_pager_adapter videoAdapter;
    /**
     * Holds the adapter index of the selected page; delayed play tasks compare against it so that
     * a stale task never starts a page the user has already left.
     */
    private int currentPosition = 0;

    // State
    private boolean isFavorite = false;

    /**
     * Uses the main looper so every posted task can touch views and players directly.
     */
    private final Handler seekHandler = new Handler(Looper.getMainLooper());
    private Runnable seekRunnable;
    /**
     * Is true while a finger is on the seek bar, so the refresh loop does not move the thumb away
     * from the user.
     */
    private boolean isSeekTracking = false;

    /**
     * SPEEDS and SPEED_LABELS are parallel arrays, and the dialog's chosen index addresses both.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f};
    private static final String[] SPEED_LABELS = {"0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"};
    /**
     * Index 2 selects 1.0x as the starting speed.
     */
    private int currentSpeedIndex = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.qimao_player);
        playletId = getIntent().getStringExtra("playletId");
        dramaTitle = getIntent().getStringExtra("title");
        dramaCover = getIntent().getStringExtra("cover");
        startEpisode = getIntent().getIntExtra("startEpisode", 0);

        // Views must be found before listeners are attached, and loading comes last because
        // parsing writes into those views.
        initViews();
        setListeners();
        loadDramaInfo();
    }

    private void initViews() {
        videoPager = findViewById(R.id.video_pager);
        tvDramaTitle = findViewById(R.id.tv_drama_title);
        tvEpisodeInfo = findViewById(R.id.tv_episode_info);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        tvSpeed = findViewById(R.id.btn_speed);
        btnCatalog = findViewById(R.id.btn_catalog);
        btnPrevEpisode = findViewById(R.id.btn_prev_episode);
        btnNextEpisode = findViewById(R.id.btn_next_episode);
        seekBar = findViewById(R.id.seek_bar);
        btnFavorite = findViewById(R.id.btn_favorite);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);

        tvDramaTitle.setText(dramaTitle != null ? dramaTitle : "");
        // An empty id is substituted only for this lookup; loadDramaInfo later refuses to continue
        // without an id.
        isFavorite = QimaoStore.getInstance(this).isFavorite(playletId != null ? playletId : "");
        updateFavoriteIcon();

        videoPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps the neighbouring pages bound, so findPlayerAt can reach the players next to the
        // current page; pages further away have no holder and yield null.
        videoPager.setOffscreenPageLimit(1);  // 预加载前后各1页
    }

    private void setListeners() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Flips the stored favorite and the local flag together, then recolors the icon to match.
        btnFavorite.setOnClickListener(v -> {
            QimaoStore store = QimaoStore.getInstance(this);
            if (isFavorite) {
                store.removeFavorite(playletId);
                isFavorite = false;
                Toasty.info(this, "已取消收藏", Toast.LENGTH_SHORT, true).show();
            } else {
                store.addFavorite(playletId, dramaTitle, dramaCover);
                isFavorite = true;
                Toasty.success(this, "已收藏", Toast.LENGTH_SHORT, true).show();
            }
            updateFavoriteIcon();
        });

        tvSpeed.setOnClickListener(v -> showSpeedDialog());
        btnCatalog.setOnClickListener(v -> showEpisodeSheet());

        btnPrevEpisode.setOnClickListener(v -> {
            // The buttons only move the pager, so onPageSelected does the playback switch and
            // history save for every navigation path.
            if (currentPosition > 0) {
                videoPager.setCurrentItem(currentPosition - 1, true);
            } else {
                Toasty.info(this, "已经是第一集", Toast.LENGTH_SHORT, true).show();
            }
        });

        btnNextEpisode.setOnClickListener(v -> {
            if (currentPosition < episodeList.size() - 1) {
                videoPager.setCurrentItem(currentPosition + 1, true);
            } else {
                Toasty.info(this, "已经是最后一集", Toast.LENGTH_SHORT, true).show();
            }
        });

        // SeekBar 拖动
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Pausing during a drag stops playback from running ahead of the position the user
                // is choosing.
                isSeekTracking = true;
                ExoPlayer p = findPlayerAt(currentPosition);
                if (p != null) p.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                isSeekTracking = false;
                ExoPlayer p = findPlayerAt(currentPosition);
                // Progress is a 0–100 percentage of the duration; for example, progress 40 on a
                // 90,000 ms episode seeks to 36,000 ms. While ExoPlayer reports no positive
                // duration, no seek happens and the player stays paused.
                if (p != null && p.getDuration() > 0) {
                    long seekTo = (long) (sb.getProgress() / 100.0 * p.getDuration());
                    p.seekTo(seekTo);
                    p.play();
                }
            }
        });

        // ViewPager2 上下滑动切换集数
        videoPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The old index is captured before it is overwritten, so switchPlayback can still
                // pause that page.
                int oldPos = currentPosition;
                currentPosition = position;
                switchPlayback(oldPos, position);
                updateEpisodeInfo(position);
                saveHistory(position);
            }
        });
    }

    // ======================== 播放切换 ========================

    /**
     * 切换视频：暂停旧视频，播放新视频；新页尚未创建时稍后重试
     */
    private void switchPlayback(int oldPosition, int newPosition) {
        // Reapplies the current speed on every switch because each page owns a separate player.
        // When the new page has no bound holder yet, for example after a long jump from the
        // catalog, one retry runs after 300 ms, and it plays only if that page is still selected.
        ExoPlayer oldPlayer = findPlayerAt(oldPosition);
        ExoPlayer newPlayer = findPlayerAt(newPosition);
        if (oldPlayer != null) oldPlayer.pause();
        if (newPlayer != null) {
            newPlayer.setPlaybackParameters(new PlaybackParameters(SPEEDS[currentSpeedIndex]));
            newPlayer.play();
        } else {
            seekHandler.postDelayed(() -> {
                ExoPlayer p = findPlayerAt(newPosition);
                if (p != null && newPosition == currentPosition) { p.setPlaybackParameters(new PlaybackParameters(SPEEDS[currentSpeedIndex])); p.play(); }
            }, 300);
        }
    }

    /**
     * ViewPager2's first child is its internal RecyclerView, and a holder exists only for laid-out
     * pages, so this returns null for unbound positions and before any adapter is set.
     */
    private ExoPlayer findPlayerAt(int position) {
        if (videoPager == null) return null;
        RecyclerView rv = (RecyclerView) videoPager.getChildAt(0);
        if (rv == null) return null;
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        if (holder == null) return null;
        return ((video_pager_adapter.VideoViewHolder) holder).player;
    }

    // ======================== 数据加载 ========================

    private void loadDramaInfo() {
        // Stopping here means no adapter and no refresh loop are ever created, which is why later
        // code checks videoAdapter for null.
        if (playletId == null || playletId.isEmpty()) {
            Toasty.error(this, "短剧ID为空", Toast.LENGTH_SHORT, true).show();
            return;
        }

        QimaoShortDrama.getInstance().dramaInfo(playletId, new QimaoShortDrama.OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                // Parsing is moved to the UI thread because it updates views and the pager.
                runOnUiThread(() -> parseDramaInfo(result));
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> Toasty.error(player.this, "加载失败: " + error, Toast.LENGTH_LONG, true).show());
            }
        });
    }

    private void parseDramaInfo(String result) {
        try {
            JSONObject root = new JSONObject(result);
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                Toasty.error(this, "无法获取短剧信息", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // The server title falls back to the intent title and replaces it only when non-empty.
            String title = data.optString("title", dramaTitle != null ? dramaTitle : "");
            if (!title.isEmpty()) {
                dramaTitle = title;
                tvDramaTitle.setText(dramaTitle);
            }

            JSONArray playList = data.optJSONArray("play_list");
            if (playList == null || playList.length() == 0) {
                Toasty.error(this, "暂无可播放的剧集", Toast.LENGTH_SHORT, true).show();
                return;
            }

            episodeList.clear();
            for (int i = 0; i < playList.length(); i++) {
                episodeList.add(playList.getJSONObject(i));
            }

            // Chooses the first episode whose sort is at least startEpisode, with sort defaulting
            // to the 1-based index. For example, startEpisode 5 with sorts 1, 2, 4, 6 gives index
            // 3. When no episode qualifies, playback starts at 0.
            int startIndex = 0;
            if (startEpisode > 0) {
                for (int i = 0; i < episodeList.size(); i++) {
                    JSONObject ep = episodeList.get(i);
                    int sort = ep.optInt("sort", i + 1);
                    if (sort == startEpisode || sort >= startEpisode) {
                        startIndex = i;
                        break;
                    }
                }
            }

            videoAdapter = new video_pager_adapter(episodeList, this);
            videoPager.setAdapter(videoAdapter);
            // currentPosition is set before the jump so the delayed start below and any retry
            // compare against the start page.
            currentPosition = startIndex;

            // Index 0 is already the pager's first page, so only later indices need an explicit
            // jump.
            if (startIndex > 0) videoPager.setCurrentItem(startIndex, false);

            updateEpisodeInfo(startIndex);
            final int startIdx = startIndex;
            // Starts the first page after one second, once its holder has had time to bind, and
            // only if the user has not already swiped away.
            seekHandler.postDelayed(() -> {
                ExoPlayer p = findPlayerAt(startIdx);
                if (p != null && startIdx == currentPosition) { p.setPlaybackParameters(new PlaybackParameters(SPEEDS[currentSpeedIndex])); p.play(); }
            }, 1000);
            // The refresh loop starts only after a successful parse, so an empty or failed load
            // never runs it.
            startSeekUpdate();

        } catch (Exception e) {
            // Any JSON error lands here, which leaves the list and the pager as they were before
            // this parse.
            Toasty.error(this, "解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
        }
    }

    // ======================== 控制 ========================

    private ExoPlayer getCurrentPlayer() {
        return findPlayerAt(currentPosition);
    }

    private void updateEpisodeInfo(int position) {
        // The range check also covers an empty list before loading finishes.
        if (position < 0 || position >= episodeList.size()) return;
        try {
            JSONObject ep = episodeList.get(position);
            int sort = ep.optInt("sort", position + 1);
            // The label shows the episode's sort number, not its index; for example, position 2
            // with sort 3 in a 10-episode list reads 第3集 / 共10集.
            tvEpisodeInfo.setText("第" + sort + "集 / 共" + episodeList.size() + "集");
            // INVISIBLE rather than GONE keeps the bar layout from shifting at the first and last
            // episodes.
            btnPrevEpisode.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            btnNextEpisode.setVisibility(position < episodeList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ignored) {}
    }

    private void saveHistory(int position) {
        if (position < 0 || position >= episodeList.size()) return;
        try {
            JSONObject ep = episodeList.get(position);
            int sort = ep.optInt("sort", position + 1);
            String videoId = ep.optString("video_id", "");
            // Called on each page selection and again in onPause, so the stored history follows
            // the episode last shown.
            QimaoStore.getInstance(this).addHistory(playletId, dramaTitle, dramaCover, sort, videoId);
        } catch (Exception ignored) {}
    }

    private void showSpeedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("播放速度")
                .setItems(SPEED_LABELS, (dialog, which) -> {
                    // Storing the index makes later page switches and retries use the new speed;
                    // the current player changes at once, and the adapter receives the speed for
                    // its own players.
                    currentSpeedIndex = which;
                    tvSpeed.setText(SPEED_LABELS[which]);
                    ExoPlayer p = getCurrentPlayer();
                    if (p != null) {
                        p.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                    }
                    if (videoAdapter != null) {
                        videoAdapter.setPlaybackSpeed(SPEEDS[which]);
                    }
                })
                .show();
    }

    private void showEpisodeSheet() {
        if (episodeList.isEmpty()) {
            Toasty.info(this, "暂无剧集", Toast.LENGTH_SHORT, true).show();
            return;
        }

        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.qimao_episode_sheet, null);
        RecyclerView rv = sheetView.findViewById(R.id.episode_list);
        // Five columns; the adapter receives currentPosition to mark the playing episode, and a
        // tap jumps the pager, which then runs onPageSelected like any swipe.
        rv.setLayoutManager(new GridLayoutManager(this, 5));

        episode_adapter adapter = new episode_adapter(episodeList, currentPosition, position -> {
            videoPager.setCurrentItem(position, true);
            bottomSheet.dismiss();
        });
        rv.setAdapter(adapter);

        bottomSheet.setContentView(sheetView);
        // The sheet's container exists only after setContentView, so the background is set after
        // that call.
        View parent = (View) sheetView.getParent();
        if (parent != null) {
            parent.setBackgroundColor(0xff1a1a1a);
        }
        bottomSheet.show();
    }

    private void updateFavoriteIcon() {
        // Tint colors for the favorite and not-favorite states.
        btnFavorite.setColorFilter(isFavorite ? 0xffff4081 : 0xffffffff);
    }

    private void startSeekUpdate() {
        // Reposts itself every 500 ms after a first run at one second; only
        // removeCallbacksAndMessages in onDestroy ends it.
        seekRunnable = new Runnable() {
            @Override
            public void run() {
                ExoPlayer p = getCurrentPlayer();
                if (p != null && p.getDuration() > 0 && !isSeekTracking) {
                    long current = p.getCurrentPosition();
                    long duration = p.getDuration();
                    // For example, 30,000 ms played of 120,000 ms sets progress 25.
                    seekBar.setProgress((int) (current * 100.0 / duration));
                    tvCurrentTime.setText(formatTime(current));
                    tvTotalTime.setText(formatTime(duration));
                }
                seekHandler.postDelayed(this, 500);
            }
        };
        seekHandler.postDelayed(seekRunnable, 1000);
    }

    private String formatTime(long ms) {
        // Minutes are not wrapped into hours, so 3,725,000 ms becomes 3725 s and prints 62:05.
        long sec = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", sec / 60, sec % 60);
    }

    // OnPageStateListener
    @Override
    public void onPageReady(ExoPlayer player, int position) {}
    /**
     * Both listener callbacks are no-ops; starting playback is left to onPageSelected and the
     * delayed tasks.
     */
    @Override
    public void onPageStateChanged(boolean ready, int position) {}

    @Override
    protected void onPause() {
        super.onPause();
        // History is saved here so that leaving the screen records the episode being watched.
        if (videoAdapter != null) videoAdapter.pauseAll();
        saveHistory(currentPosition);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoAdapter != null) videoAdapter.pauseAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending retries and the refresh loop are removed before the players are released, so
        // none of them runs against a released player.
        seekHandler.removeCallbacksAndMessages(null);
        if (videoAdapter != null) videoAdapter.releaseAll();
    }
}
