/*
 * Lets the user pick a gallery image, shows it in a ColorPickerView, and displays the color the
 * view reports as a swatch, a hex string and an rgb() string. A copy button puts the hex string on
 * the clipboard. The picked image arrives in onActivityResult. loadImage then decodes it with a
 * sample size taken from a bounds-only first read of the same Uri, so the stream is opened twice.
 * The swatch and both labels are rebuilt together from the view's color callback.
 */
package com.jalrator.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;
import com.jalrator.util.ColorPickerView;

import es.dmoral.toasty.Toasty;

import java.io.InputStream;

public class color_picker extends BaseActivity {

    /**
     * Request code that ties the onActivityResult call back to openGallery.
     */
    private static final int PICK_IMAGE = 300;

    private ColorPickerView colorView;
    private MaterialButton btnPick, btnCopy;
    private View colorSwatch;
    private TextView tvColorHex, tvColorRgb;
    /**
     * Updated on each pick, but copyColor reads the hex label rather than this field.
     */
    private int currentColor = Color.BLACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_picker);

        colorView = findViewById(R.id.color_view);
        btnPick = findViewById(R.id.btn_pick);
        btnCopy = findViewById(R.id.btn_copy);
        colorSwatch = findViewById(R.id.color_swatch);
        tvColorHex = findViewById(R.id.tv_color_hex);
        tvColorRgb = findViewById(R.id.tv_color_rgb);

        findViewById(R.id.end).setOnClickListener(v -> finish());

        // The view calls back with the picked ARGB int, and the whole display is rebuilt from it
        // each time.
        colorView.setOnColorPickedListener(color -> {
            currentColor = color;
            updateColorDisplay(color);
        });

        btnPick.setOnClickListener(v -> openGallery());

        btnCopy.setOnClickListener(v -> copyColor());
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without an Intent.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                loadImage(uri);
            }
        }
    }

    private void loadImage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            // 限制尺寸避免 OOM
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size comes from a separate bounds-only decode, because the stream opened
            // above is consumed once it is decoded.
            int sampleSize = calculateSampleSize(uri);
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (is != null) is.close();

            // decodeStream returns null for data it cannot decode, which gets its own message
            // apart from thrown errors.
            if (bitmap != null) {
                colorView.setImageBitmap(bitmap);
            } else {
                Toasty.error(this, "无法加载图片", Toast.LENGTH_SHORT, true).show();
            }
        } catch (Exception e) {
            Toasty.error(this, "加载图片失败", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void updateColorDisplay(int color) {
        // 更新色块
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // The 8dp corner radius is converted to pixels; the stroke width of 1 is in raw pixels.
        gd.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        gd.setColor(color);
        gd.setStroke(1, 0xFFE0E0E0);
        colorSwatch.setBackground(gd);

        // HEX
        String hex = String.format("#%06X", (0xFFFFFF & color));
        // Masking drops the alpha byte so %06X gives six digits, e.g. 0xFF1A2B3C becomes #1A2B3C.
        tvColorHex.setText(hex);

        // RGB
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        tvColorRgb.setText(String.format("rgb(%d, %d, %d)", r, g, b));

        // 根据颜色亮度调整文字颜色
        double brightness = r * 0.299 + g * 0.587 + b * 0.114;
        // Weighted luma on a 0 to 255 scale picks the hex text color. Yellow (255,255,0) gives
        // about 225.9, above 160, so the text is dark. Only the hex label changes color.
        int textColor = brightness > 160.0 ? 0xFF212121 : 0xFFFFFFFF;
        tvColorHex.setTextColor(textColor);
    }

    private void copyColor() {
        // Copies whatever the hex label shows, so before any pick it copies the label's initial
        // text.
        String hex = tvColorHex.getText().toString();
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("color", hex);
        cm.setPrimaryClip(clip);
        Toasty.success(this, "已复制 " + hex, Toast.LENGTH_SHORT, true).show();
    }

    private int calculateSampleSize(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            if (is != null) is.close();

            // Doubles a power-of-two factor until the longer side fits in 2048, using integer
            // division. For 5000 px: 5000, then 2500, then 1250, so the result is 4.
            int maxDim = Math.max(options.outWidth, options.outHeight);
            int size = 1;
            while (maxDim / size > 2048) size *= 2;
            // If the bounds are unknown (-1), the loop never runs and 1 is returned.
            return Math.max(size, 1);
        } catch (Exception e) {
            return 2; // 默认二次采样
        }
    }
}
