/*
 * Checks the qrcode activity by decoding each generated image back with ZXing's QRCodeReader, so a
 * correct round trip proves the content survived. The first code is black and 400 px. The second
 * uses a custom colour typed into a dialog and carries a gallery logo on a white tile in the
 * middle. The module colour is read from the first non-white pixel on the diagonal. Saving is
 * checked as a QRCode_<digits>.png insert with a relative path of exactly Download.
 */
package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.qrcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeTest {

    /**
     * Mixes ASCII, non-ASCII characters and a query string, so a decode that matches exactly also
     * covers character encoding.
     */
    private static final String TEXT = "https://app.example/二维码?id=42";

    @Test
    public void textBecomesAQrCodeThatDecodesBackInTheChosenColourWithALogo() throws Exception {
        qrcode a = TestSupport.launch(qrcode.class).get();
        a.findViewById(R.id.btn_generate).performClick();
        assertEquals("请输入二维码内容！", Host.toast());

        ((TextView) a.findViewById(R.id.et_content)).setText(TEXT);
        ((Slider) a.findViewById(R.id.slider_size)).setValue(400);
        assertEquals("400px", ((TextView) a.findViewById(R.id.tv_size_value)).getText().toString());
        ChipGroup colours = a.findViewById(R.id.chip_group_color);
        assertEquals(7, colours.getChildCount());
        colours.getChildAt(1).performClick(); // 黑色
        a.findViewById(R.id.btn_generate).performClick();
        assertEquals("二维码生成成功！", Host.toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_preview).getVisibility());
        Bitmap qr = shown(a);
        assertEquals(400, qr.getWidth());
        assertEquals(TEXT, decode(qr));
        // The first non-white pixel on the diagonal falls in the top-left finder pattern, so it
        // carries the module colour chosen by the chip.
        assertEquals(0xFF000000, firstDark(qr));

        // A custom colour typed into the dialog; a bad one is refused first.
        enterColour(a, "xyz");
        // An unparseable value keeps the dialog's input from being applied and toasts an example
        // format, while #1565C0 is accepted and becomes 0xFF1565C0 on the next generate.
        assertEquals("无效的颜色值，示例: #FF6200EE", Host.toast());
        enterColour(a, "#1565C0");
        assertEquals("颜色已设置", Host.toast());

        // A logo picked from the gallery sits in the middle on a white rounded tile.
        Bitmap logo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xFFFF5722);
        a.findViewById(R.id.btn_select_logo).performClick();
        // The logo picker uses ACTION_GET_CONTENT rather than the ACTION_PICK of the image tools,
        // and answerPicker asserts that action.
        Host.answerPicker(a, Intent.ACTION_GET_CONTENT, Host.picked(Host.png(logo)));
        assertEquals("Logo已选择", Host.toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_remove_logo).getVisibility());
        a.findViewById(R.id.btn_generate).performClick();
        qr = shown(a);
        assertEquals(TEXT, decode(qr));
        // Even with the logo tile covering the middle, the code still decodes and keeps the custom
        // colour.
        assertEquals(0xFF1565C0, firstDark(qr));
        // The host hands MediaStore.getBitmap a blank picture, so the logo shows as its white tile.
        for (int y = 170; y < 230; y += 5) {
            // Samples a 60x60 square around the centre (200, 200) of the 400 px code every 5 px,
            // and all of it must be white.
            for (int x = 170; x < 230; x += 5) assertEquals(0xFFFFFFFF, qr.getPixel(x, y));
        }

        Host.catchInserts(a, MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        a.findViewById(R.id.btn_save).performClick();
        assertTrue(Host.toast(), Host.toast().matches("已保存到 Download/QRCode_\\d+\\.png"));
        // The QR code goes straight into Download with no subfolder, unlike the grid cutter's
        // export folder.
        assertEquals("Download", Host.lastInsert(a).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    private static void enterColour(qrcode a, String colour) {
        a.findViewById(R.id.btn_pick_color).performClick();
        Host.settle();
        // The dialog's input is found as the first EditText under its decor view, and OK is then
        // pressed through Host.
        EditText field = TestSupport.first(TestSupport.shownDialog().getWindow().getDecorView(), EditText.class);
        field.setText(colour);
        Host.pressOk();
    }

    /** The colour of the first non-white pixel on the diagonal from the top-left corner. */
    private static int firstDark(Bitmap b) {
        // Walks the pixels (i, i) from the top-left corner and returns white if the whole diagonal
        // is white.
        for (int i = 0; i < b.getWidth(); i++) {
            if (b.getPixel(i, i) != 0xFFFFFFFF) return b.getPixel(i, i);
        }
        return 0xFFFFFFFF;
    }

    private static Bitmap shown(qrcode a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
    }

    private static String decode(Bitmap b) throws Exception {
        // Pixels are copied row by row with a stride equal to the width into one ARGB array for
        // RGBLuminanceSource. HybridBinarizer thresholds them, and decode throws if no code is
        // found, which fails the test.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
