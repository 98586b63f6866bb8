/*
 * Covers the ping screen. A URL is trimmed to its host, the host is resolved and pinged the chosen
 * number of times, and the run is summed up in a log and a stats card of sent, received, loss,
 * minimum and average. With no count chosen, four attempts run. The second test picks the 1次 chip
 * and a name that cannot resolve, so its one attempt times out.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.pingtest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pings only names the test JVM maps to this machine's loopback stand-in (or none at all). */
@RunWith(RobolectricTestRunner.class)
public class PingTest {

    @Test
    public void hostOnThisMachineAnswersEveryAttempt() {
        pingtest a = TestSupport.launch(pingtest.class).get();
        TestSupport.type(a, R.id.edit_host, "https://uapis.cn/api");
        Screens.tap(a, R.id.btn_ping);
        // The field is rewritten to the bare host when ping is tapped, before the attempts finish.
        assertEquals("uapis.cn", text(a, R.id.edit_host));
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.stats_card)));
        // Only the loopback range is checked, not a fixed address.
        assertTrue(text(a, R.id.tv_dns_info).matches("uapis\\.cn → 127\\.\\d+\\.\\d+\\.\\d+"));
        String log = text(a, R.id.tv_ping_log);
        assertTrue(log, log.startsWith("[1/4] uapis.cn 延迟: "));
        assertTrue(log, log.contains("[4/4] uapis.cn 延迟: "));
        // With zero loss the summary goes on to the minimum latency.
        assertTrue(log, log.contains("--- 完成 --- 丢包: 0% | 最小: "));
        assertEquals("4", text(a, R.id.tv_sent));
        assertEquals("4", text(a, R.id.tv_received));
        assertEquals("0%", text(a, R.id.tv_loss));
        assertTrue(text(a, R.id.tv_avg).matches("\\d+ms"));
        // The button text returns to its idle label once all attempts finish.
        assertEquals("开始 Ping", text(a, R.id.btn_ping));
    }

    @Test
    public void emptyAndUnresolvableHosts() {
        pingtest a = TestSupport.launch(pingtest.class).get();
        Screens.tap(a, R.id.btn_ping);
        assertTrue(Screens.toast("请输入域名或IP地址！"));
        TestSupport.type(a, R.id.edit_host, "nohost.invalid");
        // Screens.chip finds the count chip by its label and throws if the group has no 1次.
        Screens.chip(a, R.id.chip_group_count, "1次").performClick();
        Screens.tap(a, R.id.btn_ping);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.stats_card)));
        assertTrue(text(a, R.id.tv_dns_info).startsWith("nohost.invalid → 解析失败: "));
        // One attempt with no resolution leaves one timeout line, a blank line and the
        // all-timed-out summary, with no latency figures.
        assertEquals("[1/1] nohost.invalid 超时\n\n--- 完成 --- 所有请求超时", text(a, R.id.tv_ping_log));
        assertEquals("100%", text(a, R.id.tv_loss));
        // Minimum shows -- when no reply arrived.
        assertEquals("--", text(a, R.id.tv_min));
    }
}
