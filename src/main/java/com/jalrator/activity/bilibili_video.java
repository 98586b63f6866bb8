/*
 * Looks up a video by its BV or AV id over HTTP and shows its cover, uploader, counts, description
 * and list of parts. onCreate first binds every view, then wires the query button. A click
 * validates the input and calls queryVideoInfo, which builds the request URL and enqueues the call
 * on OkHttp's worker thread. The callback switches back to the UI thread, re-enables the button
 * and parses the JSON. On success it hands the object to showVideoInfo, which fills the views,
 * using formatNumber for the counts, and then reveals the result container.
 */
package com.jalrator.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class bilibili_video extends BaseActivity {

    private TextInputEditText editVideoId;
    private MaterialButton btnQuery;
    private LinearLayout resultContainer;
    private ImageView ivCover;
    private ImageView ivUpAvatar;
    private TextView tvTitle;
    private TextView tvAid;
    private TextView tvBvid;
    private TextView tvDuration;
    private TextView tvUpName;
    private TextView tvUpId;
    private TextView tvViewCount;
    private TextView tvDanmakuCount;
    private TextView tvLikeCount;
    private TextView tvCoinCount;
    private TextView tvFavoriteCount;
    private TextView tvShareCount;
    private TextView tvCommentCount;
    private TextView tvDescription;
    private LinearLayout pagesContainer;
    private MaterialCardView cardPages;

    /**
     * One client serves every query this screen makes, so repeated lookups share its connection
     * pool and threads.
     */
    private final OkHttpClient client = new OkHttpClient();

    private static final String API_KEY = "YOUR_API_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bilibili_video);

        // initViews must run before setListeners, because the click listener uses btnQuery and
        // editVideoId, which stay null until they are found here.
        initViews();
        setListeners();
    }

    private void initViews() {
        // The view with id end closes the activity.
        findViewById(R.id.end).setOnClickListener(v -> finish());

        editVideoId = findViewById(R.id.edit_video_id);
        btnQuery = findViewById(R.id.btn_query);
        resultContainer = findViewById(R.id.result_container);

        ivCover = findViewById(R.id.iv_cover);
        ivUpAvatar = findViewById(R.id.iv_up_avatar);
        tvTitle = findViewById(R.id.tv_title);
        tvAid = findViewById(R.id.tv_aid);
        tvBvid = findViewById(R.id.tv_bvid);
        tvDuration = findViewById(R.id.tv_duration);
        tvUpName = findViewById(R.id.tv_up_name);
        tvUpId = findViewById(R.id.tv_up_id);
        tvViewCount = findViewById(R.id.tv_view_count);
        tvDanmakuCount = findViewById(R.id.tv_danmaku_count);
        tvLikeCount = findViewById(R.id.tv_like_count);
        tvCoinCount = findViewById(R.id.tv_coin_count);
        tvFavoriteCount = findViewById(R.id.tv_favorite_count);
        tvShareCount = findViewById(R.id.tv_share_count);
        tvCommentCount = findViewById(R.id.tv_comment_count);
        tvDescription = findViewById(R.id.tv_description);
        pagesContainer = findViewById(R.id.pages_container);
        cardPages = findViewById(R.id.card_pages);
    }

    private void setListeners() {
        btnQuery.setOnClickListener(v -> {
            // The input is trimmed first, so input that is only spaces counts as empty and gets
            // the warning without any request.
            String videoId = editVideoId.getText().toString().trim();
            if (TextUtils.isEmpty(videoId)) {
                Toasty.warning(this, "请输入视频ID", Toasty.LENGTH_SHORT, true).show();
                return;
            }
            queryVideoInfo(videoId);
        });
    }

    private void queryVideoInfo(String videoId) {
        // The results are hidden before the id is checked, so a rejected id or a failed query
        // never leaves the previous video's details on screen next to the new error.
        resultContainer.setVisibility(View.GONE);

        String url;
        // 判断是BV号还是AV号
        if (videoId.toLowerCase().startsWith("bv")) {
            // Any input starting with bv, in either case, is sent unchanged as the bvid parameter
            // and keeps its original letter case.
            url = "https://uapis.cn/api/v1/social/bilibili/videoinfo?bvid=" + videoId;
        } else if (videoId.toLowerCase().startsWith("av") || videoId.matches("\\d+")) {
            // An av prefix or bare digits selects the aid parameter; lowercasing and then
            // stripping av turns AV170001 or 170001 into 170001.
            url = "https://uapis.cn/api/v1/social/bilibili/videoinfo?aid=" + videoId.toLowerCase().replace("av", "");
        } else {
            // Anything else, such as x123, is rejected here without a network call.
            Toasty.error(this, "请输入正确的视频ID", Toasty.LENGTH_SHORT, true).show();
            return;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .header("Authorization", API_KEY)
                .build();

        // The button stays disabled until a callback re-enables it, so repeat taps cannot start
        // overlapping requests while one is in flight.
        btnQuery.setEnabled(false);
        btnQuery.setText("查询中...");

        // enqueue runs the call on OkHttp's worker thread, and both callbacks run off the main
        // thread; that is why each one uses runOnUiThread before touching any view.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询视频信息");
                    Toasty.error(bilibili_video.this, "查询失败: " + e.getMessage(), Toasty.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseBody;
                try {
                    // The body is read here on the worker thread, because string() does blocking
                    // I/O and the body can be read only once; the lambda below receives only the
                    // resulting text.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // A failed body read goes through the same failure path, so the button is
                    // restored and an error toast appears, just as for a connection error.
                    onFailure(call, e);
                    return;
                }

                runOnUiThread(() -> {
                    // The activity may have been closed while the request ran; returning here
                    // skips updates to a destroyed screen.
                    if (isDestroyed()) return;
                    btnQuery.setEnabled(true);
                    btnQuery.setText("查询视频信息");

                    // isSuccessful covers HTTP 2xx statuses; the whole body is then treated as the
                    // video object itself and passed to showVideoInfo.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            showVideoInfo(jsonObject);
                        } catch (JSONException e) {
                            Toasty.error(bilibili_video.this, "解析响应失败: " + e.getMessage(), Toasty.LENGTH_LONG, true).show();
                        }
                    } else {
                        try {
                            // For error statuses the body's message field is preferred; if the
                            // body is not JSON, the reason phrase from the HTTP status line is
                            // shown instead.
                            JSONObject errorJson = new JSONObject(responseBody);
                            String message = errorJson.optString("message", "未知错误");
                            Toasty.error(bilibili_video.this, "查询失败: " + message, Toasty.LENGTH_LONG, true).show();
                        } catch (JSONException e) {
                            Toasty.error(bilibili_video.this, "查询失败: " + response.message(), Toasty.LENGTH_LONG, true).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads fields straight from the top-level object; each scalar uses an opt getter with a
     * default, so a missing key shows as empty text or 0 instead of failing, and only
     * getJSONObject on a parts entry can throw.
     */
    private void showVideoInfo(JSONObject data) {
        try {
            // 视频基本信息
            String pic = data.optString("pic", "");
            String title = data.optString("title", "");
            long aid = data.optLong("aid", 0);
            String bvid = data.optString("bvid", "");
            int duration = data.optInt("duration", 0);
            String description = data.optString("desc", "");

            // UP主信息
            JSONObject owner = data.optJSONObject("owner");
            String upName = owner != null ? owner.optString("name", "") : "";
            String upFace = owner != null ? owner.optString("face", "") : "";
            // Without an owner object the name and avatar stay empty and the UID shows as 0.
            long upMid = owner != null ? owner.optLong("mid", 0) : 0;

            // 统计信息
            JSONObject stat = data.optJSONObject("stat");
            int view = stat != null ? stat.optInt("view", 0) : 0;
            int danmaku = stat != null ? stat.optInt("danmaku", 0) : 0;
            int like = stat != null ? stat.optInt("like", 0) : 0;
            int coin = stat != null ? stat.optInt("coin", 0) : 0;
            int favorite = stat != null ? stat.optInt("favorite", 0) : 0;
            int share = stat != null ? stat.optInt("share", 0) : 0;
            int reply = stat != null ? stat.optInt("reply", 0) : 0;

            // 分P信息
            JSONArray pages = data.optJSONArray("pages");

            // 加载封面
            if (!pic.isEmpty()) {
                // Glide loads the image asynchronously; an empty URL skips the load, so the
                // ImageView keeps whatever it showed before.
                Glide.with(this)
                        .load(pic)
                        .into(ivCover);
            }

            // 显示视频信息
            tvTitle.setText(title);
            tvAid.setText("AV号：" + aid);
            tvBvid.setText("BV号：" + bvid);
            // Duration is in seconds and is shown as minutes and seconds with no hours field: 3725
            // gives 62:05 and 65 gives 01:05.
            tvDuration.setText("时长：" + String.format("%02d:%02d", duration / 60, duration % 60));

            // 显示UP主信息
            tvUpName.setText(upName);
            tvUpId.setText("UID：" + upMid);
            if (!upFace.isEmpty()) {
                Glide.with(this)
                        .load(upFace)
                        .into(ivUpAvatar);
            }

            // 显示统计信息
            tvViewCount.setText(formatNumber(view));
            tvDanmakuCount.setText(formatNumber(danmaku));
            tvLikeCount.setText(formatNumber(like));
            tvCoinCount.setText(formatNumber(coin));
            tvFavoriteCount.setText(formatNumber(favorite));
            tvShareCount.setText(formatNumber(share));
            tvCommentCount.setText(formatNumber(reply));

            // 显示简介
            tvDescription.setText(description);

            // 显示分P信息
            pagesContainer.removeAllViews();
            if (pages != null && pages.length() > 0) {
                cardPages.setVisibility(View.VISIBLE);
                for (int i = 0; i < pages.length(); i++) {
                    // getJSONObject throws if an entry is not an object, which jumps to the catch;
                    // the result container then stays hidden, while the parts added so far remain
                    // in pagesContainer.
                    JSONObject page = pages.getJSONObject(i);
                    int pageNum = page.optInt("page", 0);
                    String partName = page.optString("part", "");
                    int partDuration = page.optInt("duration", 0);

                    // 创建分P视图
                    View pageView = getLayoutInflater().inflate(R.layout.item_bilibili_page, pagesContainer, false);
                    TextView tvPageNum = pageView.findViewById(R.id.tv_page_num);
                    TextView tvPageName = pageView.findViewById(R.id.tv_page_part);
                    TextView tvPageDuration = pageView.findViewById(R.id.tv_page_duration);

                    tvPageNum.setText("P" + pageNum);
                    tvPageName.setText(partName);
                    tvPageDuration.setText(String.format("%02d:%02d", partDuration / 60, partDuration % 60));

                    pagesContainer.addView(pageView);
                }
            } else {
                cardPages.setVisibility(View.GONE);
            }

            // The container is shown only after every field is filled, so a successful query never
            // displays it half populated.
            resultContainer.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            Toasty.error(this, "解析视频信息失败: " + e.getMessage(), Toasty.LENGTH_LONG, true).show();
        }
    }

    /**
     * Counts of 10000 or more become tenths of 万 (ten thousand): 12345 gives 1.2345 and prints as
     * 1.2万, while 9999 stays 9999; %.1f rounds, so 99999 prints as 10.0万.
     */
    private String formatNumber(int number) {
        if (number >= 10000) {
            return String.format("%.1f万", number / 10000.0f);
        }
        return String.valueOf(number);
    }
}
