/*
 * Tests the OCR screen end to end with real bitmaps under native graphics. A helper draws a white
 * PNG with black bars and answers the screen's gallery pick intent with it. Each test then taps
 * recognize and checks the text, the markdown tab, the clipboard and a file saved to Downloads;
 * two drawn bars come back as two recognised lines. The failure paths cover recognize with no
 * image, copy with nothing to copy, and an 8 by 8 page that is refused as too small.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.ocr_recognize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    /** Picks a PNG from the "gallery": a white page with the given dark bars (left, top, right, bottom). */
    private static void pick(ocr_recognize a, int w, int h, int[]... bars) throws IOException {
        // PNG is lossless, so the bars keep sharp black-on-white edges when the screen decodes the
        // file.
        Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        // Each bar is {left, top, right, bottom} in pixels; with no bars the page stays plain
        // white.
        for (int[] b : bars) canvas.drawRect(b[0], b[1], b[2], b[3], ink);
        // Written to the app cache so a file Uri can be handed back as the picked image; each call
        // overwrites page.png.
        File file = new File(a.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Screens.tap(a, R.id.btn_select_image);
        // The tap must have started an ACTION_PICK for a result; that intent is reused so the
        // answer matches the request.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // Answers the pick with RESULT_OK and the file Uri as data, the way a gallery would.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedImageIsReadCopiedAndSaved() throws IOException {
        ocr_recognize a = TestSupport.launch(ocr_recognize.class).get();
        // Two bars on a 200 by 100 page: 160 by 20 near the top and 100 by 20 below it.
        pick(a, 200, 100, new int[]{20, 10, 180, 30}, new int[]{20, 50, 120, 70});
        assertTrue(shown(a, R.id.iv_preview));
        assertTrue(!shown(a, R.id.tv_no_image));
        Screens.tap(a, R.id.btn_recognize);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        String result = text(a, R.id.tv_result);
        // The header gives the page size 200×100 and the line count 2 before the first line's
        // text.
        assertTrue(result, result.startsWith("图片 200×100，识别到 2 行\n第1行文字"));
        assertTrue(shown(a, R.id.result_tabs));
        Screens.tap(a, R.id.tab_markdown);
        // The markdown tab replaces the plain text with a heading form of the same result.
        assertTrue(text(a, R.id.tv_result).startsWith("## 识别结果"));

        Screens.tap(a, R.id.btn_copy_result);
        // Copy takes the plain result, even though the markdown tab was selected last.
        assertEquals(result, TestSupport.clip(a));
        // The device's Downloads collection (Robolectric's media provider) gives the first new row id 1;
        // what the app writes there is caught here.
        ShadowContentResolver downloads = shadowOf(a.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registered before the save tap so that the write lands in saved, where it can be read
        // back.
        downloads.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        Screens.tap(a, R.id.btn_save_result);
        // String.valueOf turns a missing toast into "null", so startsWith does not throw while
        // waiting.
        assertTrue(TestSupport.waitUntil(() -> String.valueOf(TestSupport.lastToast()).startsWith("已保存到 Download/")));
        String name = downloads.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME);
        // The name must be OCR_, eight digits, an underscore, six digits and .txt.
        assertTrue(name, name.matches("OCR_\\d{8}_\\d{6}\\.txt"));
        assertEquals("已保存到 Download/" + name, TestSupport.lastToast());
        // The saved file holds exactly the plain result, decoded as UTF-8.
        assertEquals(result, saved.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void nothingPickedOrTooSmall() throws IOException {
        ocr_recognize a = TestSupport.launch(ocr_recognize.class).get();
        // Recognize before any image is picked is refused with a toast.
        Screens.tap(a, R.id.btn_recognize);
        assertTrue(Screens.toast("请先选择一张图片"));
        Screens.tap(a, R.id.btn_copy_result);
        assertTrue(Screens.toast("没有可复制的内容"));
        // An 8 by 8 blank page with no bars.
        pick(a, 8, 8);
        Screens.tap(a, R.id.btn_recognize);
        // The failure toast carries the error body, which starts with a brace and names the size
        // problem.
        assertTrue(TestSupport.waitUntil(() -> String.valueOf(TestSupport.lastToast()).startsWith("识别失败: {")));
        assertTrue(TestSupport.lastToast().contains("图片尺寸过小"));
    }
}
