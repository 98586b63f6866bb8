package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.color_picker;
import com.jalrator.util.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {

    @Test
    public void pickedImageGivesTheColourUnderThePointerAndCopiesIt() {
        color_picker a = TestSupport.launch(color_picker.class).get();
        Host.settle();
        ColorPickerView view = a.findViewById(R.id.color_view);
        TextView hex = a.findViewById(R.id.tv_color_hex);
        TextView rgb = a.findViewById(R.id.tv_color_rgb);

        // 200x100: the left quarter is amber, the rest blue; the pointer starts in the middle.
        Bitmap img = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        img.eraseColor(0xFF3366CC);
        for (int y = 0; y < 100; y++) for (int x = 0; x < 50; x++) img.setPixel(x, y, 0xFFFFCC00);
        a.findViewById(R.id.btn_pick).performClick();
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked(Host.png(img)));

        Host.drawn(view);
        assertEquals("#3366CC", hex.getText().toString());
        assertEquals("rgb(51, 102, 204)", rgb.getText().toString());
        assertEquals(0xFFFFFFFF, hex.getCurrentTextColor());

        // The image is fitted and centred; touch image pixel (10, 50).
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float x = (view.getWidth() - 200 * scale) / 2 + 10 * scale;
        float y = (view.getHeight() - 100 * scale) / 2 + 50 * scale;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.drawn(view);
        assertEquals("#FFCC00", hex.getText().toString());
        assertEquals("rgb(255, 204, 0)", rgb.getText().toString());
        assertEquals(0xFF212121, hex.getCurrentTextColor());

        a.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#FFCC00", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制 #FFCC00", Host.toast());
    }

    @Test
    public void aPickThatIsNoImageSaysSo() {
        color_picker a = Robolectric.buildActivity(color_picker.class).setup().get();
        a.findViewById(R.id.btn_pick).performClick();
        Host.answerPicker(a, Intent.ACTION_PICK, Host.picked("not an image".getBytes()));
        assertEquals("无法加载图片", Host.toast());
    }
}
