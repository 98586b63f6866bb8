/*
 * Lets the user pick a gallery image, cut it into pieces with a GridCutterView, preview the first
 * nine pieces in a three-by-three grid and save them as JPEGs under Downloads. Control runs from
 * the pick button through onActivityResult to loadImage, which hands a downsampled bitmap to the
 * view and resets the screen. doCrop then stores the pieces in croppedPieces, which both
 * showPreview and exportPieces read. Preview and export buttons appear only after a successful
 * crop, and loading a new image hides them again and clears croppedPieces. Export writes files on
 * a background thread and reports the count back on the UI thread.
 */
package com.jalrator.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;
import com.jalrator.util.GridCutterView;

import es.dmoral.toasty.Toasty;

import java.io.InputStream;

public class grid_cutter extends BaseActivity {

    private GridCutterView gridView;
    private MaterialButton btnPick;
    private MaterialButton btnCrop;
    private MaterialButton btnPreview;
    private MaterialButton btnExport;
    private View cutterArea;
    private View previewArea;
    private TextView tvHint;
    private LinearLayout previewRow1;
    private LinearLayout previewRow2;
    private LinearLayout previewRow3;

    /**
     * Request code checked in onActivityResult, so results from other launches are ignored.
     */
    private static final int PICK_IMAGE = 100;

