/*
 * Lets the user pick a gallery image, type some text and tile that text diagonally across the
 * image as a watermark, with controls for size, angle, opacity, spacing and color. The picked
 * image is decoded with downsampling and kept in originalBitmap. Text edits, seekbar releases,
 * spacing taps and color taps redraw a preview on a copy scaled to at most 512px, passing the
 * scale factor so text size and minimum spacing shrink in proportion. Saving copies the full
 * bitmap on a worker thread, draws the same watermark at factor 1 and writes a JPEG to Downloads.
 * The watermark fields are shared by the listeners and by drawWatermark.
 */
package com.jalrator.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class image_watermark extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the gallery result.
     */
    private static final int PICK_IMAGE = 400;

    // UI
    private ImageView      ivPreview;
    private TextView       tvHint;
    private TextInputEditText editText;
    private TextView       tvSizeValue, tvAngleValue, tvOpacityValue;
    private SeekBar        seekbarSize, seekbarAngle, seekbarOpacity;
    private MaterialButton btnPick, btnSave;
    private MaterialButton btnSpacingSmall, btnSpacingMid, btnSpacingLarge;
    private View           colorSwatch;

    // 状态
    private Bitmap originalBitmap;

    // 水印参数
    private int watermarkColor = 0x80FFFFFF;
    /**
     * Text size before scaling; drawWatermark multiplies it by display density and the preview
     * factor.
     */
    private int textSize   = 18;
    /**
     * Rotation in degrees, derived as seekbar progress minus 45.
     */
    private int angleDeg   = -30;
    /**
     * Percentage; drawWatermark converts it to an alpha byte.
     */
    private int opacity    = 50;
    /**
     * Index into the three spacing multipliers in drawWatermark, so it must stay 0, 1 or 2.
     */
    private int spacingMode = 0;

    /**
     * Stroke color of the selected spacing button; greyColor outlines the other two.
     */
    private int colorPrimary;
    private int greyColor = 0xFFE0E0E0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_watermark);

        // Resolves the theme's primary color, with the fallback used when the attribute is not
        // found.
        colorPrimary = MaterialColors.getColor(this,
                com.google.android.material.R.attr.colorPrimary, 0xFF2196F3);

        ivPreview         = findViewById(R.id.iv_preview);
        tvHint            = findViewById(R.id.tv_hint);
        editText          = findViewById(R.id.edit_text);
        tvSizeValue       = findViewById(R.id.tv_size_value);
        tvAngleValue      = findViewById(R.id.tv_angle_value);
        tvOpacityValue    = findViewById(R.id.tv_opacity_value);
        seekbarSize       = findViewById(R.id.seekbar_size);
        seekbarAngle      = findViewById(R.id.seekbar_angle);
        seekbarOpacity    = findViewById(R.id.seekbar_opacity);
        btnPick           = findViewById(R.id.btn_pick);
        btnSave           = findViewById(R.id.btn_save);
        btnSpacingSmall   = findViewById(R.id.btn_spacing_small);
        btnSpacingMid     = findViewById(R.id.btn_spacing_mid);
        btnSpacingLarge   = findViewById(R.id.btn_spacing_large);
        colorSwatch       = findViewById(R.id.color_swatch);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        // Highlights the small button to match the default spacingMode of 0.
        setSpacingSelected(btnSpacingSmall);

        btnPick.setOnClickListener(v -> openGallery());
        btnSave.setOnClickListener(v -> saveImage());
        colorSwatch.setOnClickListener(v -> showColorPicker());

        btnSpacingSmall.setOnClickListener(v -> {
            spacingMode = 0; setSpacingSelected(btnSpacingSmall); refreshPreview();
        });
        btnSpacingMid.setOnClickListener(v -> {
            spacingMode = 1; setSpacingSelected(btnSpacingMid); refreshPreview();
        });
        btnSpacingLarge.setOnClickListener(v -> {
            spacingMode = 2; setSpacingSelected(btnSpacingLarge); refreshPreview();
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refreshPreview(); }
        });

        seekbarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // The floor of 6 means progress 0 to 5 all give 6; with the max of 42 the size
                // runs from 6 to 42.
                textSize = Math.max(6, p);
                tvSizeValue.setText(textSize + "sp");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Labels update while dragging, but the preview is rebuilt only on release.
            @Override public void onStopTrackingTouch(SeekBar s) { refreshPreview(); }
        });
        seekbarSize.setMax(42);

        seekbarAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Progress 15 gives the default -30°.
                angleDeg = p - 45;
                tvAngleValue.setText(angleDeg + "°");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { refreshPreview(); }
        });

        seekbarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                opacity = p;
                tvOpacityValue.setText(opacity + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) { refreshPreview(); }
        });
    }

    // ═══════════════════════════════════════════════════════════════════
    // Spacing 选中
    // ═══════════════════════════════════════════════════════════════════

    private void setSpacingSelected(MaterialButton selected) {
        // Any exception while restyling is swallowed, so a failure here leaves the old outlines.
        try {
            int sel = colorPrimary, def = greyColor;
            btnSpacingSmall.setStrokeColor(ColorStateList.valueOf(btnSpacingSmall == selected ? sel : def));
            btnSpacingMid.setStrokeColor(ColorStateList.valueOf(btnSpacingMid == selected ? sel : def));
            btnSpacingLarge.setStrokeColor(ColorStateList.valueOf(btnSpacingLarge == selected ? sel : def));
        } catch (Exception ignored) {}
    }

    // ═══════════════════════════════════════════════════════════════════
    // 预览渲染（在缩小的副本上叠加水印）
    // ═══════════════════════════════════════════════════════════════════

    private void refreshPreview() {
        // Nothing to draw until an image is loaded.
        if (originalBitmap == null) return;
        try {
            String text = editText.getText() != null ? editText.getText().toString().trim() : "";
            if (text.isEmpty()) {
                // With empty or whitespace-only text the untouched original is shown.
                ivPreview.setImageBitmap(originalBitmap);
                return;
            }

            // 预览用缩小版本（最大边 512px）加速
            int maxPreview = 512;
            // Takes the smaller ratio so the longest side fits 512, e.g. 2048x1024 gives min(0.25,
            // 0.5) = 0.25 and a 512x256 preview.
            float sf = Math.min((float) maxPreview / originalBitmap.getWidth(),
                    (float) maxPreview / originalBitmap.getHeight());
            // Smaller images are not upscaled; sf = 1 then also leaves the text size unscaled.
            if (sf >= 1f) sf = 1f;

            // Max(1, …) keeps a very thin image from scaling to a zero dimension.
            int pw = Math.max(1, (int)(originalBitmap.getWidth()  * sf));
            int ph = Math.max(1, (int)(originalBitmap.getHeight() * sf));

            Bitmap scaled = Bitmap.createScaledBitmap(originalBitmap, pw, ph, true);
            // Canvas needs a mutable bitmap, hence the ARGB_8888 copy; createScaledBitmap can
            // return the source itself when the size is unchanged, so only a distinct instance is
            // recycled.
            Bitmap preview = scaled.copy(Bitmap.Config.ARGB_8888, true);
            if (scaled != originalBitmap && !scaled.isRecycled()) scaled.recycle();

            // Passing sf keeps the text the same fraction of the image as in the saved full-size
            // version.
            drawWatermark(preview, text, sf);
            ivPreview.setImageBitmap(preview);

        } catch (Exception e) {
            // ignore
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 颜色弹窗
    // ═══════════════════════════════════════════════════════════════════

    private void showColorPicker() {
        // Twelve opaque colors, laid out as two rows of six.
        int[] colors = {
                0xFFFFFFFF, 0xFF000000, 0xFFF44336, 0xFFE91E63,
                0xFF9C27B0, 0xFF2196F3, 0xFF4CAF50, 0xFFFFEB3B,
                0xFFFF9800, 0xFF795548, 0xFF607D8B, 0xFFB0BEC5,
        };
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            // A new row starts at every sixth index; index 0 creates the first row, so row is
            // never null when a dot is added.
            if (i % 6 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); grid.addView(row); }
            View dot = new View(this);
            int size = dpToPx(36);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            dot.setLayoutParams(lp);
            dot.setBackground(createColorDot(color));
            dot.setOnClickListener(v -> {
                // The picked RGB is combined with the current opacity, but drawWatermark rebuilds
                // alpha from opacity, so only the RGB part affects drawing.
                watermarkColor = Color.argb((int)((float) opacity / 100f * 255f),
                        Color.red(color), Color.green(color), Color.blue(color));
                // The swatch shows the color fully opaque, independent of opacity.
                colorSwatch.setBackground(createColorDot(color));
                refreshPreview();
            });
            row.addView(dot);
        }

        // The color applies as soon as a dot is tapped; the positive button only closes the
        // dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle("选择水印颜色")
                .setView(grid)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Oval swatch with a 1px light grey outline so white remains visible on a light background.
     */
    private GradientDrawable createColorDot(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        gd.setStroke(1, 0xFFDDDDDD);
        return gd;
    }

    // ═══════════════════════════════════════════════════════════════════
    // 选图
    // ═══════════════════════════════════════════════════════════════════

    private void openGallery() {
        // The chosen image comes back through onActivityResult with PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or results without data are ignored.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) loadImage(uri);
        }
    }

    private void loadImage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The sample size comes from a separate bounds-only decode, because this stream can be
            // read only once.
            opts.inSampleSize = calculateSampleSize(uri);
            originalBitmap = BitmapFactory.decodeStream(is, null, opts);
            if (is != null) is.close();
            if (originalBitmap != null) {
                // The hint is hidden only after a successful decode.
                tvHint.setVisibility(View.GONE);
                refreshPreview();
            }
        } catch (Exception e) {
            // Any failure, including an unreadable URI, ends in this toast.
            Toasty.error(this, "加载失败", Toast.LENGTH_SHORT, true).show();
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 保存：在原图的全分辨率副本上叠加水印
    // ═══════════════════════════════════════════════════════════════════

    private void saveImage() {
        // Checks run in order: an image is loaded, text is present, and the bitmap has not been
        // recycled, since copying a recycled bitmap fails.
        if (originalBitmap == null) {
            Toasty.warning(this, "请先选择图片", Toast.LENGTH_SHORT, true).show();
            return;
        }
        String text = editText.getText() != null ? editText.getText().toString().trim() : "";
        if (text.isEmpty()) {
            Toasty.warning(this, "请输入水印内容", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (originalBitmap.isRecycled()) {
            Toasty.error(this, "图片已失效，请重新选择", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Disabling the button keeps a second save from starting while this one runs; every exit
        // path below re-enables it on the UI thread.
        btnSave.setEnabled(false);
        btnSave.setText("处理中...");

        // Captured so the worker uses the image and text from the moment of the click, even if the
        // user picks a new image meanwhile.
        final Bitmap src = originalBitmap;
        final String wmText = text;

        new Thread(() -> {
            try {
                // Draws on a full-size copy so originalBitmap stays clean for later previews and
                // saves; copy can return null, e.g. when memory runs out.
                Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
                if (out == null) {
                    runOnUiThread(() -> {
                        btnSave.setEnabled(true);
                        btnSave.setText("保存");
                        Toasty.error(this, "图片处理失败，请重新选图", Toast.LENGTH_SHORT, true).show();
                    });
                    return;
                }

                // Factor 1 gives the full size, e.g. 18 × density 3 = 54px text.
                drawWatermark(out, wmText, 1f);

                // The millisecond timestamp gives each save a distinct name.
                String fileName = "WM_" + System.currentTimeMillis() + ".jpg";
                boolean ok = saveBitmap(out, fileName);
                // Frees the large copy once it has been written.
                out.recycle();

                runOnUiThread(() -> {
                    btnSave.setEnabled(true);
                    btnSave.setText("保存");
                    if (ok) Toasty.success(this, "已保存到 Download/" + fileName, Toast.LENGTH_LONG, true).show();
                    else    Toasty.error(this,   "保存失败，请检查存储权限", Toast.LENGTH_SHORT, true).show();
                });

            } catch (Exception e) {
                // Shows the exception message, such as those thrown by saveBitmap, or a generic
                // text if it has none.
                runOnUiThread(() -> {
                    btnSave.setEnabled(true);
                    btnSave.setText("保存");
                    Toasty.error(this, e.getMessage() != null ? e.getMessage() : "保存失败", Toast.LENGTH_LONG, true).show();
                });
            }
        }).start();
    }

    // ═══════════════════════════════════════════════════════════════════
    // 水印渲染
    // ═══════════════════════════════════════════════════════════════════

    /**
     * @param bitmap     要绘制的目标 Bitmap
     * @param text       水印文字
     * @param sf         textSize 缩放系数（预览时 sf≤1，保存时 sf=1）
     */
    private void drawWatermark(Bitmap bitmap, String text, float sf) {
        // The bitmap must be mutable for drawing to succeed.
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int r = Color.red(watermarkColor);
        int g = Color.green(watermarkColor);
        int b = Color.blue(watermarkColor);
        // 50% gives (int)(0.5 × 255) = 127.
        int a = (int)((float) opacity / 100f * 255f);
        // The floor of 10 keeps the watermark faintly visible at 0%, and the cap of 255 guards
        // values above 100%.
        if (a < 10) a = 10;
        paint.setColor(Color.argb(Math.min(a, 255), r, g, b));

        float density = getResources().getDisplayMetrics().density;
        // E.g. 18 × density 3 × preview factor 0.25 = 13.5px.
        paint.setTextSize(textSize * density * sf);
        paint.setTextAlign(Paint.Align.CENTER);

        Rect tr = new Rect();
        // Measured pixel width of the text at this size drives the grid spacing.
        paint.getTextBounds(text, 0, text.length(), tr);
        float tw = tr.width();

        // 间距：小/中/大 分别为文字宽度的 2.5/3.5/5 倍，最小 80px
        float step = new float[]{2.5f * tw, 3.5f * tw, 5f * tw}[spacingMode];
        // The floor scales with sf, so it is 80px when saving and 20px in a preview with sf 0.25.
        if (step < 80f * sf) step = 80f * sf;

        int w = bitmap.getWidth(), h = bitmap.getHeight();

        canvas.save();
        // Rotates around the image center; text is then laid out on an unrotated grid inside the
        // rotated canvas.
        canvas.rotate(angleDeg, w / 2f, h / 2f);

        // Extends the grid by half the diagonal so the rotated rows still reach every corner, e.g.
        // 3000x4000 gives 2500.
        int overflow = (int) Math.sqrt(w * w + h * h) / 2;
        // Each text position is the center plus fx and fy, so x runs from cx - overflow to cx + w
        // + overflow.
        int cx = w / 2, cy = h / 2;

        boolean odd = false;
        for (float fy = -overflow; fy < h + overflow; fy += step) {
            // Every second row is shifted by half a step, giving a staggered brick pattern.
            float offset = odd ? step * 0.5f : 0f;
            for (float fx = -overflow + offset; fx < w + overflow; fx += step) {
                // Align.CENTER centers each string horizontally on x, and y is its baseline.
                canvas.drawText(text, cx + fx, cy + fy, paint);
            }
            odd = !odd;
        }

        // Removes the rotation saved above so later drawing on this canvas is unaffected.
        canvas.restore();
    }

    // ═══════════════════════════════════════════════════════════════════
    // 工具
    // ═══════════════════════════════════════════════════════════════════

    private int calculateSampleSize(Uri uri) {
        // With inJustDecodeBounds only the dimensions are read and no pixels are allocated; any
        // failure falls back to sample size 2.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opts);
            if (is != null) is.close();
            // The longest side picks the sample.
            int size = Math.max(opts.outWidth, opts.outHeight);
            // Doubles until the longest side divided by the sample is 2048 or less, e.g. 5000 goes
            // 1 → 2 (2500) → 4 (1250), giving 4.
            int sample = 1;
            while (size / sample > 2048) sample *= 2;
            return Math.max(sample, 1);
        } catch (Exception e) { return 2; }
    }

    /**
     * Returns true or throws; each failure step carries its own message, which saveImage shows in
     * a toast.
     */
    private boolean saveBitmap(Bitmap bitmap, String fileName) throws Exception {
        // From Android 10, the file is inserted through MediaStore into the Downloads collection,
        // so no direct file path is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri insertUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A null URI means the entry could not be created.
            if (insertUri == null) throw new Exception("无法创建文件");
            OutputStream out = getContentResolver().openOutputStream(insertUri);
            if (out == null) throw new Exception("无法打开输出流");
            // JPEG at quality 95, so transparency is not kept.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.close();
            if (!written) throw new Exception("图片写入失败");
        } else {
            // Earlier versions write straight to the public Downloads folder, which requires
            // storage write permission.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Creates the folder if it is missing.
            if (!dir.exists()) dir.mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            if (!written) throw new Exception("图片写入失败");
        }
        return true;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest, e.g. 4dp at density 2.625 gives 10.5 +
        // 0.5, which becomes 11.
        return (int)(dp * density + 0.5f);
    }
}
