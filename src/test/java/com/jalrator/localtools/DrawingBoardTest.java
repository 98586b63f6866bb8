package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.drawingboard;
import com.jalrator.util.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingBoardTest {

    @Test
    public void drawEraseUndoRedoBackgroundsClearAndSave() {
        drawingboard a = TestSupport.launch(drawingboard.class).get();
        Host.settle();
        DrawingView board = a.findViewById(R.id.drawing_view);
        TextView undo = a.findViewById(R.id.btn_undo);
        TextView redo = a.findViewById(R.id.btn_redo);
        TextView eraser = a.findViewById(R.id.btn_eraser);

        undo.performClick();
        assertEquals("没有可撤销的操作", Host.toast());
        a.findViewById(R.id.btn_clear).performClick();
        assertEquals("画板为空，无需清空", Host.toast());

        // A black line at y = 50, then undone and redone.
        Host.stroke(board, 20, 50, 60, 50, 100, 50, 140, 50, 200, 50);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // The eraser wipes a band across the line; moving the size slider leaves eraser mode.
        eraser.performClick();
        assertEquals(0.3f, eraser.getAlpha(), 0f);
        Host.stroke(board, 100, 20, 100, 40, 100, 60, 100, 80);
        SeekBar size = a.findViewById(R.id.seekbar_pen_size);
        size.setProgress(9);
        assertEquals("大小: 10", ((TextView) a.findViewById(R.id.tv_pen_size)).getText().toString());
        assertEquals(1f, eraser.getAlpha(), 0f);

        // A background picture at the default 80 % opacity.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF00AA00);
        a.findViewById(R.id.btn_bg_image).performClick();
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(photo)));
        Host.pressOk();
        assertEquals("背景图片已设置", Host.toast());
        assertEquals(0xFF00AA00, Host.drawn(board).getPixel(5, 150) | 0xFF000000);

        // A solid background colour (the dialog's preselected purple, full alpha) replaces it.
        a.findViewById(R.id.btn_bg_color).performClick();
        Host.pressOk();
        assertEquals("背景颜色已设置", Host.toast());

        ByteArrayOutputStream saved = Host.catchInserts(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)[0];
        a.findViewById(R.id.btn_save).performClick();
        String name = Host.toast().replace("已保存到 Download/", "");
        assertTrue(name, name.matches("\\d+\\.png"));
        ContentValues v = Host.lastInsert(a);
        assertEquals(name, v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("image/png", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download", v.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        Bitmap png = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertEquals(board.getWidth(), png.getWidth());
        assertEquals(0xFF000000, png.getPixel(60, 50));
        assertEquals(0xFF6200EE, png.getPixel(100, 50));
        assertEquals(0xFF6200EE, png.getPixel(60, 150));

        a.findViewById(R.id.btn_clear).performClick();
        Host.pressOk();
        assertEquals("已清空", Host.toast());
        assertFalse(undo.isEnabled());
        a.findViewById(R.id.btn_bg_clear).performClick();
        assertEquals("背景已重置", Host.toast());
        assertEquals(0xFFFFFFFF, Host.drawn(board).getPixel(60, 50));
    }
}
