/*
 * Tests two parcel screens. The tracking screen takes a number and an optional phone tail, names
 * the carrier and lists the trace; an SF number is refused until a phone tail is given, and a
 * malformed number fails. The detect screen names the carrier with its code, lists alternatives
 * and history, and shows a not-found card for a number it cannot place. Each test types, taps and
 * reads the cards, chips and toasts.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.tracking;
import com.jalrator.activity.tracking_detect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void numberShowsItsTrace() {
        tracking a = TestSupport.launch(tracking.class).get();
        TestSupport.type(a, R.id.edit_tracking_number, "YT1234567890123");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.info_card)));
        assertEquals("圆通速递", text(a, R.id.tv_carrier_name));
        assertEquals("单号: YT1234567890123", text(a, R.id.tv_tracking_number));
        LinearLayout trace = a.findViewById(R.id.track_list_layout);
        // The title count is checked against the rows actually added, so the test does not depend
        // on how many events arrive.
        int n = trace.getChildCount();
        assertEquals("物流轨迹（共" + n + "条）", text(a, R.id.tv_track_title));
        // The last row of the trace holds the 揽收 event.
        assertTrue(TestSupport.texts(trace.getChildAt(n - 1)).contains("揽收"));
        // The button label is back to idle, so the query has ended.
        assertEquals("查询物流", text(a, R.id.btn_query));
    }

    /** SF Express needs the phone tail; without it the service has no data. */
    @Test
    public void sfNeedsPhoneTail() {
        tracking a = TestSupport.launch(tracking.class).get();
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("请输入快递单号！"));
        TestSupport.type(a, R.id.edit_tracking_number, "SF1234567890123");
        Screens.tap(a, R.id.btn_query);
        // Without a phone tail the SF query yields no data, and the toast suggests filling in the
        // tail.
        assertTrue(Screens.toast("暂无物流信息，如果是顺丰请尝试填写手机尾号"));
        assertTrue(!shown(a, R.id.info_card));
        // Tail 8000 is entered; the tracking number is still SF1234567890123 from above.
        TestSupport.type(a, R.id.edit_phone, "8000");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.info_card)));
        assertEquals("顺丰速运", text(a, R.id.tv_carrier_name));
        // ZZ fails the format check while the phone tail is still filled in.
        TestSupport.type(a, R.id.edit_tracking_number, "ZZ");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("查询失败: 快递单号格式不正确"));
    }

    @Test
    public void detectGivesCarrierAndAlternatives() {
        tracking_detect a = TestSupport.launch(tracking_detect.class).get();
        TestSupport.type(a, R.id.edit_tracking, "4312345678901");
        Screens.tap(a, R.id.btn_detect);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        assertEquals("单号: 4312345678901", text(a, R.id.tv_tracking_no));
        assertEquals("韵达快递", text(a, R.id.tv_carrier_name));
        // The code chip shows YUNDA next to the carrier name.
        assertEquals("YUNDA", text(a, R.id.chip_carrier_code));
        ChipGroup alts = a.findViewById(R.id.chip_alternatives);
        // Alternatives read as name then code in brackets; the first is STO.
        assertEquals("申通快递 (STO)", ((Chip) alts.getChildAt(0)).getText().toString());
        ChipGroup history = a.findViewById(R.id.history_chip_group);
        // History keeps the first four and last four characters, joined by three dots.
        assertEquals("4312...8901", ((Chip) history.getChildAt(0)).getText().toString());

        // Letters and digits that match no carrier give the not-found card.
        TestSupport.type(a, R.id.edit_tracking, "ABCDEFGH12");
        Screens.tap(a, R.id.btn_detect);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.not_found_card)));
        assertEquals("无法识别该快递单号", text(a, R.id.tv_not_found_msg));
    }
}
