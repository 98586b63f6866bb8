/*
 * Takes pasted text, pulls out the first http(s) link, and sends it with a platform type chosen by
 * chip to a remote parse API. It then shows the returned JSON as a title, a description, an
 * author, an image list, a cover or a looping video. Clicking parse checks the input in order,
 * then parseVideo locks the UI through isParsing and the progress animation and queues an OkHttp
 * request. Every callback posts its UI work and state changes to a main-thread handler. showResult
 * picks what to display and records currentMediaUrl, which the download button opens in another
 * app.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its own UI, networking and parse state; the only outside members it uses are BaseActivity,
 * KeyboardUtils and the main class's User_Agent and log.
 */
public class dsp extends BaseActivity {

    // UI components
    private TextInputEditText editUrl;
    private ChipGroup chipGroupPlatform;
    private MaterialButton btnParse;
    private MaterialCardView resultCard;
    private LinearLayout userInfoLayout;
    private ShapeableImageView userAvatar;
    private TextView userName;
    private TextView resultTitle;
    private TextView resultDesc;
    private ImageView coverImage;
    private MaterialCardView videoCard;
    private VideoView videoView;
    private LinearLayout imageListLayout;
    private MaterialButton btnDownload;
    private ProgressBar progressBar;

    // Networking
    private OkHttpClient client;
    /**
     * Bound to the main looper so OkHttp callbacks, which run on a background thread, can hand UI
     * work back to the main thread.
     */
    private Handler handler;
    /**
     * Kept as a field so both showProgress(false) and onDestroy can cancel the repeating
     * animation; otherwise it would keep running with no end.
     */
    private ValueAnimator progressAnimator;

    // State
    private boolean isParsing = false;
    /**
     * Empty means nothing to download; showResult clears it first and then sets it from whichever
     * media branch it takes.
     */
    private String currentMediaUrl = "";
    /**
     * Reset to 0 whenever the bar is shown or hidden; the visible progress itself is driven by
     * progressAnimator, not by this field.
     */
    private int currentProgress = 0;

    // Chip label -> API platform type
    private final LinkedHashMap<String, String> platformMap = new LinkedHashMap<>();

