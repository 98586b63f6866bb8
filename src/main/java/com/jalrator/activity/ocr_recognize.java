/*
 * Lets the user pick an image from the gallery, previews it, and uploads it as a JPEG in a
 * multipart form to a remote OCR endpoint, along with three boolean options read from switches.
 * onCreate builds the HTTP client and wires the listeners. A pick goes through onActivityResult
 * into loadBitmap, which sets selectedBitmap; recognizeImage reads that field, posts the request
 * asynchronously and, back on the UI thread, stores the plain text and markdown in currentResult
 * and currentMarkdown. The tabs, copy and save actions only read those two fields, so they act on
 * the last successfully parsed response. showProgress drives a simulated progress bar from request
 * start to callback, using a shared animator field.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ocr_recognize extends BaseActivity {
    
    /**
     * Endpoint that receives the multipart POST built in recognizeImage.
     */
    private static final String API_URL = "https://uapis.cn/api/v1/image/ocr";
    /**
     * Sent verbatim as the whole Authorization header value, with no scheme prefix added.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Request code checked in onActivityResult so that only the gallery pick started by
     * openGallery is handled.
     */
    private static final int PICK_IMAGE = 1001;
    
    private ImageView ivPreview;
    private TextView tvNoImage;
    private TextView tvResult;
    private MaterialButton btnSelectImage;
    private MaterialButton btnRecognize;
    private MaterialButton btnCopyResult;
    private MaterialButton btnSaveResult;
    private MaterialButton tabPlain;
    private MaterialButton tabMarkdown;
    private MaterialButton tabStructured;
    private MaterialCardView resultCard;
    private LinearLayout resultTabs;
    private MaterialSwitch swNeedLocation;
    private MaterialSwitch swReturnMarkdown;
    private MaterialSwitch swEnableCls;
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;
    /**
     * Kept as one instance so the same Runnable can be posted with a delay and later removed;
     * removeCallbacks matches by identity, so a fresh lambda each time could not cancel a pending
     * hide.
     */
    private final Runnable hideProgressTask = () -> progressBar.setVisibility(View.GONE);
    
    private OkHttpClient client;
    private Bitmap selectedBitmap;
    /**
     * Both result fields start empty rather than null, so copyResult and saveResult can guard with
     * isEmpty alone; they are only overwritten after a response parses as JSON.
     */
    private String currentResult = "";
    private String currentMarkdown = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_recognize);
        
        // Read and write timeouts are longer than the connect timeout because uploading the image
        // and waiting for recognition can take well beyond connection setup.
        client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
        
        initViews();
        setListeners();
    }
    
    private void initViews() {
        ivPreview = findViewById(R.id.iv_preview);
        tvNoImage = findViewById(R.id.tv_no_image);
        tvResult = findViewById(R.id.tv_result);
        btnSelectImage = findViewById(R.id.btn_select_image);
        btnRecognize = findViewById(R.id.btn_recognize);
        btnCopyResult = findViewById(R.id.btn_copy_result);
        btnSaveResult = findViewById(R.id.btn_save_result);
        tabPlain = findViewById(R.id.tab_plain);
        tabMarkdown = findViewById(R.id.tab_markdown);
        tabStructured = findViewById(R.id.tab_structured);
        resultCard = findViewById(R.id.result_card);
        resultTabs = findViewById(R.id.result_tabs);
        swNeedLocation = findViewById(R.id.sw_need_location);
        swReturnMarkdown = findViewById(R.id.sw_return_markdown);
        swEnableCls = findViewById(R.id.sw_enable_cls);
        progressBar = findViewById(R.id.progress_bar);
        
        // 返回按钮
        findViewById(R.id.end).setOnClickListener(v -> finish());
    }
    
    private void setListeners() {
        btnSelectImage.setOnClickListener(v -> openGallery());
        btnRecognize.setOnClickListener(v -> recognizeImage());
        btnCopyResult.setOnClickListener(v -> copyResult());
        btnSaveResult.setOnClickListener(v -> saveResult());
        
        // Tabs only redisplay stored strings and never send a new request.
        tabPlain.setOnClickListener(v -> showResult(currentResult));
        tabMarkdown.setOnClickListener(v -> showResult(currentMarkdown));
        tabStructured.setOnClickListener(v -> showStructuredResult());
    }
    
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Cancelled picks and other request codes are ignored, leaving any previously loaded
        // bitmap in place.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                loadBitmap(imageUri);
            }
        }
    }
    
    private void loadBitmap(Uri uri) {
        try {
            // try-with-resources closes the stream. decodeStream returns null for data it cannot
            // decode, which clears selectedBitmap while the old preview stays visible, so a later
            // recognize attempt shows the warning.
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                selectedBitmap = BitmapFactory.decodeStream(inputStream);
            }
            
            if (selectedBitmap != null) {
                ivPreview.setImageBitmap(selectedBitmap);
                ivPreview.setVisibility(View.VISIBLE);
                tvNoImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Toasty.error(this, "加载图片失败", Toast.LENGTH_SHORT, true).show();
        }
    }
    
    private void recognizeImage() {
        if (selectedBitmap == null) {
            Toasty.warning(this, "请先选择一张图片", Toast.LENGTH_SHORT, true).show();
            return;
        }
        
        // Disabling the button blocks a second concurrent upload; both callbacks re-enable it and
        // restore its label.
        btnRecognize.setEnabled(false);
        btnRecognize.setText("识别中...");
        
        // 显示进度条动画 - 流畅的进度效果
        showProgress(true);
        
        // 将 Bitmap 转换为字节数组
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encodes whatever format was picked as JPEG at quality 90, so the file part can always
        // be declared image/jpeg; any transparency is dropped.
        selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] imageBytes = stream.toByteArray();
        
        // 构建 multipart 请求
        RequestBody fileBody = RequestBody.create(
            imageBytes,
            MediaType.parse("image/jpeg")
        );
        
        // Each switch state is sent as the string "true" or "false" through String.valueOf.
        MultipartBody requestBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "ocr_image.jpg", fileBody)
            .addFormDataPart("need_location", String.valueOf(swNeedLocation.isChecked()))
            .addFormDataPart("return_markdown", String.valueOf(swReturnMarkdown.isChecked()))
            .addFormDataPart("enable_cls", String.valueOf(swEnableCls.isChecked()))
            .build();
        
        Request request = new Request.Builder()
            .post(requestBody)
            .url(API_URL)
            .header("Authorization", API_KEY)
            .build();
        
        // enqueue runs the call on OkHttp's worker thread, and its callbacks also run off the UI
        // thread, so every view change is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                btnRecognize.setEnabled(true);
                btnRecognize.setText("开始识别");
                showProgress(false);
                Toasty.error(ocr_recognize.this, "识别失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                });
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the worker thread, because reading is blocking I/O; it
                // is read for error responses too, so their text can be shown in the toast.
                String responseBody = response.body().string();
                
                runOnUiThread(() -> {
                    btnRecognize.setEnabled(true);
                    btnRecognize.setText("开始识别");
                    showProgress(false);
                    
                    // isSuccessful holds for status codes 200 through 299; any other code shows
                    // the raw body instead.
                    if (response.isSuccessful()) {
                        try {
                            // If the body is not valid JSON, the constructor throws before either
                            // field is assigned, so the previous results and tab state stay as
                            // they were.
                            JSONObject json = new JSONObject(responseBody);
                            // optString falls back to "" for a missing key, so a response without
                            // plain_text leaves currentResult empty, and copy and save then
                            // refuse.
                            String plainText = json.optString("plain_text", "");
                            String markdown = json.optString("markdown", "");
                            
                            currentResult = plainText;
                            currentMarkdown = markdown;
                            
                            showResult(plainText);
                            
                            // 显示/隐藏切换按钮
                            resultTabs.setVisibility(TextUtils.isEmpty(markdown) ? View.GONE : View.VISIBLE);
                        } catch (Exception e) {
                            Toasty.error(ocr_recognize.this, "解析结果失败", Toast.LENGTH_SHORT, true).show();
                        }
                    } else {
                        Toasty.error(ocr_recognize.this, "识别失败: " + responseBody, Toast.LENGTH_LONG, true).show();
                    }
                });
            }
        });
    }
    
    /**
     * Shared by the response handler and the tabs; the first call reveals the result card.
     */
    private void showResult(String text) {
        tvResult.setText(text);
        resultCard.setVisibility(View.VISIBLE);
    }
    
    private void showStructuredResult() {
        showResult("结构化结果待实现\n\n" + currentResult);
    }
    
    private void copyResult() {
        if (currentResult.isEmpty()) {
            Toasty.warning(this, "没有可复制的内容", Toast.LENGTH_SHORT, true).show();
            return;
        }
        
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Always copies the plain text, whichever tab is currently displayed.
        ClipData clip = ClipData.newPlainText("OCR Result", currentResult);
        clipboard.setPrimaryClip(clip);
        
        Toasty.success(this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
    }
    
    /**
     * 保存识别结果到文件（兼容 Android 10+ scoped storage）
     */
    private void saveResult() {
        if (currentResult.isEmpty()) {
            Toasty.warning(this, "没有可保存的内容", Toast.LENGTH_SHORT, true).show();
            return;
        }
        
        // 生成文件名
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String fileName = "OCR_" + sdf.format(new Date()) + ".txt";
        
        // Captured copies let the worker thread write the text as it was at click time, even if a
        // new recognition replaces currentResult in the meantime.
        final String finalFileName = fileName;
        final String resultToSave = currentResult;
        
        // 在后台线程保存
        new Thread(() -> {
            try {
                boolean success = saveTextToDownloads(resultToSave, finalFileName);
                runOnUiThread(() -> {
                    if (success) {
                        Toasty.success(this, "已保存到 Download/" + finalFileName, Toast.LENGTH_LONG, true).show();
                    } else {
                        Toasty.error(this, "保存失败", Toast.LENGTH_SHORT, true).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> 
                    Toasty.error(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT, true).show()
                );
            }
        }).start();
    }
    
    /**
     * 保存文本到 Download 文件夹（兼容 Android 10+）
     */
    private boolean saveTextToDownloads(String text, String fileName) throws Exception {
        // VERSION_CODES.Q is API level 29, from which the MediaStore Downloads collection is used
        // instead of a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用 MediaStore API
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
            // RELATIVE_PATH places the new entry in the public Download directory.
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            
            // insert returns null when no entry can be created, which falls through to return
            // false and the generic failure toast.
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                    outputStream.write(text.getBytes("UTF-8"));
                }
                return true;
            }
        } else {
            // Android 9 及以下使用传统文件 API
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists()) {
                // The mkdirs result is ignored; if the directory still cannot be created, the
                // FileOutputStream constructor throws and saveResult shows the exception message.
                downloadDir.mkdirs();
            }
            File file = new File(downloadDir, fileName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(text.getBytes("UTF-8"));
                fos.flush();
            }
            return true;
        }
        // Reached only when the MediaStore insert returned null.
        return false;
    }
    
    /**
     * 显示/隐藏进度条并更新进度 - 流畅动画版
     */
    private void showProgress(boolean show) {
        if (show) {
            // Cancels a hide still pending from the previous request, so a quick restart is not
            // hidden 300 ms later.
            progressBar.removeCallbacks(hideProgressTask);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            
            // 使用属性动画实现流畅的进度增长，模拟 OCR 识别进度
            ValueAnimator animator = ValueAnimator.ofInt(0, 90);
            animator.setDuration(3000); // 3 秒动画时长
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                int progress = (int) animation.getAnimatedValue();
                progressBar.setProgress(progress);
            });
            animator.start();
            // Stored so that the hide branch can cancel this animator.
            progressAnimator = animator;
        } else {
            if (progressAnimator != null) {
                // Cancelling stops further updates, so a late animation frame cannot pull the bar
                // back below the 100 set next.
                progressAnimator.cancel();
            }
            // 完成时快速填充到 100%
            progressBar.setProgress(100);
            // Leaves the full bar visible for 300 ms before hideProgressTask sets it to GONE.
            progressBar.postDelayed(hideProgressTask, 300);
        }
    }
}