    /**
     * Pieces from the last crop; null until doCrop succeeds and set back to null whenever a new
     * image loads, so preview and export never work on pieces of an older image.
     */
    private Bitmap[] croppedPieces;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_cutter);

        gridView = findViewById(R.id.grid_view);
        btnPick = findViewById(R.id.btn_pick);
        btnCrop = findViewById(R.id.btn_crop);
        btnPreview = findViewById(R.id.btn_preview);
        btnExport = findViewById(R.id.btn_export);
        cutterArea = findViewById(R.id.cutter_area);
        previewArea = findViewById(R.id.preview_area);
        tvHint = findViewById(R.id.tv_hint);
        previewRow1 = findViewById(R.id.preview_row1);
        previewRow2 = findViewById(R.id.preview_row2);
        previewRow3 = findViewById(R.id.preview_row3);

        findViewById(R.id.end).setOnClickListener(v -> finish());
        btnPick.setOnClickListener(v -> openGallery());
        btnCrop.setOnClickListener(v -> doCrop());
        btnPreview.setOnClickListener(v -> showPreview());
        btnExport.setOnClickListener(v -> exportPieces());
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for this request with data is handled; a cancelled pick leaves
        // the current image and pieces untouched.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                loadImage(uri);
            }
        }
    }

    private void loadImage(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // calculateSampleSize opens and reads its own stream for the bounds pass, so the
            // stream opened above is still at its start for the full decode.
            opts.inSampleSize = calculateSampleSize(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
            if (is != null) is.close();
            // A null bitmap changes nothing on screen; only a decoded image resets the UI, and
            // exceptions end in the error toast.
            if (bitmap != null) {
                gridView.setImageBitmap(bitmap);
                tvHint.setVisibility(View.GONE);
                // Preview and export belong to the previous image, so they are hidden and the
                // pieces dropped until the user crops again.
                btnPreview.setVisibility(View.GONE);
                btnExport.setVisibility(View.GONE);
                previewArea.setVisibility(View.GONE);
                cutterArea.setVisibility(View.VISIBLE);
                croppedPieces = null;
            }
        } catch (Exception e) {
            Toasty.error(this, "加载图片失败", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Picks a power-of-two inSampleSize so the longer side of the decoded bitmap is at most 2048
     * px, reading only the dimensions first. Example: a 5000×3000 image gives maxDim 5000; 5000/1
     * and 5000/2 are above 2048, 5000/4 = 1250 stops the loop, so sample is 4 and the decode is
     * about 1250×750.
     */
    private int calculateSampleSize(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opts);
            if (is != null) is.close();
            int maxDim = Math.max(opts.outWidth, opts.outHeight);
            int sample = 1;
            while (maxDim / sample > 2048) {
                sample *= 2;
            }
            return sample;
        } catch (Exception e) {
            // Any failure while reading bounds falls back to halving both sides.
            return 2;
        }
    }

    private void doCrop() {
        // Cropping needs an image in the view; without one the user only gets a warning.
        if (gridView.getSourceBitmap() == null) {
            Toasty.warning(this, "请先选择图片", Toast.LENGTH_SHORT, true).show();
            return;
        }
        croppedPieces = gridView.cropNinePieces();
        // A null or empty result counts as failure; any non-empty array reveals preview and
        // export, which then require at least nine pieces.
        if (croppedPieces != null && croppedPieces.length != 0) {
            Toasty.success(this, "裁剪完成，点击预览查看效果", Toast.LENGTH_SHORT, true).show();
            btnPreview.setVisibility(View.VISIBLE);
            btnExport.setVisibility(View.VISIBLE);
        } else {
            Toasty.error(this, "裁剪失败", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void showPreview() {
        // Preview reads indexes 0 to 8, so fewer than nine pieces is treated as not cropped yet.
        if (croppedPieces == null || croppedPieces.length < 9) {
            Toasty.warning(this, "请先确认裁剪", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Swaps the cutter for the preview; loadImage swaps them back.
        cutterArea.setVisibility(View.GONE);
        previewArea.setVisibility(View.VISIBLE);

        // Rows are emptied first so pressing preview again rebuilds the grid instead of appending
        // a second set of cells.
        previewRow1.removeAllViews();
        previewRow2.removeAllViews();
        previewRow3.removeAllViews();

        LinearLayout[] rows = { previewRow1, previewRow2, previewRow3 };

        // Each cell is 28% of the screen width so three cells plus margins fit a row; on a 1080 px
        // screen that is 302 px per cell, 906 px plus 12 px of margins.
        int imgSize = (int) (getResources().getDisplayMetrics().widthPixels * 0.28f);

        for (int i = 0; i < 9; i++) {
            final Bitmap piece = croppedPieces[i];
            // Integer division maps pieces 0–2 to the first row, 3–5 to the second and 6–8 to the
            // third, in reading order.
            final LinearLayout currentRow = rows[i / 3];

            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imgSize, imgSize);
            lp.setMargins(2, 2, 2, 2);
            FrameLayout cell = new FrameLayout(this);
            cell.setLayoutParams(lp);
            // A null piece still gets an empty cell, keeping the grid positions and numbers
            // aligned.
            if (piece != null) iv.setImageBitmap(piece);
            cell.addView(iv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            currentRow.addView(cell);

            // 序号标签
            TextView tv = new TextView(this);
            // Labels are 1-based, matching the exported names piece_1 to piece_9.
            tv.setText(String.valueOf(i + 1));
            tv.setTextSize(10);
            // Half-transparent white text on a quarter-opaque black background keeps the number
            // readable without hiding the piece.
            tv.setTextColor(0x80FFFFFF);
            tv.setBackgroundColor(0x40000000);
            tv.setPadding(4, 1, 4, 1);
            // Added after the image so the FrameLayout draws the label on top, in its top-left
            // corner.
            cell.addView(tv);
        }
    }

    private void exportPieces() {
        if (croppedPieces == null || croppedPieces.length < 9) {
            Toasty.warning(this, "请先确认裁剪", Toast.LENGTH_SHORT, true).show();
            return;
        }

        // Captured into a local so the thread keeps saving the same set even if croppedPieces is
        // replaced or cleared meanwhile.
        final Bitmap[] pieces = croppedPieces;
        new Thread(() -> {
            // One timestamped folder per export keeps repeated exports apart.
            String dirName = "GridCut_" + System.currentTimeMillis();
            int saved = 0;
            // Null pieces and failed saves are not counted, so the toast reports how many of the
            // nine were actually written.
            for (int i = 0; i < 9; i++) {
                Bitmap piece = pieces[i];
                if (piece != null) {
                    if (saveBitmap(piece, dirName + "/piece_" + (i + 1) + ".jpg")) {
                        saved++;
                    }
                }
            }
            final int finalSaved = saved;
            // Toasts must be shown on the UI thread, so the final count is posted back.
            runOnUiThread(() -> Toasty.success(this, "已导出 " + finalSaved + "/9 张到 Download/" + dirName,
                    Toast.LENGTH_LONG, true).show());
        }).start();
    }

    /**
     * Writes one JPEG at quality 95 under Downloads, splitting relativePath at its last slash into
     * folder and file name; for example "GridCut_123/piece_1.jpg" gives folder "GridCut_123" and
     * name "piece_1.jpg". Android 10 and later go through MediaStore, older versions through the
     * file API plus a media scan. Returns false on any exception or when the MediaStore insert
     * yields no Uri.
     */
    private boolean saveBitmap(Bitmap bitmap, String relativePath) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
                        relativePath.substring(relativePath.lastIndexOf('/') + 1));
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/" +
                        relativePath.substring(0, relativePath.lastIndexOf('/')));
                // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written;
                // it is set back to 0 at the end so the file becomes visible.
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

                android.net.Uri uri = getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return false;

                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
                if (os != null) os.close();

                // Cleared so the update changes only IS_PENDING and does not resend name, path and
                // type.
                values.clear();
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, values, null, null);
            } else {
                java.io.File dir = new java.io.File(
                        android.os.Environment.getExternalStoragePublicDirectory(
                                android.os.Environment.DIRECTORY_DOWNLOADS),
                        relativePath.substring(0, relativePath.lastIndexOf('/')));
                // mkdirs creates the export folder on the first piece; later pieces of the same
                // export find it existing.
                if (!dir.exists()) dir.mkdirs();

                java.io.File file = new java.io.File(dir,
                        relativePath.substring(relativePath.lastIndexOf('/') + 1));
                java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                // finally closes the stream even when compress throws; the exception still reaches
                // the outer catch and returns false.
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // Asks the media scanner to index the new file so it shows up in gallery and file
                // apps.
                android.content.Intent scanIntent = new android.content.Intent(
                        android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(android.net.Uri.fromFile(file));
                sendBroadcast(scanIntent);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
