/*
 * Fetches a daily news digest as JSON from a fixed endpoint and shows it in three cards: a header
 * with image, date and item count, a numbered list of news lines, and the weiyu text. onCreate
 * creates the main-thread Handler and the HTTP client before loadNews runs. The OkHttp callbacks
 * run off the main thread and post every view change back through that Handler. Parsed items and
 * the weiyu text are kept in fields so the copy buttons and long-presses can rebuild clipboard
 * text later. The isLoading flag and the progress animator are state that loadNews sets and the
 * posted callbacks reset.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dailynews extends BaseActivity {

    /**
     * Queried with a plain GET; the response is expected to carry code, msg and a data object.
     */
    private static final String API_URL = "https://api.zxki.cn/api/mrzb";

    // ==================== UI ====================
    private ImageView      ivHead;
    private TextView       tvDate;
    private TextView       tvNewsCount;
    private LinearLayout   newsListLayout;
    private TextView       tvWeiyu;
    private MaterialCardView headerCard;
    private MaterialCardView newsCard;
    private MaterialCardView weiyuCard;
    private ProgressBar    progressBar;

    private int currentProgress = 0;
    /**
     * Kept in a field so a running cycle can be cancelled before a new one starts, when loading
     * ends, or when the screen closes.
     */
    private ValueAnimator progressAnimator;

    // ==================== 状态 ====================
    private boolean        isLoading   = false;
    private Handler        handler;
    private OkHttpClient   client;
    /**
     * Non-empty news lines from the latest successful response, in server order; showResult clears
     * it in place, and createNewsItemView reads its size to decide where dividers go.
     */
    private final List<String> newsList = new ArrayList<>();
    /**
     * Raw weiyu string, including any prefix; empty means none, which keeps the card hidden and
     * makes copyWeiyu warn instead of copying.
     */
    private String         weiyuText   = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.dailynews);

        // Bound to the main looper, so Runnables posted from network callbacks run on the UI
        // thread in the order they were posted.
        handler = new Handler(Looper.getMainLooper());
        // A connect or read taking over 15 seconds ends in onFailure as an IOException.
        client  = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Views must be looked up before the listeners and loadNews touch them.
        initViews();
        setListeners();
        loadNews();
    }

    // ==================== UI 初始化 ====================

    private void initViews() {
        ivHead         = findViewById(R.id.iv_head);
        tvDate         = findViewById(R.id.tv_date);
        tvNewsCount    = findViewById(R.id.tv_news_count);
        newsListLayout = findViewById(R.id.news_list_layout);
        tvWeiyu        = findViewById(R.id.tv_weiyu);
        headerCard     = findViewById(R.id.header_card);
        newsCard       = findViewById(R.id.news_card);
        weiyuCard      = findViewById(R.id.weiyu_card);
        progressBar    = findViewById(R.id.progress_bar);

        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    private void setListeners() {
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            if (isLoading) return;
            loadNews();
        });

        findViewById(R.id.btn_copy_all).setOnClickListener(v -> copyAllNews());
        findViewById(R.id.btn_copy_weiyu).setOnClickListener(v -> copyWeiyu());
    }

    // ==================== 加载数据 ====================

    private void loadNews() {
        // Old cards are hidden before the request, so a failed reload leaves only the toast and no
        // stale content.
        isLoading = true;
        showProgress(true);
        hideAllCards();

        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(API_URL)
                .build();

        // enqueue runs the call on an OkHttp worker thread, so nothing below touches views
        // directly.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    isLoading = false;
                    showProgress(false);
                    Toasty.error(dailynews.this, "加载失败，请检查网络后重试: " + e.getMessage(), Toasty.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Resets state and returns before the try block, so the finally reset is not
                // posted a second time.
                if (response.body() == null) {
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                        Toasty.error(dailynews.this, "服务器返回为空！", Toasty.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                try {
                    // string() reads and closes the body; text that is not valid JSON raises
                    // JSONException, caught below.
                    String jsonData = response.body().string().trim();
                    JSONObject json = new JSONObject(jsonData);
                    // A missing code defaults to -1, which is treated as failure like any value
                    // other than 200.
                    int    code = json.optInt("code", -1);
                    String msg  = json.optString("msg", "");

                    if (code == 200) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            handler.post(() -> showResult(data));
                        } else {
                            handler.post(() -> Toasty.warning(dailynews.this, "返回数据为空", Toasty.LENGTH_SHORT, true).show());
                        }
                    } else {
                        // An empty server message is replaced by a generic unknown-error text.
                        String errMsg = (msg == null || msg.isEmpty()) ? "未知错误" : msg;
                        handler.post(() -> Toasty.error(dailynews.this, "获取失败: " + errMsg, Toasty.LENGTH_LONG, true).show());
                    }
                } catch (JSONException e) {
                    handler.post(() -> Toasty.error(dailynews.this, "数据解析异常: " + e.getMessage(), Toasty.LENGTH_LONG, true).show());
                } finally {
                    // Runs on every path out of the try, including an IOException from reading the
                    // body; because it is posted after the result or error Runnable, the flag and
                    // bar reset only after that has run.
                    handler.post(() -> {
                        isLoading = false;
                        showProgress(false);
                    });
                }
            }
        });
    }

    // ==================== 展示结果 ====================

    private void showResult(JSONObject data) {
        // The response can arrive after the activity has closed; nothing is drawn then.
        if (isDestroyed()) return;
        hideAllCards();
        newsList.clear();

        // 解析数据
        String date      = data.optString("date", "");
        String headImage = data.optString("head_image", "");
        weiyuText        = data.optString("weiyu", "");

        JSONArray newsArr = data.optJSONArray("news");
        if (newsArr != null) {
            for (int i = 0; i < newsArr.length(); i++) {
                // Blank entries are skipped, so numbering and the count cover only non-empty
                // lines; for example ["a", "", "b"] shows 2 items numbered 1 and 2.
                String news = newsArr.optString(i, "");
                if (!news.isEmpty()) {
                    newsList.add(news);
                }
            }
        }

        // 加载头部图片（使用 Glide 动态加载）
        if (!headImage.isEmpty()) {
            ivHead.setVisibility(View.VISIBLE);
            // Glide loads the image asynchronously and ties the request to this activity's
            // lifecycle.
            Glide.with(this).load(headImage).into(ivHead);
        } else {
            ivHead.setVisibility(View.GONE);
        }

        // 日期
        if (!date.isEmpty()) {
            // An empty date leaves the previous text in place, and copyAllNews later reads that
            // text back from this view.
            tvDate.setText(date);
        }
        // The count is shown even when zero, and the header card appears on every successful
        // response.
        tvNewsCount.setText(newsList.size() + " 条新闻");
        headerCard.setVisibility(View.VISIBLE);

        // 新闻列表
        if (!newsList.isEmpty()) {
            newsListLayout.removeAllViews();
            for (int i = 0; i < newsList.size(); i++) {
                // Positions are 1-based and newsList is already complete here, which
                // createNewsItemView relies on to skip the last divider.
                View itemView = createNewsItemView(i + 1, newsList.get(i));
                newsListLayout.addView(itemView);
            }
            newsCard.setVisibility(View.VISIBLE);
        }

        // 微语
        if (!weiyuText.isEmpty()) {
            // 移除"【微语】"前缀（如果存在）
            String display = weiyuText.startsWith("【微语】") ? weiyuText.substring(4) : weiyuText;
            // substring(4) drops exactly the four characters of the bracketed prefix; the copy
            // functions still use the unstripped weiyuText.
            tvWeiyu.setText(display);
            weiyuCard.setVisibility(View.VISIBLE);
        }
    }

    // ==================== 创建新闻条目视图（带序号和分隔线） ====================

    private View createNewsItemView(int position, String newsText) {
        // Horizontal row: a fixed-size number badge followed by the text in the remaining width.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.TOP);
        container.setPadding(0, dpToPx(6), 0, dpToPx(6));

        // 序号圆形背景
        TextView tvNumber = new TextView(this);
        tvNumber.setText(String.valueOf(position));
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvNumber.setTextColor(0xFFFFFFFF);
        tvNumber.setGravity(Gravity.CENTER);
        // Equal width and height with the oval background below give a 20dp circle; the 2dp top
        // margin shifts it down against the text's first line.
        int numSize = dpToPx(20);
        LinearLayout.LayoutParams numParams = new LinearLayout.LayoutParams(numSize, numSize);
        numParams.rightMargin = dpToPx(8);
        numParams.topMargin = dpToPx(2);
        tvNumber.setLayoutParams(numParams);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF6750A4);
        tvNumber.setBackground(circle);

        // 新闻内容文本
        TextView tvNewsText = new TextView(this);
        tvNewsText.setText(newsText);
        tvNewsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvNewsText.setLineSpacing(dpToPx(3), 1f);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tvNewsText.setLayoutParams(textParams);

        // 长按单条新闻复制
        tvNewsText.setOnLongClickListener(v -> {
            copyToClipboard(newsText);
            return true;
        });

        container.addView(tvNumber);
        container.addView(tvNewsText);

        // 条目包裹层，支持底部分隔线
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(container);

        // 分隔线（最后一条没有）
        View divider = new View(this);
        divider.setBackgroundColor(0x15000000);
        // One pixel high and full width, giving a hairline under the row.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.topMargin = dpToPx(4);
        divider.setLayoutParams(dividerParams);

        // The last item has position equal to the list size and gets no divider; with 3 items,
        // rows 1 and 2 get one.
        if (position < newsList.size()) {
            wrapper.addView(divider);
        }

        return wrapper;
    }

    // ==================== 复制 ====================

    /** 复制全部新闻到剪切板 */
    private void copyAllNews() {
        if (newsList.isEmpty()) {
            Toasty.warning(this, "暂无新闻内容", Toasty.LENGTH_SHORT, true).show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The header line is added only when the date view shows text.
        String date = tvDate.getText().toString();
        if (!date.isEmpty()) {
            sb.append("【每日新闻早报 ").append(date).append("】\n\n");
        }
        // Items are joined by single newlines with none after the last; weiyu follows after a
        // blank line with its prefix intact.
        for (int i = 0; i < newsList.size(); i++) {
            sb.append(newsList.get(i));
            if (i < newsList.size() - 1) sb.append("\n");
        }

        if (!weiyuText.isEmpty()) {
            sb.append("\n\n").append(weiyuText);
        }

        copyToClipboard(sb.toString());
    }

    private void copyWeiyu() {
        if (weiyuText.isEmpty()) {
            Toasty.warning(this, "暂无微语内容", Toasty.LENGTH_SHORT, true).show();
            return;
        }
        copyToClipboard(weiyuText);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Every call replaces the primary clip and shows a success toast, for both the whole list
        // and a single item.
        ClipData clip = ClipData.newPlainText("dailynews", text);
        clipboard.setPrimaryClip(clip);
        Toasty.success(this, "已复制到剪贴板", Toasty.LENGTH_SHORT, true).show();
    }

    // ==================== 工具方法 ====================

    private void hideAllCards() {
        headerCard.setVisibility(View.GONE);
        newsCard.setVisibility(View.GONE);
        weiyuCard.setVisibility(View.GONE);
        // Rows are removed so a later showResult does not append to the previous list.
        newsListLayout.removeAllViews();
    }

    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            // The bar restarts from 0 each time loading begins.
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

    private void animateIndeterminate() {
        // Only one animator may drive the bar, so any running cycle is stopped first.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // Fills 0 to 90 over 3 seconds and restarts endlessly without reaching full; it stops only
        // through showProgress(false) or onDestroy.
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

    private int dpToPx(int dp) {
        // For example, dpToPx(20) at density 2.0 gives 40; a fractional result is truncated by the
        // cast.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The infinite animator is cancelled so it stops updating the bar after the activity is
        // gone.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
