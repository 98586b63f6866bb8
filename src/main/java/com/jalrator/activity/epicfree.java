/*
 * Fetches a list of free-game entries from a remote JSON endpoint and renders each entry as a card
 * built in code inside a vertical list. onCreate builds an OkHttp client and a main-looper
 * Handler, wires the close and refresh buttons, then calls loadGames. The network callback runs
 * off the main thread and hands every UI change back through the Handler. showResult builds one
 * card per array element via createGameCard and fills the header with the count of entries flagged
 * free now. The isLoading flag and the looping progress animation bracket each request, so the
 * refresh button cannot start overlapping loads.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class epicfree extends BaseActivity {
    
    /**
     * Endpoint queried on every load; API_KEY below is sent as the Authorization header value.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/game/epic-free";
    private static final String API_KEY = "YOUR_API_KEY";
    
    /**
     * Built once in onCreate with 15-second connect and read timeouts, then reused for every
     * refresh.
     */
    private OkHttpClient client;
    /**
     * Bound to the main looper so callbacks arriving on OkHttp's worker thread can safely touch
     * views by posting here.
     */
    private Handler handler;
    
    private LinearLayout gameListLayout;
    private MaterialCardView headerCard;
    private TextView tvGameCount;
    private ProgressBar progressBar;
    
    /**
     * Reset to 0 by showProgress, while the animation writes straight to the bar rather than to
     * this field.
     */
    private int currentProgress = 0;
    /**
     * Kept so showProgress, animateIndeterminate and onDestroy can cancel the running infinite
     * animation.
     */
    private ValueAnimator progressAnimator;
    /**
     * Set when a request starts and cleared by a main-thread post once it ends; the refresh button
     * ignores taps while it is true.
     */
    private boolean isLoading = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.epicfree);
        
        // Must exist before loadGames runs, since every network callback posts to it.
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        
        // initViews must run before loadGames, which uses headerCard and gameListLayout and would
        // hit null fields otherwise.
        initViews();
        setListeners();
        loadGames();
    }
    
    private void initViews() {
        gameListLayout = findViewById(R.id.game_list_layout);
        headerCard = findViewById(R.id.header_card);
        tvGameCount = findViewById(R.id.tv_game_count);
        progressBar = findViewById(R.id.progress_bar);
        
        View endButton = findViewById(R.id.end);
        endButton.setOnClickListener(v -> finish());
    }
    
    private void setListeners() {
        View btnRefresh = findViewById(R.id.btn_refresh);
        // Without this guard two responses could both arrive and each append a full set of cards.
        btnRefresh.setOnClickListener(v -> {
            if (isLoading) return;
            loadGames();
        });
    }
    
    /**
     * Clears the old list and hides the header before the request, so stale entries are not shown
     * while loading. Every exit path (network failure, empty body, JSON error, success) ends by
     * clearing isLoading and hiding the progress bar on the main thread.
     */
    private void loadGames() {
        isLoading = true;
        showProgress(true);
        headerCard.setVisibility(View.GONE);
        gameListLayout.removeAllViews();
        
        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .header("Authorization", API_KEY)
                .url(API_URL)
                .build();
        
        // enqueue returns at once; the callbacks below run on a background thread, so each view
        // change is wrapped in handler.post.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    Toasty.error(epicfree.this, "加载失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The early return skips the finally block below, so this branch resets isLoading
                // and the progress bar itself.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        Toasty.error(epicfree.this, "服务器返回为空", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }
                
                try {
                    // string() reads the whole body into memory; trim drops surrounding whitespace
                    // before parsing.
                    String result = response.body().string().trim();
                    JSONObject json = new JSONObject(result);
                    
                    String message = json.optString("message", "");
                    JSONArray dataArray = json.optJSONArray("data");
                    
                    // 唯一判断条件：是否有 data 数据
                    if (dataArray != null && dataArray.length() > 0) {
                        // A missing key, a non-array value or an empty array all fall to the
                        // warning branch, leaving the header hidden as loadGames set it.
                        handler.post(() -> {
                            showResult(dataArray);
                        });
                    } else {
                        handler.post(() -> {
                            Toasty.warning(epicfree.this, "暂无免费游戏数据", Toast.LENGTH_SHORT, true).show();
                        });
                    }
                    
                } catch (JSONException e) {
                    // Reached when the body is not a valid JSON object; the list stays empty and
                    // the header hidden.
                    handler.post(() -> {
                        Toasty.error(epicfree.this, "数据解析异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                    });
                } finally {
                    // Posted after the success or warning post, and the Handler runs posts in
                    // order, so the bar hides only after the cards are added.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                    });
                }
            }
        });
    }
    
    /**
     * Returns early if the activity was destroyed while the request was in flight, so no views are
     * added to a finished screen.
     */
    private void showResult(JSONArray gamesArray) {
        if (isDestroyed()) return;
        gameListLayout.removeAllViews();
        
        // Counts only entries with is_free_now true; upcoming entries still get a card. Example:
        // flags true, false, true give three cards and the header text "2 款正在免费".
        int freeCount = 0;
        
        for (int i = 0; i < gamesArray.length(); i++) {
            // A bad element is skipped without stopping the loop, so later entries still render
            // and are counted.
            try {
                JSONObject game = gamesArray.getJSONObject(i);
                
                if (game.optBoolean("is_free_now", false)) {
                    freeCount++;
                }
                
                View gameCard = createGameCard(game);
                gameListLayout.addView(gameCard);
                
            } catch (JSONException e) {
                // 忽略单条解析错误
            }
        }
        
        // 更新头部信息
        tvGameCount.setText(freeCount + " 款正在免费");
        headerCard.setVisibility(View.VISIBLE);
        
        Toasty.success(this, "加载成功", Toast.LENGTH_SHORT, true).show();
    }
    
    /**
     * Missing fields default to empty strings, false or 0, and each optional block (cover, price,
     * countdown, seller, description, link) is skipped when its value is empty. The result is a
     * card with a green free-now or orange upcoming badge that opens the web activity when a link
     * exists.
     */
    private View createGameCard(JSONObject game) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts through dpToPx so spacing scales with density, e.g. 12dp becomes 36px at 3x.
        cardParams.bottomMargin = dpToPx(12);
        card.setLayoutParams(cardParams);
        card.setRadius(dpToPx(12));
        card.setCardElevation(dpToPx(2));
        card.setStrokeColor(0xFFE0E0E0);
        // Uses the float overload; after the int cast 0.5dp gives 1px at 2x density but 0px at 1x.
        card.setStrokeWidth(dpToPx(0.5f));
        
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        
        String cover = game.optString("cover", "");
        String title = game.optString("title", "");
        String originalPriceDesc = game.optString("original_price_desc", "");
        String description = game.optString("description", "");
        String seller = game.optString("seller", "");
        boolean isFreeNow = game.optBoolean("is_free_now", false);
        String freeStart = game.optString("free_start", "");
        String freeEnd = game.optString("free_end", "");
        String link = game.optString("link", "");
        // Compared with System.currentTimeMillis below, so it is read as epoch milliseconds; 0
        // when absent disables the countdown.
        long freeEndAt = game.optLong("free_end_at", 0);
        
        // 游戏封面
        if (!cover.isEmpty()) {
            ImageView ivCover = new ImageView(this);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(180)
            );
            ivCover.setLayoutParams(imgParams);
            ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide loads asynchronously and ties the request to this activity's lifecycle; the
            // fixed 180dp height keeps the card size stable before the image arrives.
            Glide.with(this).load(cover).into(ivCover);
            content.addView(ivCover);
        }
        
        LinearLayout contentArea = new LinearLayout(this);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(12));
        
        // 标题 + 状态角标
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        
        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 gives the title all space left after the badge, so long titles
        // wrap instead of pushing the badge off the card.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1
        );
        tvTitle.setLayoutParams(titleParams);
        titleLayout.addView(tvTitle);
        
        TextView tvStatus = new TextView(this);
        // Any entry not flagged free now, including one missing the flag, gets the orange upcoming
        // badge.
        if (isFreeNow) {
            tvStatus.setText("免费领取");
            tvStatus.setTextColor(0xFFFFFFFF);
            GradientDrawable statusBg = new GradientDrawable();
            statusBg.setCornerRadius(dpToPx(4));
            statusBg.setColor(0xFF4CAF50);
            tvStatus.setBackground(statusBg);
        } else {
            tvStatus.setText("即将免费");
            tvStatus.setTextColor(0xFFFFFFFF);
            GradientDrawable statusBg = new GradientDrawable();
            statusBg.setCornerRadius(dpToPx(4));
            statusBg.setColor(0xFFFF9800);
            tvStatus.setBackground(statusBg);
        }
        tvStatus.setTextSize(11);
        tvStatus.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
        titleLayout.addView(tvStatus);
        
        contentArea.addView(titleLayout);
        
        // 原价信息
        if (!originalPriceDesc.isEmpty()) {
            LinearLayout priceLayout = new LinearLayout(this);
            priceLayout.setOrientation(LinearLayout.HORIZONTAL);
            priceLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            priceLayout.setPadding(0, dpToPx(6), 0, 0);
            
            TextView tvPriceLabel = new TextView(this);
            tvPriceLabel.setText("原价：");
            tvPriceLabel.setTextSize(12);
            tvPriceLabel.setTextColor(0xFF9E9E9E);
            priceLayout.addView(tvPriceLabel);
            
            TextView tvOriginalPrice = new TextView(this);
            tvOriginalPrice.setText(originalPriceDesc);
            tvOriginalPrice.setTextSize(12);
            tvOriginalPrice.setTextColor(0xFF9E9E9E);
            // OR-ing keeps the existing paint flags while adding strikethrough.
            tvOriginalPrice.setPaintFlags(tvOriginalPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            priceLayout.addView(tvOriginalPrice);
            
            contentArea.addView(priceLayout);
        }
        
        // 免费时间
        LinearLayout freeTimeLayout = new LinearLayout(this);
        freeTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
        freeTimeLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        freeTimeLayout.setPadding(0, dpToPx(6), 0, 0);
        
        TextView tvFreeTimeLabel = new TextView(this);
        if (isFreeNow) {
            tvFreeTimeLabel.setText("免费截止：");
        } else {
            tvFreeTimeLabel.setText("免费时间：");
        }
        tvFreeTimeLabel.setTextSize(12);
        tvFreeTimeLabel.setTextColor(0xFF9E9E9E);
        freeTimeLayout.addView(tvFreeTimeLabel);
        
        TextView tvFreeTime = new TextView(this);
        // Free-now entries show only the end time; upcoming ones show "start ~ end", which is just
        // " ~ " when both are empty.
        if (isFreeNow) {
            tvFreeTime.setText(freeEnd);
        } else {
            tvFreeTime.setText(freeStart + " ~ " + freeEnd);
        }
        tvFreeTime.setTextSize(12);
        tvFreeTime.setTextColor(0xFF9E9E9E);
        freeTimeLayout.addView(tvFreeTime);
        
        contentArea.addView(freeTimeLayout);

        // 倒计时
        if (isFreeNow && freeEndAt > 0) {
            // Computed once when the card is built, so the text does not count down until the list
            // is reloaded; expired entries (remainMillis <= 0) get no countdown row.
            long remainMillis = freeEndAt - System.currentTimeMillis();
            if (remainMillis > 0) {
                TextView tvCountdown = new TextView(this);
                tvCountdown.setText("⏳ 剩余 " + formatCountdown(remainMillis));
                tvCountdown.setTextSize(12);
                tvCountdown.setTextColor(0xFFF44336);
                LinearLayout.LayoutParams countdownParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                countdownParams.topMargin = dpToPx(4);
                tvCountdown.setLayoutParams(countdownParams);
                contentArea.addView(tvCountdown);
            }
        }

        // 发行商
        if (!seller.isEmpty()) {
            TextView tvSeller = new TextView(this);
            tvSeller.setText("发行商：" + seller);
            tvSeller.setTextSize(11);
            tvSeller.setTextColor(0xFFBDBDBD);
            LinearLayout.LayoutParams sellerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            sellerParams.topMargin = dpToPx(4);
            tvSeller.setLayoutParams(sellerParams);
            contentArea.addView(tvSeller);
        }
        
        // 游戏介绍
        if (!description.isEmpty()) {
            // Trims, then keeps the first 100 chars plus "..."; a 150-char description shows 100
            // chars and the ellipsis.
            String cleanDesc = description.trim();
            // 限制显示长度，避免文本过长
            if (cleanDesc.length() > 100) {
                cleanDesc = cleanDesc.substring(0, 100) + "...";
            }
            
            TextView tvDesc = new TextView(this);
            tvDesc.setText(cleanDesc);
            tvDesc.setTextSize(12);
            tvDesc.setTextColor(0xFF757575);
            tvDesc.setLineSpacing(dpToPx(3), 1.0f);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            descParams.topMargin = dpToPx(8);
            tvDesc.setLayoutParams(descParams);
            contentArea.addView(tvDesc);
        }
        
        // 免费链接
        if (!link.isEmpty()) {
            TextView tvLink = new TextView(this);
            tvLink.setText("前往 Epic 商店领取 →");
            tvLink.setTextSize(13);
            tvLink.setTextColor(0xFF6750A4);
            tvLink.setPadding(0, dpToPx(8), 0, 0);
            contentArea.addView(tvLink);
            
            // Only cards with a link become clickable; the lambda captures this entry's link and
            // title.
            card.setOnClickListener(v -> {
                Intent intent = new Intent(epicfree.this, web.class);
                intent.putExtra("weburl", link);
                intent.putExtra("title", title);
                startActivity(intent);
            });
        }
        
        content.addView(contentArea);
        card.addView(content);
        return card;
    }
    
    /**
     * Truncates at each step and shows the two largest units. Example: 90,061,000 ms is 90061 s,
     * giving 1 day and 1 hour, "1天1小时"; 3,540,000 ms gives "59分钟"; under a minute gives "0分钟".
     */
    private String formatCountdown(long millis) {
        long totalSeconds = millis / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        
        if (days > 0) {
            return days + "天" + hours + "小时";
        } else if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        } else {
            return minutes + "分钟";
        }
    }
    
    // ==================== 进度条 ====================
    
    private void showProgress(boolean show) {
        // Showing restarts from 0 and replaces any running animation; hiding cancels the animation
        // before hiding the bar.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            animateIndeterminate();
        } else {
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }
    
    /**
     * Sweeps 0 to 90 over 3 seconds and restarts from 0 forever, never reaching 100, until
     * showProgress(false) or onDestroy cancels it.
     */
    private void animateIndeterminate() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
        });
        progressAnimator.start();
    }
    
    // ==================== 工具方法 ====================
    
    private int dpToPx(int dp) {
        // Scales dp by screen density and drops the fraction through the int cast, e.g. 180dp at
        // 2.75x density gives 495px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }
    
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the infinite repeat, which would otherwise keep updating the progress bar after
        // the activity is gone.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
