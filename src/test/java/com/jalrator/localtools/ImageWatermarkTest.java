/*
 * Checks the image-watermark activity against a uniformly dark 1200x800 photo. Saving is refused
 * first when no image is picked and again when no text is entered. Typed text then shows up in a
 * 512-px-wide preview, and saving writes a full-size JPEG to Downloads through MediaStore. In both
 * the preview and the saved file, pixels much lighter than the photo show that the text was drawn.
 */
package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.image_watermark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWatermarkTest {

    @Test
    public void textWatermarkIsPreviewedAndSavedAtFullSize() {
        image_watermark a = TestSupport.launch(image_watermark.class).get();
        // Save is pressed before an image exists, so the only expected outcome is the
        // pick-an-image-first toast.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("请先选择图片", Host.toast());

        // The photo is dark grey with a red channel of 0x20, so any pixel whose red is above
        // lightPixels' threshold of 0x60 has to come from the watermark.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF202020);
        a.findViewById(R.id.btn_pick).performClick();
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(photo)));
        assertEquals(View.GONE, a.findViewById(R.id.tv_hint).getVisibility());
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入水印内容", Host.toast());

        ((TextView) a.findViewById(R.id.edit_text)).setText("JALRATOR");
        // Setting the text is enough to redraw the preview, which is a scaled copy 512 px wide
        // rather than the full 1200 px.
        Bitmap preview = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
        assertEquals(512, preview.getWidth());
        assertTrue(lightPixels(preview) > 0);

        ByteArrayOutputStream saved = Host.catchInserts(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)[0];
        a.findViewById(R.id.btn_save).performClick();
        // While saving runs, the button shows a processing label, and it goes back to the save
        // label once the saved toast appears.
        assertEquals("处理中...", ((TextView) a.findViewById(R.id.btn_save)).getText().toString());
        assertTrue(TestSupport.waitUntil(() -> Host.toast() != null && Host.toast().startsWith("已保存到 Download/WM_")));
        assertEquals("保存", ((TextView) a.findViewById(R.id.btn_save)).getText().toString());
        ContentValues v = Host.lastInsert(a);
        assertEquals("image/jpeg", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The display name in MediaStore must equal the file name reported in the toast after
        // Download/.
        assertEquals(Host.toast().replace("已保存到 Download/", ""), v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved JPEG is decoded to prove it keeps the original 1200x800 size instead of the
        // preview's.
        assertEquals(1200, jpeg.getWidth());
        assertEquals(800, jpeg.getHeight());
        assertTrue(lightPixels(jpeg) > 0);
    }

    /** Pixels clearly lighter than the dark photo: the half-transparent white text. */
    private static int lightPixels(Bitmap b) {
        int n = 0;
        // Only every second pixel in each direction is visited, a quarter of the image, which is
        // still enough to find text strokes.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (Color.red(b.getPixel(x, y)) > 0x60) n++;
            }
        }
        return n;
    }
}
