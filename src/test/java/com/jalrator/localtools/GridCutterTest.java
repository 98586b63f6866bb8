/*
 * Runs the grid-cutter activity under Robolectric from picking an image to exporting the tiles.
 * Each step is checked through view visibility, the last toast, the preview rows and the shadow
 * content resolver. The first test feeds in a 300x300 PNG of nine coloured squares, cuts it,
 * previews it and then exports nine JPEGs to Downloads. The second test picks a smaller picture
 * after the first one is already on screen. It checks that the tiles come from the new picture and
 * match its size.
 */
package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.grid_cutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * NATIVE graphics mode makes Bitmap pixels, PNG decoding and JPEG encoding real, so getPixel and
 * the written bytes can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridCutterTest {

    /**
     * Nine opaque ARGB values, one per square in row-major order, so tile i of a correct cut shows
     * NINE[i] at its centre.
     */
    private static final int[] NINE = {
            0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5, 0xFF00897B,
            0xFF7CB342, 0xFFFDD835, 0xFFFB8C00, 0xFF6D4C41};

    @Test
    public void pickedImageIsCutIntoNineTilesPreviewedAndExported() {
        // The crop button is pressed before any image is picked, so the cutter has to refuse with
        // a pick-an-image-first toast.
        grid_cutter a = TestSupport.launch(grid_cutter.class).get();
        a.findViewById(R.id.btn_crop).performClick();
        assertEquals("请先选择图片", Host.toast());

        a.findViewById(R.id.btn_pick).performClick();
        // Host.blocks(100, 3, 3, NINE) gives a 300x300 image of 100 px squares, which the picker
        // answer hands to the activity as a content Uri.
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(Host.blocks(100, 3, 3, NINE))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cutter_area).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_hint).getVisibility());
        a.findViewById(R.id.btn_crop).performClick();
        assertEquals("裁剪完成，点击预览查看效果", Host.toast());

        a.findViewById(R.id.btn_preview).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cutter_area).getVisibility());
        int[] rows = {R.id.preview_row1, R.id.preview_row2, R.id.preview_row3};
        // Tile i sits in row i / 3 and column i % 3. For example, i = 5 is child 2 of preview_row2
        // and must show NINE[5] with the label "6". Each cell holds the image at child 0 and its
        // number at child 1.
        for (int i = 0; i < 9; i++) {
            LinearLayout row = a.findViewById(rows[i / 3]);
            assertEquals(3, row.getChildCount());
            ViewGroup cell = (ViewGroup) row.getChildAt(i % 3);
            Bitmap tile = ((BitmapDrawable) ((ImageView) cell.getChildAt(0)).getDrawable()).getBitmap();
            // Sampling the centre of the tile keeps the check away from the edges, where a cut
            // that is one pixel off would pick up a neighbour's colour.
            assertEquals("tile " + (i + 1), NINE[i], tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2));
            assertEquals(String.valueOf(i + 1), ((TextView) cell.getChildAt(1)).getText().toString());
        }

        // The streams are registered before the click so that the nine inserts, numbered 1 to 9 by
        // catchInserts, each write into their own stream.
        ByteArrayOutputStream[] files = Host.catchInserts(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 9);
        a.findViewById(R.id.btn_export).performClick();
        // Export finishes asynchronously, so the toast is polled until it reports a result.
        assertTrue(TestSupport.waitUntil(() -> Host.toast() != null && Host.toast().startsWith("已导出 ")));
        // Removing the fixed prefix, which also requires 9 of 9 exported, leaves the folder name,
        // and that must be GridCut_ followed by digits.
        String dir = Host.toast().replace("已导出 9/9 张到 Download/", "");
        assertTrue(Host.toast(), dir.matches("GridCut_\\d+"));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        // Only the latest insert is inspected: it must be piece_9.jpg in Download/<folder>,
        // inserted into the Downloads collection.
        ContentValues last = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals("piece_9.jpg", last.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/" + dir, last.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        for (ByteArrayOutputStream f : files) {
            byte[] jpeg = f.toByteArray();
            // Every captured file must start with the JPEG start-of-image bytes FF D8.
            assertTrue(jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        }
    }

    @Test
    public void aSecondPictureIsFittedBeforeItIsCut() {
        grid_cutter a = Robolectric.buildActivity(grid_cutter.class).setup().get();
        a.findViewById(R.id.btn_pick).performClick();
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(Host.blocks(100, 3, 3, NINE))));
        // The cutter is on screen now; the next picture is smaller and must still fill the grid.
        int[] reversed = new int[9];
        // The colours are reversed so that the old and new pictures differ tile by tile: the new
        // last tile is reversed[8], which is NINE[0], while a leftover first picture would show
        // NINE[8].
        for (int i = 0; i < 9; i++) reversed[i] = NINE[8 - i];
        a.findViewById(R.id.btn_pick).performClick();
        // Blocks of 30 px give a 90x90 picture, a third of the first one's size.
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(Host.blocks(30, 3, 3, reversed))));
        a.findViewById(R.id.btn_crop).performClick();
        a.findViewById(R.id.btn_preview).performClick();
        LinearLayout row3 = a.findViewById(R.id.preview_row3);
        Bitmap last = ((BitmapDrawable) ((ImageView) ((ViewGroup) row3.getChildAt(2)).getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(NINE[0], last.getPixel(last.getWidth() / 2, last.getHeight() / 2));
        // 90 px split into three columns gives 30 px per tile, with 1 px of slack for rounding.
        assertEquals(30, last.getWidth(), 1);
    }
}