    /**
     * The client is built before the listeners are set, because the parse click ends up in
     * parseVideo, which uses client and handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.dsp);

        handler = new Handler(Looper.getMainLooper());
        // Each of the three phases has a 30-second limit, so a stalled request ends in onFailure
        // instead of leaving the button disabled.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The map must be filled before any click, because the parse handler looks up the checked
        // chip's text here.
        initPlatformMap();
        initViews();
        setListeners();
    }

    // Fill the platform map
    private void initPlatformMap() {
        // The keys must match the chip labels in the layout character for character; a label with
        // no entry stops the parse with a warning toast.
        platformMap.put("\u6296\u97f3", "douyin");
        platformMap.put("\u5feb\u624b", "kuaishou");
        platformMap.put("\u54d4\u54e9\u54d4\u54e9", "bilibili");
        platformMap.put("\u5c0f\u7ea2\u4e66\u89c6\u9891", "xhs");
        platformMap.put("\u5c0f\u7ea2\u4e66\u56fe\u6587", "xhsimg");
        platformMap.put("\u5c0f\u7ea2\u4e66\u89c6\u9891\u56fe\u6587", "xhsjx");
        platformMap.put("\u76ae\u76ae\u867e", "ppxia");
        platformMap.put("\u76ae\u76ae\u641e\u7b11", "pipigx");
        platformMap.put("\u6700\u53f3", "zuiyou");
        platformMap.put("\u6c7d\u6c34\u97f3\u4e50", "dymusic");
        platformMap.put("\u5feb\u624b\u56fe\u96c6", "ksimg");
    }

    // Bind views
    private void initViews() {
        editUrl = findViewById(R.id.edit_url);
        chipGroupPlatform = findViewById(R.id.chip_group_platform);
        btnParse = findViewById(R.id.btn_parse);
        resultCard = findViewById(R.id.result_card);

        // User info views
        userInfoLayout = findViewById(R.id.user_info_layout);
        userAvatar = findViewById(R.id.user_avatar);
        userName = findViewById(R.id.user_name);

        // Result views
        resultTitle = findViewById(R.id.result_title);
        resultDesc = findViewById(R.id.result_desc);
        coverImage = findViewById(R.id.cover_image);
        videoCard = findViewById(R.id.video_card);
        videoView = findViewById(R.id.video_view);
        imageListLayout = findViewById(R.id.image_list_layout);
        btnDownload = findViewById(R.id.btn_download);
        progressBar = findViewById(R.id.progress_bar);

        // Back button
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }

    /**
     * The parse handler checks its inputs in a fixed order (busy flag, empty text, link found,
     * chip checked, known platform) and returns at the first one that fails.
     */
    private void setListeners() {
        // Parse button
        btnParse.setOnClickListener(v -> {
            // Ignores taps while a request is in flight; the flag is cleared only in the callbacks
            // posted back to the main thread.
            if (isParsing) return;

            // getText() may be null, so it is treated as empty text.
            final String url = editUrl.getText() != null ? editUrl.getText().toString().trim() : "";

            if (url.isEmpty()) {
                Toasty.warning(this, "\u8bf7\u8f93\u5165\u89c6\u9891\u94fe\u63a5\uff01", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // The input must contain an http(s) link
            final String extractedUrl = extractUrl(url);
            // Text with no http or https link ends here, such as a bare share phrase with no
            // scheme.
            if (extractedUrl.isEmpty()) {
                Toasty.warning(this, "\u672a\u68c0\u6d4b\u5230\u6709\u6548\u94fe\u63a5\uff0c\u8bf7\u786e\u8ba4\u7c98\u8d34\u5185\u5bb9\u5305\u542bhttp\u94fe\u63a5\uff01", Toast.LENGTH_SHORT, true).show();
                return;
            }
            // Writes back only the extracted link, so the field shows exactly what was sent; the
            // cursor is moved to the end.
            editUrl.setText(extractedUrl);
            editUrl.setSelection(extractedUrl.length());

            // getCheckedChipId returns View.NO_ID when no chip is checked, which happens unless
            // the group enforces a selection.
            int checkedChipId = chipGroupPlatform.getCheckedChipId();
            if (checkedChipId == View.NO_ID) {
                Toasty.warning(this, "\u8bf7\u9009\u62e9\u5e73\u53f0\uff01", Toast.LENGTH_SHORT, true).show();
                return;
            }

            // Look up the platform type by the checked chip's text
            final Chip chip = findViewById(checkedChipId);
            // Maps by display text rather than by view id, so renaming a chip means changing its
            // key in initPlatformMap too.
            final String selectedName = chip.getText().toString();
            final String platform = platformMap.get(selectedName);
            if (platform == null) {
                Toasty.warning(this, "\u672a\u627e\u5230\u5bf9\u5e94\u5e73\u53f0\u7c7b\u578b\uff01", Toast.LENGTH_SHORT, true).show();
                return;
            }

            KeyboardUtils.hideSoftKeyboard(this);

            parseVideo(extractedUrl, platform);
        });

        // Download button
        btnDownload.setOnClickListener(v -> {
            // Does nothing until a result has set a media URL; after a failed parse it keeps the
            // previous value, because only showResult resets it.
            if (!currentMediaUrl.isEmpty()) {
                // Open the media URL in an external app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentMediaUrl));
                startActivity(intent);
            }
        });
    }

    // Request the parse API for the given link
    private void parseVideo(String videoUrl, String platform) {
        // Set before any early exit, so a second tap during this call is already blocked.
        isParsing = true;

        // Stop any playing video
        stopVideo();

        // Hide the previous result
        resultCard.setVisibility(View.GONE);

        // Starts the looping 0–90 animation; all three finishing paths in the callback call
        // showProgress(false).
        showProgress(true);

        // The button is disabled and relabelled here; every finishing path restores the enabled
        // state and the original label.
        btnParse.setEnabled(false);
        btnParse.setText("\u89e3\u6790\u4e2d...");

        // URL-encode the link; on failure the raw link is used
        try {
            // Encoding keeps characters such as & and ? in the link from splitting the API query
            // string; if it throws, the raw link is used as is.
            videoUrl = URLEncoder.encode(videoUrl, "UTF-8");
        } catch (Exception e) {
        }

        // Build the request
        String apiUrl = "https://api.zxki.cn/api/dsp?type=" + platform + "&url=" + videoUrl + "&key=YOUR_API_KEY";

        // Sends the User-Agent string from main with the request.
        Request request = new Request.Builder()
                .get()
                .header("User-Agent", main.User_Agent)
                .url(apiUrl)
                .build();

        // enqueue runs the call on OkHttp's thread pool, so nothing inside the callbacks may touch
        // views except through handler.post.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network or timeout failure undoes the busy state and shows the exception
                // message in a long toast.
                handler.post(() -> {
                    isParsing = false;
                    showProgress(false);
                    btnParse.setEnabled(true);
                    btnParse.setText("\u89e3\u6790\u53bb\u6c34\u5370");
                    Toasty.error(dsp.this, "\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01\u7f51\u7edc\u9519\u8bef\u6216\u670d\u52a1\u5668\u672a\u54cd\u5e94: " + e.getMessage(),
                            Toast.LENGTH_LONG, true).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This path returns before the try block, so it resets the UI itself rather than
                // relying on the finally below.
                if (response.body() == null) {
                    handler.post(() -> {
                        isParsing = false;
                        showProgress(false);
                        btnParse.setEnabled(true);
                        btnParse.setText("\u89e3\u6790\u53bb\u6c34\u5370");
                        Toasty.error(dsp.this, "\u670d\u52a1\u5668\u8fd4\u56de\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                try {
                    // The body can be read only once; trimming removes whitespace around the JSON
                    // before it is parsed.
                    final String responseBody = response.body().string().trim();
                    JSONObject json = new JSONObject(responseBody);

                    // A missing code becomes -1 and takes the error branch, so only an explicit
                    // 200 counts as success.
                    final int code = json.optInt("code", -1);
                    final String msg = json.optString("msg", "");

                    // With code 200 but no data object, only a warning is shown and the result
                    // card stays hidden from the start of parseVideo.
                    if (code == 200) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            handler.post(() -> showResult(data));
                        } else {
                            handler.post(() -> Toasty.warning(dsp.this, "\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", Toast.LENGTH_SHORT, true).show());
                        }
                    } else {
                        handler.post(() -> Toasty.error(dsp.this, "\u89e3\u6790\u5931\u8d25: " + msg, Toast.LENGTH_LONG, true).show());
                    }
                } catch (JSONException e) {
                    handler.post(() -> Toasty.error(dsp.this, "\u6570\u636e\u89e3\u6790\u5f02\u5e38: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
                } finally {
                    // This runs after any of the posts above, and posts on one handler run in
                    // order, so showResult finishes before the button is re-enabled.
                    handler.post(() -> {
                        isParsing = false;
                        showProgress(false);
                        btnParse.setEnabled(true);
                        btnParse.setText("\u89e3\u6790\u53bb\u6c34\u5370");
                    });
                }
            }
        });
    }

    // Show the parsed result
    private void showResult(JSONObject data) {
        // The post can arrive after the activity is destroyed; touching views or starting Glide
        // then would act on a dead activity.
        if (isDestroyed()) return;
        stopVideo();

        resultCard.setVisibility(View.VISIBLE);

        // Reset all media views
        coverImage.setVisibility(View.GONE);
        videoCard.setVisibility(View.GONE);
        imageListLayout.setVisibility(View.GONE);
        // Old image views are removed as well as hidden, so a new result never adds to the
        // previous list.
        imageListLayout.removeAllViews();
        userInfoLayout.setVisibility(View.GONE);

        // Reset all text views
        resultTitle.setVisibility(View.GONE);
        resultDesc.setVisibility(View.GONE);

        // Cleared before choosing a branch, so a result with no images, url or cover leaves the
        // download button inert.
        currentMediaUrl = "";

        // optString with an empty default lets every missing field count as absent through the
        // isEmpty checks below.
        final String title = data.optString("title", "");
        final String cover = data.optString("cover", "");
        final String description = data.optString("description", "");
        final String url = data.optString("url", "");

        if (!title.isEmpty()) {
            resultTitle.setText(title);
            resultTitle.setVisibility(View.VISIBLE);
        }

        if (!description.isEmpty()) {
            resultDesc.setText(description);
            resultDesc.setVisibility(View.VISIBLE);
        }

        // User info
        final JSONObject user = data.optJSONObject("user");
        if (user != null) {
            final String name = user.optString("name", "");
            final String avatar = user.optString("avatar", "");

            // The row is shown if it has either a name or an avatar; an empty name still sets
            // blank text so an older name is not left behind.
            if (!name.isEmpty() || !avatar.isEmpty()) {
                userInfoLayout.setVisibility(View.VISIBLE);
                userName.setText(name);

                if (!avatar.isEmpty()) {
                    Glide.with(this)
                            .load(avatar)
                            .circleCrop()
                            .into(userAvatar);
                }
            }
        }

        // Image set (multiple pictures)
        final JSONArray images = data.optJSONArray("images");
        // Media are chosen in priority order: a non-empty images array, then url (image or video),
        // then cover alone.
        if (images != null && images.length() > 0) {
            imageListLayout.setVisibility(View.VISIBLE);

            // Each entry becomes a full-width ImageView loaded by Glide; an entry that fails
            // getString is skipped.
            for (int i = 0; i < images.length(); i++) {
                try {
                    final String imageUrl = images.getString(i);

                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // LayoutParams margins are in pixels, so this gap is 10px and not 10dp.
                    params.topMargin = 10;
                    imageView.setLayoutParams(params);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    Glide.with(this)
                            .load(imageUrl)
                            .into(imageView);

                    imageListLayout.addView(imageView);

                    // The first picture is the download target
                    if (i == 0) {
                        // Only index 0 becomes the download target; if entry 0 could not be read,
                        // currentMediaUrl stays empty even though later images show.
                        currentMediaUrl = imageUrl;
                    }
                } catch (Exception e) {
                }
            }
            main.log("\u56fe\u6587\u89e3\u6790\uff0c\u56fe\u7247\u6570\u91cf:" + images.length());
        } else if (!url.isEmpty()) {
            // Single picture or video
            if (isImageUrl(url)) {
                showCoverImage(url);
                currentMediaUrl = url;
                main.log("\u5355\u56fe\u89e3\u6790");
            } else {
                showVideo(url);
                currentMediaUrl = url;
                main.log("\u89c6\u9891\u89e3\u6790");
                // Also show the cover if there is one
                if (!cover.isEmpty() && isImageUrl(cover)) {
                    coverImage.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(cover)
                            .into(coverImage);
                }
            }
        } else if (!cover.isEmpty()) {
            // Only a cover is available
            showCoverImage(cover);
            // Used when both images and url are missing, so the cover image becomes what the
            // download button opens.
            currentMediaUrl = cover;
        }
    }

    // Whether the URL points to an image
    private boolean isImageUrl(String url) {
        // Checks run from cheapest to broadest, and the first match returns true.
        if (url == null || url.isEmpty()) return false;

        // Common image extensions
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") ||
                lowerUrl.endsWith(".png") || lowerUrl.endsWith(".gif") ||
                lowerUrl.endsWith(".webp") || lowerUrl.endsWith(".bmp")) {
            return true;
        }

        // Links containing these substrings count as images even without an extension.
        if (lowerUrl.contains("xhsimg") || lowerUrl.contains("ksimg")) {
            return true;
        }

        // Fall back to MIME type guessing
        String mimeType = URLConnection.guessContentTypeFromName(url);
        return mimeType != null && mimeType.startsWith("image");
    }

    /**
     * Shared by the single-image branch and the cover-only branch; in the video branch the cover
     * is loaded separately.
     */
    private void showCoverImage(String url) {
        coverImage.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(url)
                .into(coverImage);
    }

    // Play the video in a loop
    private void showVideo(String url) {
        main.log(url);
        videoCard.setVisibility(View.VISIBLE);
        // The URI is set before the controller and listeners are attached; playback starts only in
        // the prepared callback below.
        videoView.setVideoURI(Uri.parse(url));

        // A new controller is made for each video so its anchor is always the current VideoView.
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        mediaController.setAnchorView(videoView);

        // Starts playback once the media is prepared and sets looping on that player, so the clip
        // repeats until stopVideo.
        videoView.setOnPreparedListener(mp -> {
            videoView.start();
            mp.setLooping(true);
        });

        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; only the toast appears.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toasty.warning(this, "\u89c6\u9891\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u70b9\u51fb\u4e0b\u65b9\u6309\u94ae\u5728\u6d4f\u89c8\u5668\u4e2d\u6253\u5f00", Toast.LENGTH_LONG, true).show();
            return true;
        });
    }

    /**
     * Both branches set currentProgress to 0; hiding the bar also cancels the animator, which
     * would otherwise keep repeating.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            currentProgress = 0;
            progressBar.setProgress(0);
            animateIndeterminate();
        } else {
            // isRunning is checked first, so hiding before any animator exists, or after it has
            // stopped, does nothing.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            progressBar.setVisibility(View.GONE);
            currentProgress = 0;
        }
    }

    // Endlessly repeating progress animation from 0 to 90
    private void animateIndeterminate() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        // Never reaches 100, so the bar cannot look finished while the request is still pending.
        progressAnimator = ValueAnimator.ofInt(0, 90);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // INFINITE with RESTART jumps back to 0 every 3000 ms, so the loop stops only through
        // cancel.
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            progressBar.setProgress(value);
        });
        progressAnimator.start();
    }

    // Extract the first http(s) link from the text
    private String extractUrl(String input) {
        String urlPattern = "https?://[\\w\\-._~:/?#\\[\\]@!$&'()*+,;=%]+";
        Pattern pattern = Pattern.compile(urlPattern);
        Matcher matcher = pattern.matcher(input);
        // find returns the first match only; if the text holds more than one link, the others are
        // ignored.
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Stops the video and cancels the animator so neither outlives the activity; a pending parse
     * callback is ignored by the isDestroyed check in showResult.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopVideo();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    /**
     * The null check covers calls made before initViews has bound the view.
     */
    private void stopVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
            // Clears the old source, so an old clip cannot restart when the next result uses the
            // image branch.
            videoView.setVideoURI(null);
        }
    }
}
