/*
 * Plays one media address from the player_url extra with a Media3 ExoPlayer. The screen is titled
 * with player_title, or with the address itself when that extra is missing or empty. onCreate
 * checks the extra, builds the player, attaches it to the PlayerView and starts preparing it.
 * onPause pauses playback, and onDestroy detaches and releases the player. The exoPlayer field
 * tells each lifecycle method whether a player exists.
 */
package com.jalrator.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.jalrator.R;

import es.dmoral.toasty.Toasty;

/**
 * 嗅探视频播放页：播放 extra player_url（标题 player_title）
 */
public class player extends BaseActivity {

    private PlayerView playerView;
    /**
     * Null until onCreate gets a usable address, and null again after onDestroy releases the
     * player, which is why onPause and onDestroy check it first.
     */
    private ExoPlayer exoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.player);

        playerView = findViewById(R.id.player_view);
        TextView tvTitle = findViewById(R.id.tv_title);
        ImageView btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        String url = getIntent().getStringExtra("player_url");
        String title = getIntent().getStringExtra("player_title");
        // Finishing here returns before the player is built, so exoPlayer stays null and the later
        // lifecycle callbacks skip it.
        if (url == null || url.isEmpty()) {
            Toasty.error(this, "无效的播放地址", Toast.LENGTH_SHORT, true).show();
            finish();
            return;
        }
        tvTitle.setText(title != null && !title.isEmpty() ? title : url);

        exoPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);
        // Errors are only shown by their code name; nothing here retries playback.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Toasty.error(player.this, "播放出错: " + error.getErrorCodeName(), Toast.LENGTH_LONG, true).show();
            }
        });
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        exoPlayer.setPlayWhenReady(true);
        // Because playWhenReady is set before prepare, playback starts by itself once enough media
        // is buffered.
        exoPlayer.prepare();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null) exoPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            // The view is detached before release so it never holds a released player; nulling the
            // field turns later pause or destroy calls into no-ops.
            playerView.setPlayer(null);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
