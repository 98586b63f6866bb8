/*
 * Drives the DNS lookup screen through Robolectric by typing a domain, picking a record type chip,
 * tapping query and reading what the screen shows. The first test follows one session: a
 * URL-shaped input, an MX answer, a long press that copies a record, a history chip run again
 * under type A, and an upper-case scheme. The second test walks the refusal and not-found paths in
 * order, each step overwriting the same input field.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.material.chip.ChipGroup;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.dns_lookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsLookupTest {

    @Test
    public void recordsOfTheChosenType() {
        dns_lookup a = TestSupport.launch(dns_lookup.class).get();
        TestSupport.type(a, R.id.edit_domain, "https://example.com:8443/path");
        Screens.tap(a, R.id.chip_mx);
        Screens.tap(a, R.id.btn_query);
        // The field is rewritten as soon as query is tapped, before any answer arrives: the
        // scheme, port 8443 and path are cut away, leaving the bare host.
        assertEquals("example.com", text(a, R.id.edit_domain));
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        assertEquals("MX", text(a, R.id.chip_type_result));
        assertEquals("共 2 条记录", text(a, R.id.tv_record_count));
        LinearLayout records = a.findViewById(R.id.records_container);
        // The first row's texts joined in order: the index, the MX priority 10 in brackets, then
        // the host.
        assertEquals("#1  \n[优先 10] \nmx1.example.com\n", TestSupport.texts(records.getChildAt(0)));
        // A long press on the second row copies only its host name, without the index or priority.
        records.getChildAt(1).performLongClick();
        assertEquals("mx2.example.com", TestSupport.clip(a));

        // History chips query again with the type chosen now.
        Screens.tap(a, R.id.chip_a);
        // Child 0 is the example.com entry left by the query above, so clicking it runs that
        // domain again, now under A.
        ChipGroup history = a.findViewById(R.id.history_chip_group);
        history.getChildAt(0).performClick();
        assertTrue(TestSupport.waitUntil(() -> "A".equals(text(a, R.id.chip_type_result))));
        // The A answer replaces the MX rows in the same container, so records still refers to the
        // live list.
        assertEquals("#1  \n192.0.2.10\n", TestSupport.texts(records.getChildAt(0)));

        // A scheme the keyboard capitalised is stripped too.
        assertTrue(TestSupport.waitUntil(() -> a.findViewById(R.id.btn_query).isEnabled()));
        TestSupport.type(a, R.id.edit_domain, "HTTPS://example.com/path");
        Screens.tap(a, R.id.btn_query);
        assertEquals("example.com", text(a, R.id.edit_domain));
    }

    @Test
    public void badOrUnknownDomains() {
        dns_lookup a = TestSupport.launch(dns_lookup.class).get();
        // With the field empty, the first refusal is the empty-input toast.
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("请输入域名！"));
        // A scheme with nothing after it strips to empty and gets a different toast from a field
        // that was empty from the start.
        TestSupport.type(a, R.id.edit_domain, "https://");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("请输入有效的域名！"));
        // localhost gets past both empty checks and is refused with a format error that names the
        // domain.
        TestSupport.type(a, R.id.edit_domain, "localhost");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("查询失败: 域名格式不正确: localhost"));
        // A well-formed name with no records shows the not-found card instead of a toast.
        TestSupport.type(a, R.id.edit_domain, "nothing.example");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.not_found_card)));
        assertEquals("未找到 nothing.example 的DNS记录", text(a, R.id.tv_not_found_msg));
    }
}
