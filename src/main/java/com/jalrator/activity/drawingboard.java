/*
 * Hosts a drawing screen that connects toolbar buttons and a brush-size slider to a DrawingView,
 * and adds dialogs for picking a background image or colour and for saving the canvas. onCreate
 * inflates the layout, initViews caches the widgets and syncs the brush size, and setListeners
 * attaches the handlers, so both must run after setContentView and in that order. The eraser flag
 * is shared state that the eraser button and the size slider keep in step with the view and the
 * button style. A background image goes from the picker launcher through a sampled decode and an
 * opacity dialog before it reaches the view; saving writes a PNG to the public Downloads folder.
 */
package com.jalrator.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jalrator.R;
import com.jalrator.util.DrawingView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class drawingboard extends BaseActivity {

    private DrawingView drawingView;
    private MaterialButton btnUndo;
    private MaterialButton btnRedo;
    private MaterialButton btnEraser;
    private MaterialButton btnClear;
    private MaterialButton btnSave;
    private MaterialButton btnBgImage;
    private MaterialButton btnBgColor;
    private MaterialButton btnBgClear;
    private SeekBar seekBarPenSize;
    private TextView tvPenSize;

    /**
     * Mirrors whether the DrawingView is in eraser mode; each place that flips it also calls
     * setEraserMode and updateEraserUI, so the flag, the view and the button look stay in
     * agreement.
     */
    private boolean isEraserActive = false;

    // Activity Result API 用于选择图片
    private final ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The launcher is registered as a field initializer, so registration happens
                // before the activity starts, which the Activity Result API requires; a result is
                // used only when the picker returned OK with a non-null data URI, otherwise the
                // pick is ignored.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    if (imageUri != null) {
                        loadAndSetBackground(imageUri);
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawingboard);

        // Views can be looked up only after setContentView, and the listeners use the fields that
        // initViews fills, so initViews must run first.
        initViews();
        setListeners();
    }

    private void initViews() {
        drawingView = findViewById(R.id.drawing_view);
        btnUndo = findViewById(R.id.btn_undo);
        btnRedo = findViewById(R.id.btn_redo);
        btnEraser = findViewById(R.id.btn_eraser);
        btnClear = findViewById(R.id.btn_clear);
        btnSave = findViewById(R.id.btn_save);
        btnBgImage = findViewById(R.id.btn_bg_image);
        btnBgColor = findViewById(R.id.btn_bg_color);
        btnBgClear = findViewById(R.id.btn_bg_clear);
        seekBarPenSize = findViewById(R.id.seekbar_pen_size);
        tvPenSize = findViewById(R.id.tv_pen_size);

        // 返回按钮
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 设置笔触监听
        drawingView.setOnStrokeListener(this::updateUndoRedoState);

        // 初始化画笔大小显示
        tvPenSize.setText("大小: " + (seekBarPenSize.getProgress() + 1));
        // The slider is zero-based, so progress is offset by one to keep the brush size at least
        // 1; progress 0 shows "1" and sends size 1, the same mapping onProgressChanged uses later.
        drawingView.setBrushSize(seekBarPenSize.getProgress() + 1);
    }

    private void setListeners() {
        // 撤销
        btnUndo.setOnClickListener(v -> {
            // Button enabled state is refreshed after each undo or redo; the toast branch runs
            // only when the view reports nothing to undo although the button was still tappable.
            if (drawingView.canUndo()) {
                drawingView.undo();
                updateUndoRedoState();
            } else {
                Toasty.info(this, "没有可撤销的操作", Toast.LENGTH_SHORT, true).show();
            }
        });

        // 恢复
        btnRedo.setOnClickListener(v -> {
            if (drawingView.canRedo()) {
                drawingView.redo();
                updateUndoRedoState();
            } else {
                Toasty.info(this, "没有可恢复的操作", Toast.LENGTH_SHORT, true).show();
            }
        });

        // 橡皮擦切换
        btnEraser.setOnClickListener(v -> {
            // Each tap toggles the mode, and both the view and the button styling are updated from
            // the same flag.
            isEraserActive = !isEraserActive;
            drawingView.setEraserMode(isEraserActive);
            updateEraserUI();
        });

        // 清空画板
        btnClear.setOnClickListener(v -> {
            // An empty board skips the confirmation dialog; otherwise clearing happens only in the
            // positive callback, and the undo and redo buttons are resynced after it.
            if (drawingView.isEmpty()) {
                Toasty.info(this, "画板为空，无需清空", Toast.LENGTH_SHORT, true).show();
                return;
            }
            new MaterialAlertDialogBuilder(this)
                    .setTitle("提示")
                    .setMessage("确定要清空画板吗？")
                    .setPositiveButton("确定", (dialog, which) -> {
                        drawingView.clearCanvas();
                        updateUndoRedoState();
                        Toasty.success(this, "已清空", Toast.LENGTH_SHORT, true).show();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });

        // 保存
        btnSave.setOnClickListener(v -> saveImage());

        // 选择背景图片
        btnBgImage.setOnClickListener(v -> pickBackgroundImage());

        // 选择背景颜色
        btnBgColor.setOnClickListener(v -> showColorPickerDialog());

        // 清除背景
        btnBgClear.setOnClickListener(v -> {
            drawingView.clearBackground();
            Toasty.success(this, "背景已重置", Toast.LENGTH_SHORT, true).show();
        });

        // 画笔大小调节
        seekBarPenSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the slider also leaves eraser mode, so the new size applies to the pen
                // rather than the eraser, and the toggle button returns to its unselected look.
                int actualSize = progress + 1;
                tvPenSize.setText("大小: " + actualSize);
                drawingView.setBrushSize(actualSize);
                // 退出橡皮擦模式
                if (isEraserActive) {
                    isEraserActive = false;
                    drawingView.setEraserMode(false);
                    updateEraserUI();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void updateUndoRedoState() {
        // Called from the stroke listener and after undo, redo and clear, so the buttons follow
        // the view's history after each of these changes.
        btnUndo.setEnabled(drawingView.canUndo());
        btnRedo.setEnabled(drawingView.canRedo());
    }

    private void updateEraserUI() {
        // The selected look uses the theme primary colour as background, 30% view alpha and a
        // white icon; the unselected look resets the background, the alpha and the icon tint.
        if (isEraserActive) {
            // 使用主题色作为选中背景
            int colorPrimary = getThemeColor(com.google.android.material.R.attr.colorPrimary);
            btnEraser.setBackgroundColor(colorPrimary);
            btnEraser.setAlpha(0.3f);
            btnEraser.setIconTintResource(android.R.color.white);
        } else {
            btnEraser.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            btnEraser.setAlpha(1.0f);
            btnEraser.setIconTint(null);
        }
    }

    private int getThemeColor(int attr) {
        android.util.TypedValue typedValue = new android.util.TypedValue();
        // With resolveRefs set to true, references are followed, and data then holds the colour
        // value for a colour attribute; if the theme does not define the attribute, black is
        // returned.
        if (getTheme().resolveAttribute(attr, typedValue, true)) {
            return typedValue.data;
        }
        return Color.BLACK;
    }

    // ===== 背景图片选择 =====

    private void pickBackgroundImage() {
        // Any exception while launching, such as no app handling the pick intent, is caught and
        // shown as an error toast instead of crashing the screen.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            pickImageLauncher.launch(intent);
        } catch (Exception e) {
            Toasty.error(this, "无法打开图片选择器", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void loadAndSetBackground(Uri imageUri) {
        try {
            // The larger side of the view bounds the decode, so the image is not decoded far
            // larger than the canvas; before layout both sides are 0, so 2048 is used as the bound
            // instead.
            int maxSize = Math.max(drawingView.getWidth(), drawingView.getHeight());
            if (maxSize <= 0) {
                // 视图尚未布局时使用默认大小
                maxSize = 2048;
            }

            // A null bitmap means decodeSampledBitmap failed; a non-null one is owned by the alpha
            // dialog from here on, which either hands it to the view or recycles it.
            Bitmap srcBitmap = decodeSampledBitmap(imageUri, maxSize);
            if (srcBitmap != null) {
                // 询问透明度
                showBgAlphaDialog(srcBitmap);
            } else {
                Toasty.error(this, "无法加载图片", Toast.LENGTH_SHORT, true).show();
            }
        } catch (Exception e) {
            Toasty.error(this, "加载图片失败：" + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    private Bitmap decodeSampledBitmap(Uri imageUri, int targetSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options without allocating pixels; the
            // stream is then closed and reopened because that decode has consumed it.
            options.inJustDecodeBounds = true;
            InputStream input = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // 计算采样率
            int sampleSize = 1;
            // The sample size doubles while both scaled sides still exceed twice the target, so it
            // stops as soon as either side is at or below that limit. Example: 8000x6000 with
            // target 1080 (limit 2160) goes 1, then 2 (4000x3000), then 4 (2000x1500), and stops
            // at 4.
            while (options.outWidth / sampleSize > targetSize * 2
                    && options.outHeight / sampleSize > targetSize * 2) {
                sampleSize *= 2;
            }

            // The second pass decodes the real pixels at the chosen power-of-two sample size.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            input = getContentResolver().openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (Exception e) {
            // Any exception in either pass, including opening or closing a stream, yields null
            // instead of propagating to the caller.
            return null;
        }
    }

    private void showBgAlphaDialog(Bitmap srcBitmap) {
        int padding = dpToPx(16);
        int smallPadding = dpToPx(8);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, smallPadding, padding, smallPadding);

        // 提示文字
        TextView tvHint = new TextView(this);
        tvHint.setText("拖动滑块调整背景图片透明度");
        tvHint.setTextSize(14);
        layout.addView(tvHint);

        // 透明度滑块
        SeekBar seekBarAlpha = new SeekBar(this);
        seekBarAlpha.setMax(100);
        seekBarAlpha.setProgress(80);
        LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        seekbarParams.topMargin = smallPadding;
        layout.addView(seekBarAlpha, seekbarParams);

        // 透明度值显示
        TextView tvAlphaValue = new TextView(this);
        tvAlphaValue.setText("透明度: 80%");
        tvAlphaValue.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = smallPadding / 2;
        layout.addView(tvAlphaValue, valueParams);

        // A one-element array lets the slider listener update a value that the positive callback
        // later reads, since lambdas can capture only effectively final locals.
        final int[] currentAlphaPercent = {80};

        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentAlphaPercent[0] = progress;
                tvAlphaValue.setText("透明度: " + progress + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The bitmap is recycled when the user taps cancel or dismisses the dialog by cancelling
        // it; only the positive path passes it on to the view.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("设置背景图片")
                .setView(layout)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The percent value is mapped to a 0–255 alpha and truncated: the default 80
                    // gives 80/100*255 = 204, 100 gives 255 and 0 gives 0.
                    int alpha = (int) (currentAlphaPercent[0] / 100f * 255);
                    drawingView.setBackgroundImage(srcBitmap, alpha);
                    Toasty.success(this, "背景图片已设置", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", (dialog, which) -> srcBitmap.recycle())
                .setOnCancelListener(dialog -> srcBitmap.recycle());

        builder.show();
    }

    // ===== 颜色选择器 =====

    // 预设颜色列表
    private static final int[] PRESET_COLORS = {
            0xFFFFFFFF, // 白
            0xFF000000, // 黑
            0xFFF44336, // 红
            0xFFE91E63, // 粉
            0xFF9C27B0, // 紫
            0xFF673AB7, // 深紫
            0xFF3F51B5, // 靛蓝
            0xFF2196F3, // 蓝
            0xFF03A9F4, // 浅蓝
            0xFF00BCD4, // 青
            0xFF009688, // 蓝绿
            0xFF4CAF50, // 绿
            0xFF8BC34A, // 浅绿
            0xFFCDDC39, // 青柠
            0xFFFFEB3B, // 黄
            0xFFFFC107, // 琥珀
            0xFFFF9800, // 橙
            0xFFFF5722, // 深橙
            0xFF795548, // 棕
            0xFF9E9E9E, // 灰
            0xFF607D8B, // 蓝灰
            0xFFFCE4EC, // 浅粉
            0xFFE8EAF6, // 浅靛蓝
            0xFFE0F2F1, // 浅青
    };

    /**
     * Builds a scrollable dialog with a preview circle, a grid of the 24 preset colours in rows of
     * 6 (4 rows) and a 0–255 alpha slider; the colour and the alpha are tracked separately and
     * combined only when confirmed.
     */
    private void showColorPickerDialog() {
        int padding = dpToPx(16);
        int smallPadding = dpToPx(8);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, smallPadding, padding, smallPadding);

        // 颜色色块大小和间距
        int colorSize = dpToPx(38);
        int cellMargin = dpToPx(3);

        // 预览
        FrameLayout previewContainer = new FrameLayout(this);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(56));
        previewParams.bottomMargin = smallPadding;
        previewContainer.setBackgroundColor(0xFFE0E0E0);
        layout.addView(previewContainer, previewParams);

        // 预览圆形
        View previewCircle = new View(this);
        int previewSize = dpToPx(36);
        FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(previewSize, previewSize);
        circleParams.gravity = Gravity.CENTER;
        previewCircle.setBackground(createCircleDrawable(0xFF6200EE, 255));
        previewContainer.addView(previewCircle, circleParams);

        // 选中的颜色
        final int[] selectedColor = {0xFF6200EE};
        // Alpha starts fully opaque, matching the slider's initial progress of 255; the selected
        // colour starts at the value first drawn in the preview, and that value is used if no cell
        // is tapped.
        final int[] currentAlpha = {255};

        // 颜色网格
        LinearLayout colorGrid = new LinearLayout(this);
        colorGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = smallPadding;
        layout.addView(colorGrid, gridParams);

        // 生成颜色行
        int itemPerRow = 6;
        // The variable row is the start index of each row and steps by itemPerRow; the inner bound
        // clips the last row when the count is not a multiple of 6, so with 24 colours every row
        // is full.
        for (int row = 0; row < PRESET_COLORS.length; row += itemPerRow) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER);

            for (int col = row; col < Math.min(row + itemPerRow, PRESET_COLORS.length); col++) {
                // The colour is captured per cell, so each click listener keeps its own colour;
                // tapping a cell redraws the preview with the current slider alpha, not the cell's
                // opaque alpha.
                final int color = PRESET_COLORS[col];
                View colorCell = new View(this);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(colorSize, colorSize);
                cellParams.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
                colorCell.setBackground(createCircleDrawable(color, 255));

                colorCell.setOnClickListener(v -> {
                    selectedColor[0] = color;
                    previewCircle.setBackground(createCircleDrawable(color, currentAlpha[0]));
                });

                rowLayout.addView(colorCell, cellParams);
            }
            colorGrid.addView(rowLayout);
        }

        // 透明度滑块
        TextView tvAlpha = new TextView(this);
        tvAlpha.setText("透明度");
        tvAlpha.setTextSize(12);
        LinearLayout.LayoutParams alphaLabelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        alphaLabelParams.topMargin = smallPadding;
        layout.addView(tvAlpha, alphaLabelParams);

        SeekBar seekBarAlpha = new SeekBar(this);
        seekBarAlpha.setMax(255);
        seekBarAlpha.setProgress(255);
        layout.addView(seekBarAlpha);
        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentAlpha[0] = progress;
                previewCircle.setBackground(createCircleDrawable(selectedColor[0], progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        scrollView.addView(layout);

        new MaterialAlertDialogBuilder(this)
                .setTitle("选择背景颜色")
                .setView(scrollView)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The slider alpha replaces the preset's top byte, and the preset's lower 24
                    // RGB bits are kept; for example, alpha 128 (0x80) with 0xFF2196F3 gives
                    // 0x802196F3. With alpha above 127 the shifted value is a negative int, which
                    // is still a valid ARGB colour.
                    int finalColor = (currentAlpha[0] << 24) | (selectedColor[0] & 0xFFFFFF);
                    drawingView.setBackgroundFillColor(finalColor);
                    Toasty.success(this, "背景颜色已设置", Toast.LENGTH_SHORT, true).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private android.graphics.drawable.ShapeDrawable createCircleDrawable(int color, int alpha) {
        android.graphics.drawable.ShapeDrawable circle = new android.graphics.drawable.ShapeDrawable(new OvalShape());
        // setAlpha runs after setColor because setColor also sets the paint alpha from the
        // colour's top byte, so the explicit alpha has to override it.
        circle.getPaint().setColor(color);
        circle.getPaint().setAlpha(alpha);
        circle.getPaint().setAntiAlias(true);
        return circle;
    }

    private int dpToPx(int dp) {
        // The cast truncates the float result toward zero; for example, 16dp at density 2.625
        // gives 42 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // ===== 保存功能 =====

    private void saveImage() {
        Bitmap bitmap = drawingView.getBitmap();
        // A null or already recycled bitmap cannot be compressed, so saving stops here; after this
        // check, the finally block recycles the bitmap on every path, whether the save succeeds or
        // fails.
        if (bitmap == null || bitmap.isRecycled()) {
            Toasty.error(this, "保存失败：画板未初始化", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Millisecond timestamp names keep successive saves from colliding, unless two saves
        // happen in the same millisecond.
        String fileName = System.currentTimeMillis() + ".png";

        try {
            // From Android 10 on, the file is inserted through MediaStore into Downloads via
            // RELATIVE_PATH, without a direct file path; older versions write straight into the
            // public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "image/png");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        // A false return from compress is turned into an exception, so it reaches
                        // the shared catch and shows the same error toast as an I/O failure.
                        boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        if (!written) throw new Exception("图片写入失败");
                        Toasty.success(this, "已保存到 Download/" + fileName, Toast.LENGTH_LONG, true).show();
                    }
                } else {
                    Toasty.error(this, "保存失败：无法创建文件", Toast.LENGTH_SHORT, true).show();
                }
            } else {
                // 旧版 Android 使用 File
                File downloadsDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                File file = new File(downloadsDir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                if (!written) throw new Exception("图片写入失败");
                Toasty.success(this, "已保存到 Download/" + fileName, Toast.LENGTH_LONG, true).show();
            }
        } catch (Exception e) {
            Toasty.error(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        } finally {
            bitmap.recycle();
        }
    }
}
