/*
 * Builds a QR code image from typed text with a chosen color, size and optional centered logo,
 * previews it, and can write it as a PNG into the Downloads collection. The current color sits in
 * qrCodeColor and is set by the color chips or the custom hex dialog. The picked logo sits in
 * logoBitmap, and the latest image sits in qrcodeBitmap. Generating encodes the text with ZXing
 * and paints each module into a pixel array; when a logo is set it then calls addLogo, which uses
 * createRoundedBitmap. Saving writes the bitmap from the last successful generation, and onDestroy
 * recycles it.
 */
package com.jalrator.activity;

import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.jalrator.R;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class qrcode extends BaseActivity {

    private TextInputEditText etContent;
    private ChipGroup chipGroupColor;
    private MaterialButton btnPickColor;
    private MaterialButton btnSelectLogo;
    private MaterialButton btnRemoveLogo;
    private ShapeableImageView ivLogoPreview;
    private Slider sliderSize;
    private TextView tvSizeValue;
    private MaterialButton btnGenerate;
    private MaterialButton btnSave;
    private ImageView ivQrcode;
    private MaterialCardView cardPreview;

    /**
     * Pixel color for dark modules. Light modules are always white.
     */
    private int qrCodeColor = Color.BLACK;
    /**
     * Full-size decoded logo. When it is null, no logo is drawn.
     */
    private Bitmap logoBitmap;
    /**
     * Most recent generated image, shown in the preview and written by the save button. It stays
     * null until the first successful generation, so saving does nothing before that.
     */
    private Bitmap qrcodeBitmap;

    /**
     * Registered in a field initializer so the registration happens before the activity starts,
     * which the activity result API requires.
     */
    private final ActivityResultLauncher<String> logoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    try {
                        // The full bitmap is decoded for drawing, while Glide loads the same uri
                        // separately just for the preview. A decode failure leaves the previous
                        // logoBitmap in place and shows the exception message.
                        logoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        Glide.with(qrcode.this).load(uri).into(ivLogoPreview);
                        btnRemoveLogo.setVisibility(View.VISIBLE);
                        Toasty.success(this, "Logo已选择", Toast.LENGTH_SHORT, true).show();
                    } catch (Exception e) {
                        Toasty.error(this, "Logo加载失败: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.qrcode);

        initViews();
        initColorChips();
        setListeners();
    }

    private void initViews() {
        etContent = findViewById(R.id.et_content);
        chipGroupColor = findViewById(R.id.chip_group_color);
        btnPickColor = findViewById(R.id.btn_pick_color);
        btnSelectLogo = findViewById(R.id.btn_select_logo);
        btnRemoveLogo = findViewById(R.id.btn_remove_logo);
        ivLogoPreview = findViewById(R.id.iv_logo_preview);
        sliderSize = findViewById(R.id.slider_size);
        tvSizeValue = findViewById(R.id.tv_size_value);
        btnGenerate = findViewById(R.id.btn_generate);
        btnSave = findViewById(R.id.btn_save);
        ivQrcode = findViewById(R.id.iv_qrcode);
        cardPreview = findViewById(R.id.card_preview);
        findViewById(R.id.end).setOnClickListener(v -> finish());

        // 默认使用主题色
        qrCodeColor = main.colorPrimary != 0 ? main.colorPrimary : Color.BLACK;
        // Shows the slider's starting value truncated to whole pixels. The change listener added
        // in setListeners keeps the label updated afterwards.
        tvSizeValue.setText((int) sliderSize.getValue() + "px");
    }

    private void initColorChips() {
        String[] colorNames = {"主题色", "黑色", "深蓝", "红色", "绿色", "橙色", "紫色"};
        // Parallel to colorNames: entry i labels colorValues[i], so the two arrays must keep the
        // same length.
        int[] colorValues = {
                main.colorPrimary != 0 ? main.colorPrimary : Color.parseColor("#6200EE"),
                Color.parseColor("#000000"),
                Color.parseColor("#1565C0"),
                Color.parseColor("#CF253D"),
                Color.parseColor("#2E7D32"),
                Color.parseColor("#EF6C00"),
                Color.parseColor("#7B1FA2")
        };

        for (int i = 0; i < colorNames.length; i++) {
            Chip chip = new Chip(this);
            chip.setText(colorNames[i]);
            chip.setCheckable(true);
            chip.setId(View.generateViewId());
            // The color travels on the chip's tag and is read back in the checked-state listener
            // below.
            chip.setTag(colorValues[i]);

            // 默认文字颜色取主题的colorOnSurface
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true);
            // typedValue.data holds the resolved colorOnSurface, which becomes the text color for
            // the black chip.
            int textColor = typedValue.data;

            // The background is the chip's color at alpha 40 of 255, about 16% opacity. Only pure
            // black gives argb(40, 0, 0, 0), and that case is swapped for an opaque light grey.
            int bgColor = Color.argb(40, Color.red(colorValues[i]),
                    Color.green(colorValues[i]), Color.blue(colorValues[i]));
            if (bgColor == Color.argb(40, 0, 0, 0)) {
                bgColor = Color.parseColor("#E0E0E0");
            }

            // 设置Chip背景色
            ColorStateList csl = new ColorStateList(
                    new int[][]{new int[]{}},
                    new int[]{bgColor}
            );
            chip.setChipBackgroundColor(csl);
            // Each chip uses its own color for its text, except black, which takes the theme's
            // colorOnSurface.
            chip.setTextColor(colorValues[i] != Color.BLACK ? colorValues[i] : textColor);
            chip.setCheckedIconVisible(false);

            if (i == 0) {
                // This check runs before the listener below is attached, so it does not set
                // qrCodeColor. The starting color comes from initViews.
                chip.setChecked(true);
            }
            chipGroupColor.addView(chip);
        }

        // ChipGroup选中监听
        chipGroupColor.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty list, as after clearCheck in the custom color dialog, leaves qrCodeColor
            // unchanged. This is how a custom color survives deselecting the chips.
            if (!checkedIds.isEmpty()) {
                // Only the first checked id is used.
                int checkedId = checkedIds.get(0);
                Chip checkedChip = group.findViewById(checkedId);
                if (checkedChip != null && checkedChip.getTag() instanceof Integer) {
                    qrCodeColor = (int) checkedChip.getTag();
                }
            }
        });
    }

    private void setListeners() {
        // 自定义颜色
        btnPickColor.setOnClickListener(v -> showCustomColorDialog());

        // 选择Logo
        btnSelectLogo.setOnClickListener(v -> logoPickerLauncher.launch("image/*"));

        // 移除Logo
        btnRemoveLogo.setOnClickListener(v -> {
            // Clearing logoBitmap only affects the next generation. An image that was already
            // generated keeps its logo.
            logoBitmap = null;
            ivLogoPreview.setImageDrawable(null);
            btnRemoveLogo.setVisibility(View.GONE);
            Toasty.info(this, "Logo已移除", Toast.LENGTH_SHORT, true).show();
        });

        // 尺寸滑块
        sliderSize.addOnChangeListener((slider, value, fromUser) ->
                tvSizeValue.setText((int) value + "px"));

        // 生成二维码
        btnGenerate.setOnClickListener(v -> {
            // Reads the text null-safely. Input that is only whitespace counts as empty.
            String content = etContent.getText() != null ? etContent.getText().toString().trim() : "";
            if (content.isEmpty()) {
                Toasty.warning(this, "请输入二维码内容！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            // The slider value is truncated to whole pixels and used as both width and height.
            generateQRCode(content, (int) sliderSize.getValue());
        });

        // 保存
        btnSave.setOnClickListener(v -> {
            // Nothing happens until a code has been generated.
            if (qrcodeBitmap != null) {
                saveToDownloads(qrcodeBitmap);
            }
        });
    }

    private void showCustomColorDialog() {
        EditText input = new EditText(this);
        input.setHint("#FF6200EE");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);

        TextInputLayout inputLayout = new TextInputLayout(this);
        inputLayout.setHint("输入十六进制颜色值");
        inputLayout.setBoxCornerRadii(12, 12, 12, 12);
        inputLayout.addView(input);
        FrameLayout container = new FrameLayout(this);
        // Converts 24 dp to pixels for the horizontal padding, e.g. 72 px at density 3. The top
        // padding of 16 is raw pixels.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, 16, padding, 0);
        container.addView(inputLayout);

        new MaterialAlertDialogBuilder(this)
                .setTitle("自定义二维码颜色")
                .setView(container)
                .setPositiveButton("确定", (dialog, which) -> {
                    String colorStr = input.getText().toString().trim();
                    if (colorStr.isEmpty()) {
                        Toasty.warning(this, "请输入颜色值！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }
                    // A missing '#' is added, so FF6200EE becomes #FF6200EE. Color.parseColor
                    // accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
                    // anything else, which the catch reports.
                    if (!colorStr.startsWith("#")) {
                        colorStr = "#" + colorStr;
                    }
                    try {
                        qrCodeColor = Color.parseColor(colorStr);
                        // The color is set first and the chips are cleared second. The listener
                        // then sees an empty selection and keeps the custom value.
                        chipGroupColor.clearCheck();
                        Toasty.success(this, "颜色已设置", Toast.LENGTH_SHORT, true).show();
                    } catch (IllegalArgumentException e) {
                        Toasty.error(this, "无效的颜色值，示例: #FF6200EE", Toast.LENGTH_SHORT, true).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void generateQRCode(String content, int size) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets non-ASCII text such as Chinese be encoded. MARGIN is the quiet zone
            // around the code, measured in modules.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            // Level H lets a reader recover about 30% of damaged codewords, which leaves room for
            // the centered logo to cover modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // Throws for content that does not fit a QR code or for an invalid size. The catch
            // below shows the message.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            // 逐像素设置Bitmap
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major layout puts pixel (x, y) at y * size + x, so at size 300 pixel
                    // (10, 2) is index 610.
                    pixels[y * size + x] = bitMatrix.get(x, y) ? qrCodeColor : Color.WHITE;
                }
            }

            if (qrcodeBitmap != null && !qrcodeBitmap.isRecycled()) {
                qrcodeBitmap.recycle();
            }
            qrcodeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The stride equals size because each run of size pixels is exactly one bitmap row.
            qrcodeBitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            // 添加Logo
            if (logoBitmap != null) {
                // addLogo draws onto a copy and returns it, and qrcodeBitmap then refers to that
                // copy.
                qrcodeBitmap = addLogo(qrcodeBitmap, logoBitmap);
            }

            ivQrcode.setImageBitmap(qrcodeBitmap);
            cardPreview.setVisibility(View.VISIBLE);
            Toasty.success(this, "二维码生成成功！", Toast.LENGTH_SHORT, true).show();
        } catch (Exception e) {
            Toasty.error(this, "生成失败: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 将Logo叠加到二维码中间
     */
    private Bitmap addLogo(Bitmap qrCode, Bitmap logo) {
        // The logo is a fifth of the code's width. For 500 px this gives a 100 px logo at offset
        // 200, a white backing from 190 to 310 with corner radius 20, and a logo corner radius of
        // 15. Using x for both axes relies on the code being square.
        int qrSize = qrCode.getWidth();
        int logoSize = qrSize / 5;
        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);

        // Works on a mutable copy, so nothing is drawn on the input bitmap.
        Bitmap result = qrCode.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        float x = (qrSize - logoSize) / 2f;
        float padding = logoSize * 0.1f;

        // 白色圆角背景
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(
                x - padding, x - padding,
                x + logoSize + padding, x + logoSize + padding,
                padding * 2, padding * 2, bgPaint);

        // 绘制圆角Logo
        Bitmap roundedLogo = createRoundedBitmap(scaledLogo, logoSize * 0.15f);
        canvas.drawBitmap(roundedLogo, x, x, null);

        // 回收临时缩放bitmap
        if (scaledLogo != roundedLogo && scaledLogo != logo) {
            scaledLogo.recycle();
        }
        // Once drawn, its pixels are already on result.
        roundedLogo.recycle();

        return result;
    }

    /**
     * 创建圆角图片
     */
    private Bitmap createRoundedBitmap(Bitmap source, float radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Center-crops to the shorter side: 120x80 gives minDim 80, cropX 20 and cropY 0. Here the
        // source is already square, so both offsets are 0.
        int minDim = Math.min(width, height);
        // 居中裁剪为正方形
        int cropX = (width - minDim) / 2;
        int cropY = (height - minDim) / 2;

        Bitmap output = Bitmap.createBitmap(minDim, minDim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, minDim, minDim);

        // The rounded rectangle acts as a mask. With SRC_IN the source is kept only where the mask
        // was drawn, which leaves the corners transparent.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(cropX, cropY, cropX + minDim, cropY + minDim), rect, paint);

        return output;
    }

    /**
     * 保存到Download文件夹（兼容Android 10+分区存储）
     */
    private void saveToDownloads(Bitmap bitmap) {
        try {
            // The millisecond timestamp keeps file names distinct between saves.
            String fileName = "QRCode_" + System.currentTimeMillis() + ".png";
            // From Android 10 on, the file goes into the Downloads collection through
            // RELATIVE_PATH. Older versions insert into the images collection with an absolute
            // DATA path in the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // try-with-resources closes the stream after compressing. If insert or
                    // openOutputStream returns null, nothing is written and no toast appears.
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            // PNG is lossless, so the quality value 100 is ignored.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            Toasty.success(this, "已保存到 Download/" + fileName, Toast.LENGTH_LONG, true).show();
                        }
                    }
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), fileName).getAbsolutePath());
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                            Toasty.success(this, "已保存到 Download/" + fileName, Toast.LENGTH_LONG, true).show();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Toasty.error(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRecycled check avoids a second recycle, and the reference is dropped afterwards.
        if (qrcodeBitmap != null && !qrcodeBitmap.isRecycled()) {
            qrcodeBitmap.recycle();
            qrcodeBitmap = null;
        }
    }
}
