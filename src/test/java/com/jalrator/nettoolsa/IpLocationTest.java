/*
 * Exercises the IP location screen through four ways of choosing what to locate: the current-IP
 * chip, a typed IP, the LAN chip and a domain name. Each test types or taps a chip, taps query,
 * then reads the result fields, the query log, toasts and the clipboard. The current-IP chip
 * empties the field, and the answer then carries an address that was never typed.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.iplocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpLocationTest {

    @Test
    public void ownIpThenTypedIpAreLocated() {
        iplocation a = TestSupport.launch(iplocation.class).get();
        TestSupport.type(a, R.id.edit_ip, "1.2.3.4");
        Screens.tap(a, R.id.chip_current_ip);
        // The current-IP chip clears a typed address rather than filling one in.
        assertEquals("", text(a, R.id.edit_ip));
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("查询完成"));
        assertEquals("203.0.113.1", text(a, R.id.tv_query_ip));
        assertEquals("杭州", text(a, R.id.tv_city));
        assertEquals("查询归属地", text(a, R.id.btn_query));

        // The chip is tapped once more before typing; the typed address is what gets queried next.
        Screens.tap(a, R.id.chip_current_ip);
        TestSupport.type(a, R.id.edit_ip, "192.0.2.200");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> "192.0.2.200".equals(text(a, R.id.tv_query_ip))));
        assertEquals("IP段: 192.0.2.128 ~ 192.0.2.255", text(a, R.id.tv_proxy));
        assertEquals("上海市", text(a, R.id.tv_region));
        // Missing latitude and longitude show the placeholder 暂无数据.
        assertEquals("暂无数据", text(a, R.id.tv_latlon));
        assertEquals("AS64501", text(a, R.id.tv_as));
        // Each log line ends with the address, then country, region and city, then the carrier,
        // separated by bars.
        assertTrue(text(a, R.id.tv_query_log).endsWith("192.0.2.200 | 中国 上海市 上海 | 示例联通"));
        Screens.tap(a, R.id.btn_copy_all);
        // Copy-all starts with the IP line, followed by the range line.
        assertTrue(TestSupport.clip(a).startsWith("IP: 192.0.2.200\nIP段: "));
        Screens.tap(a, R.id.btn_clear_log);
        assertTrue(Screens.toast("查询记录已清空"));
        // Clearing the log hides its card.
        assertTrue(!shown(a, R.id.log_card));
    }

    /** The LAN chip finds the address of the interface that leads to the probe host (this machine here). */
    @Test
    public void localIpChipFillsTheInterfaceAddress() {
        iplocation a = TestSupport.launch(iplocation.class).get();
        Screens.tap(a, R.id.chip_local_ip);
        // Only the 127. prefix is checked, because the exact loopback address depends on the
        // machine running the test.
        assertTrue(TestSupport.waitUntil(() -> text(a, R.id.edit_ip).startsWith("127.")));
        // The toast repeats whatever address ended up in the field.
        assertEquals("局域网IP: " + text(a, R.id.edit_ip), TestSupport.lastToast());
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("查询完成"));
        // A loopback address is reported as 本机地址 in place of a country.
        assertEquals("本机地址", text(a, R.id.tv_country));
    }

    /** A domain is resolved locally for the DNS card and by the service for the location. */
    @Test
    public void domainIsResolvedAndLocated() {
        iplocation a = TestSupport.launch(iplocation.class).get();
        TestSupport.type(a, R.id.edit_ip, "uapis.cn");
        Screens.tap(a, R.id.btn_query);
        assertTrue(Screens.toast("域名归属地查询完成"));
        // The location is reported for the address the name resolved to, read back here from the
        // screen.
        String ip = text(a, R.id.tv_query_ip);
        assertTrue(ip, ip.startsWith("127."));
        // The DNS card shows the name, an arrow and the resolved address.
        assertEquals("uapis.cn → " + ip, text(a, R.id.tv_dns_info));
        assertEquals("本机地址", text(a, R.id.tv_country));
        assertEquals("暂无数据", text(a, R.id.tv_city));

        TestSupport.type(a, R.id.edit_ip, "nohost.invalid");
        Screens.tap(a, R.id.btn_query);
        // An unresolvable name fails with a resolution error naming it, and the IP card stays
        // hidden.
        assertTrue(Screens.toast("查询失败: 域名解析失败: nohost.invalid"));
        assertEquals("nohost.invalid → 解析失败", text(a, R.id.tv_dns_info));
        assertTrue(!shown(a, R.id.ip_card));
    }
}
