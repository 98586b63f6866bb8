/*
 * Checks the phone number screen. A valid 11-digit number shows its carrier and place, is
 * formatted 3-4-4 and is added to history masked. Empty, short and unsupported-prefix numbers are
 * refused with toasts, and no result card appears.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.phone_info;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {

    @Test
    public void numberShowsCarrierAndPlace() {
        phone_info a = TestSupport.launch(phone_info.class).get();
        TestSupport.type(a, R.id.edit_phone, "13800138000");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        // The number is shown grouped 3-4-4, with spaces.
        assertEquals("138 0013 8000", text(a, R.id.tv_result_phone));
        assertEquals("中国移动", text(a, R.id.chip_carrier));
        assertEquals("北京 北京", text(a, R.id.tv_full_location));
        ChipGroup history = a.findViewById(R.id.history_chip_group);
        // History masks the middle four digits, keeping the first three and the last four.
        assertEquals("138****8000", ((Chip) history.getChildAt(0)).getText().toString());

        // A known segment with no place on file.
        TestSupport.type(a, R.id.edit_phone, "18912345678");
        Screens.tap(a, R.id.btn_query);
        // The carrier chip is awaited because the card is already shown from the first query.
        assertTrue(TestSupport.waitUntil(() -> "中国电信".equals(text(a, R.id.chip_carrier))));
        // With no place on file, the full location reads 未知 and the province field shows a dash.
        assertEquals("未知", text(a, R.id.tv_full_location));
        assertEquals("-", text(a, R.id.tv_province));
    }

    @Test
    public void invalidNumbersAreRefused() {
        phone_info a = TestSupport.launch(phone_info.class).get();
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("请输入手机号码！"));
        // Seven digits is too short and gets the 11-digit toast.
        TestSupport.type(a, R.id.edit_phone, "1380013");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("请输入有效的11位手机号码！"));
        // Eleven digits, but the prefix 120 is not a supported segment; the toast names those
        // three digits.
        TestSupport.type(a, R.id.edit_phone, "12012345678");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("不支持的号段: 120"));
        assertTrue(!shown(a, R.id.result_card));
    }
}
