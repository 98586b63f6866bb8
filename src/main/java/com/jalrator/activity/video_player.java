/*
 * Plays a video in a forced-landscape, fullscreen screen. The page URL from the "video_url" extra
 * is appended to main.JXAPI and fetched with an OkHttp GET, and a JSON reply with code 200
 * supplies the stream URL that is handed to the VideoView. Once the stream is prepared, the
 * controls appear and playback starts. A self-rescheduling runnable on the main-thread handler
 * then moves the seek bar and time label once a second, until completion, error, onPause or
 * onDestroy removes it. Each failure path hides the loading view and shows the error layout, whose
 * retry button repeats the whole parse.
 */
package com.jalrator.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class video_player extends AppCompatActivity {
    
    private VideoView videoView;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout controllerLayout;
    private TextView tvErrorMsg;
    private TextView tvCurrentTime;
    private TextView tvDuration;
    private ImageButton btnPlayPause;
    private ImageButton btnFullscreen;
    private MaterialButton btnRetry;
    private ImageView btnBack;
    private SeekBar seekBar;
    
    private String videoUrl;
    private String jxApi = "https://your-jx-api.com/"; // 您的解析接口地址
    /**
     * Records whether playback should be running: the prepared listener and the play button set
     * it, and the pause button and completion clear it. onPause leaves it untouched so onResume
     * knows to restart playback.
     */
    private boolean isPlaying = false;
    /**
     * Created when the activity is constructed on the main thread, so the runnables posted here
     * run on that thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Built once by startUpdateProgress and reused, so removeCallbacks with this same instance
     * cancels every pending tick.
     */
    private Runnable updateRunnable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player);
        
        // 获取传递的视频地址
        videoUrl = getIntent().getStringExtra("video_url");
        // Without a URL there is nothing to parse; the return keeps initViews and the request from
        // running on a finishing activity.
        if (videoUrl == null || videoUrl.isEmpty()) {
            finish();
            return;
        }
        
        // Views must be found before listeners are attached, and the listeners must exist before
        // the parse can lead to the prepare or error callbacks.
        initViews();
        setListeners();
        parseVideoUrl(videoUrl);
    }
    
    private void initViews() {
        videoView = findViewById(R.id.video_view);
        loadingLayout = findViewById(R.id.loading_layout);
        errorLayout = findViewById(R.id.error_layout);
        controllerLayout = findViewById(R.id.controller_layout);
        tvErrorMsg = findViewById(R.id.tv_error_msg);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvDuration = findViewById(R.id.tv_duration);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        btnFullscreen = findViewById(R.id.btn_fullscreen);
        btnRetry = findViewById(R.id.btn_retry);
        btnBack = findViewById(R.id.btn_back);
        seekBar = findViewById(R.id.seek_bar);
        
        // 初始隐藏错误布局和控制器
        errorLayout.setVisibility(View.GONE);
        // Only the loading layout starts visible; the controller appears once the video is
        // prepared.
        controllerLayout.setVisibility(View.GONE);
    }
    
    private void setListeners() {
        // 返回按钮
        btnBack.setOnClickListener(v -> finish());
        // Retry reuses the original page URL and goes back to the loading state, so a second
        // failure shows the error layout again.
        btnRetry.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            parseVideoUrl(videoUrl);
        });
        // 播放/暂停
        btnPlayPause.setOnClickListener(v -> {
            // Decides from the VideoView's actual state, not isPlaying. Only resuming restarts the
            // ticker; pausing leaves it scheduled, but each tick skips its updates while the video
            // is paused.
            if (videoView.isPlaying()) {
                videoView.pause();
                btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
                isPlaying = false;
            } else {
                videoView.start();
                btnPlayPause.setImageResource(R.drawable.ic_pause);
                isPlaying = true;
                startUpdateProgress();
            }
        });
        
        // 全屏按钮（切换横竖屏）
        btnFullscreen.setOnClickListener(v -> {
            // Toggles between landscape fullscreen and portrait with the status bar shown,
            // swapping the button icon to match.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                btnFullscreen.setImageResource(R.drawable.ic_fullscreen_exit);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                btnFullscreen.setImageResource(R.drawable.ic_fullscreen);
            }
        });
        
        // 进度条拖动
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because the ticker's own setProgress calls also fire this
                // listener with fromUser false. Progress is in milliseconds, because the max is
                // set to the duration.
                if (fromUser) {
                    videoView.seekTo(progress);
                    updateCurrentTime();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // 视频准备完成
        videoView.setOnPreparedListener(mp -> {
            loadingLayout.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.VISIBLE);
            // 自动开始播放
            btnPlayPause.setImageResource(R.drawable.ic_pause);
            isPlaying = true;
            // The max is the duration in milliseconds, so getCurrentPosition values map straight
            // onto the bar; it is set before the ticker starts.
            seekBar.setMax(videoView.getDuration());
            updateDuration();
            startUpdateProgress();
            videoView.start();
        });
        
        // 视频播放完成
        videoView.setOnCompletionListener(mp -> {
            // Completion resets the icon and stops the ticker; clearing isPlaying keeps onResume
            // from restarting the finished video.
            btnPlayPause.setImageResource(R.drawable.ic_play_arrow);
            isPlaying = false;
            stopUpdateProgress();
        });
        
        // 视频播放出错
        videoView.setOnErrorListener((mp, what, extra) -> {
            loadingLayout.setVisibility(View.GONE);
            controllerLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            tvErrorMsg.setText("视频播放出错");
            stopUpdateProgress();
            // Returning true marks the error as handled, so VideoView does not go on to call the
            // completion listener.
            return true;
        });
    }
    
    /**
     * 解析视频地址
     */
    private void parseVideoUrl(String url) {
		// The page URL is appended as-is after main.JXAPI.
		String parseUrl=main.JXAPI+url;
		main.log(parseUrl);
		OkHttpClient client = new OkHttpClient();
		// 创建 Request 对象
		Request request = new Request.Builder()
			.get() // 默认就是 GET 请求，可以不写
			.url(parseUrl)
			.build();

		// 异步请求
		client.newCall(request).enqueue(new Callback() {
				// OkHttp runs both callbacks off the main thread, so every view change is wrapped
				// in runOnUiThread.
				@Override
				public void onFailure(Call call, IOException e) {
					runOnUiThread(() -> {
							loadingLayout.setVisibility(View.GONE);
							errorLayout.setVisibility(View.VISIBLE);
							tvErrorMsg.setText("解析失败: " + e.getMessage());
						});
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						// A null body, invalid JSON or a missing code or url field throws here and
						// ends in the catch below with its message shown.
						JSONObject json = new JSONObject(response.body().string());
						int code = json.getInt("code");
						// Only code 200 plays: for example, {"code":200,"url":"…"} passes the url
						// to playVideo, while {"code":404} shows msg, or "解析失败" if msg is absent.
						if (code == 200) {
							String playUrl = json.getString("url");
							runOnUiThread(() -> playVideo(playUrl));
						} else {
							String msg = json.optString("msg", "解析失败");
							runOnUiThread(() -> {
									loadingLayout.setVisibility(View.GONE);
									errorLayout.setVisibility(View.VISIBLE);
									tvErrorMsg.setText(msg);
								});
						}
					} catch (Exception e) {
						runOnUiThread(() -> {
								loadingLayout.setVisibility(View.GONE);
								errorLayout.setVisibility(View.VISIBLE);
								tvErrorMsg.setText("解析响应出错: " + e.getMessage());
							});
					}
				}
			});
	}

    /**
     * 播放视频
     */
    private void playVideo(String url) {
        try {
            // Setting the URI begins asynchronous preparation; the loading layout stays up until
            // the prepared or error listener runs.
            videoView.setVideoURI(Uri.parse(url));
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            tvErrorMsg.setText("视频地址无效: " + e.getMessage());
        }
    }
    
    /**
     * 更新当前播放时间
     */
    private void updateCurrentTime() {
        int currentPosition = videoView.getCurrentPosition();
        tvCurrentTime.setText(formatTime(currentPosition));
    }
    
    /**
     * 更新总时长
     */
    private void updateDuration() {
        int duration = videoView.getDuration();
        tvDuration.setText(formatTime(duration));
    }
    
    /**
     * 格式化时间（毫秒转 00:00 格式）
     */
    private String formatTime(int millis) {
        // Integer division truncates: 125999 ms gives 125 s, then 2 min and 5 s, shown as "02:05".
        // Minutes are not wrapped into hours, so 3725000 ms shows "62:05".
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * 开始更新播放进度
     */
    private void startUpdateProgress() {
        // The Runnable is built once, but each call posts it again. Every run reschedules itself
        // one second later, even when nothing is playing, until stopUpdateProgress removes it.
        if (updateRunnable == null) {
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (videoView != null && videoView.isPlaying()) {
                        updateCurrentTime();
                        seekBar.setProgress(videoView.getCurrentPosition());
                    }
                    handler.postDelayed(this, 1000);
                }
            };
        }
        handler.post(updateRunnable);
    }
    
    /**
     * 停止更新播放进度
     */
    private void stopUpdateProgress() {
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // isPlaying survives onPause, so a video that was running when the screen left the
        // foreground starts again here.
        if (isPlaying) {
            videoView.start();
            startUpdateProgress();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video is paused and its ticker stopped, while the isPlaying flag is kept
        // for onResume.
        if (videoView.isPlaying()) {
            videoView.pause();
            stopUpdateProgress();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The ticker is removed before stopPlayback, so no tick reads the VideoView after playback
        // is stopped.
        stopUpdateProgress();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // 返回时切换到竖屏并退出全屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onBackPressed();
    }
}
