/*
 * Covers five screens that load news text, historical events, step submissions and parsed media,
 * waiting on result views or toasts through the NetB helpers. Two tests pin the day through a
 * system property, the same key that unpinDay clears after each test, so events are found for one
 * day and not for another. Copy buttons are checked by reading the clipboard. The
 * leave-before-reply test passes only if replies reaching destroyed screens throw nothing.
 */
package com.jalrator.nettoolsb;

import static com.jalrator.TestSupport.clip;
import static com.jalrator.TestSupport.first;
import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static com.jalrator.TestSupport.type;
import static com.jalrator.nettoolsb.NetB.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.brushstep;
import com.jalrator.activity.dailynews;
import com.jalrator.activity.dsp;
import com.jalrator.activity.historytoday;
import com.jalrator.activity.wag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The api.zxki.cn tools: dailynews, historytoday, brushstep, wag, dsp. */
@RunWith(RobolectricTestRunner.class)
public class ZxkiToolsTest {

    @After
    public void unpinDay() {
        System.clearProperty("stub.nettools-b.today");
    }

    @Test
    public void dailyNewsShowsTheMorningPaperAndCopiesIt() {
        dailynews a = TestSupport.launch(dailynews.class).get();
        // The morning paper has ten items, each a row in the news list.
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.weiyu_card)));
        assertEquals("10 条新闻", text(a, R.id.tv_news_count));
        assertEquals(10, ((ViewGroup) a.findViewById(R.id.news_list_layout)).getChildCount());
        // The closing remark is shown without its bracketed label, but the copied text adds the
        // label back after a blank line.
        assertFalse(text(a, R.id.tv_weiyu).startsWith("【微语】"));
        click(a, R.id.btn_copy_all);
        String all = clip(a);
        // The copied text opens with a heading built from the date shown on screen.
        assertTrue(all, all.startsWith("【每日新闻早报 " + text(a, R.id.tv_date) + "】\n\n示例新闻："));
        assertTrue(all, all.contains("\n\n【微语】"));
    }

    @Test
    public void dailyNewsAndDspLeftBeforeTheReplyDoNotDrawIt() {
        // Creating this screen is enough, as it requests on its own. The second screen only
        // requests once parse is clicked with a platform chosen.
        leaveBeforeReply(Robolectric.buildActivity(dailynews.class,
                TestSupport.openFromLauncher(dailynews.class.getName())).create());
        ActivityController<dsp> c = TestSupport.launch(dsp.class);
        click(c.get(), R.id.chip_douyin);
        type(c.get(), R.id.edit_url, "https://v.douyin.com/iAbCdEf/");
        click(c.get(), R.id.btn_parse);
        leaveBeforeReply(c);
    }

    @Test
    public void historyTodayListsTheDaysEventsOrSaysThereAreNone() {
        // On 12-17 the data has two events, and the list shows both years and the month-day.
        System.setProperty("stub.nettools-b.today", "12-17");
        historytoday a = TestSupport.launch(historytoday.class).get();
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.event_card)));
        assertEquals("2 件大事", text(a, R.id.tv_count));
        assertTrue(texts(a.findViewById(R.id.event_list_layout)).containsAll(java.util.Arrays.asList("1903", "12月17日")));
        click(a, R.id.btn_copy_all);
        // The copy-all text ends with the last event line, with year and date first.
        assertTrue(clip(a).endsWith("\n1938年12月17日 德国化学家哈恩等人发现铀核裂变现象。"));

        // Changing the day and refreshing gets no events, so the toast shows and the event card
        // stays hidden.
        System.setProperty("stub.nettools-b.today", "03-03");
        click(a, R.id.btn_refresh);
        toast("暂无历史事件数据");
        assertFalse(shown(a, R.id.event_card));
    }

    @Test
    public void brushStepChecksFieldsAndSubmitsSteps() {
        brushstep a = TestSupport.launch(brushstep.class).get();
        // Checks run in order: account, then password, then a step count from 1 to 99999, so
        // 123456 is refused before any request is made.
        click(a, R.id.btn_submit);
        toast("请输入 Zepp 账号");
        type(a, R.id.edit_user, "13800138000");
        click(a, R.id.btn_submit);
        toast("请输入 Zepp 密码");
        type(a, R.id.edit_pass, "zepp123");
        type(a, R.id.edit_count, "123456");
        click(a, R.id.btn_submit);
        toast("步数范围：1 ~ 99999");

        // The fourth preset chip writes 50000 into the count field.
        click(a, R.id.chip_count_4);
        assertEquals("50000", text(a, R.id.edit_count));
        click(a, R.id.btn_submit);
        assertTrue(TestSupport.waitUntil(() -> text(a, R.id.tv_result_count).equals("50000 步")));
        assertEquals("13800138000", text(a, R.id.tv_result_user));
        // Success paints the message green (0xFF4CAF50).
        assertEquals(0xFF4CAF50, ((TextView) a.findViewById(R.id.tv_result_msg)).getCurrentTextColor());

        // A wrong password comes back as a failure toast, and the message turns red (0xFFF44336).
        type(a, R.id.edit_pass, "wrong");
        click(a, R.id.btn_submit);
        toast("账号或密码错误");
        assertEquals(0xFFF44336, ((TextView) a.findViewById(R.id.tv_result_msg)).getCurrentTextColor());
    }

    @Test
    public void wagLoadsThreeTextsRefreshesAndCopies() {
        wag a = TestSupport.launch(wag.class).get();
        // All three texts start as the loading placeholder; the wait lasts until each one is
        // replaced.
        assertTrue(TestSupport.waitUntil(() -> !text(a, R.id.tv_twqh).equals("加载中...")
                && !text(a, R.id.tv_djt).equals("加载中...") && !text(a, R.id.tv_sjyy).equals("加载中...")));
        String first = text(a, R.id.tv_sjyy);
        // Refreshing one card reloads only that card's text, which must change.
        click(a, R.id.btn_sjyy_refresh);
        assertTrue(TestSupport.waitUntil(() -> !text(a, R.id.tv_sjyy).equals(first)));
        click(a, R.id.btn_djt_copy);
        toast("已复制到剪贴板");
        // The copy button copies exactly the card's text.
        assertEquals(text(a, R.id.tv_djt), clip(a));
    }

    @Test
    public void dspParsesVideoAndImageLinksAndRejectsBadInput() {
        dsp a = TestSupport.launch(dsp.class).get();
        // The first click, with an empty field, fails a local check. The second has text but no
        // platform chip chosen.
        click(a, R.id.btn_parse);
        toast("\u8bf7\u8f93\u5165\u89c6\u9891\u94fe\u63a5\uff01");
        type(a, R.id.edit_url, "看看这个 https://v.douyin.com/iAbCdEf/ 复制此链接");
        click(a, R.id.btn_parse);
        toast("\u8bf7\u9009\u62e9\u5e73\u53f0\uff01");
        // The link is cut out of the pasted share text and written back into the field, even
        // though parsing stopped.
        assertEquals("https://v.douyin.com/iAbCdEf/", text(a, R.id.edit_url));

        click(a, R.id.chip_douyin);
        click(a, R.id.btn_parse);
        // With a platform chosen, the result shows the video card and the author row, and the
        // VideoView is given an .mp4 Uri.
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.video_card)));
        assertTrue(shown(a, R.id.user_info_layout));
        String clip = shadowOf((android.widget.VideoView) a.findViewById(R.id.video_view)).getVideoURIString();
        assertTrue(clip, clip.endsWith(".mp4"));
        // Download starts an ACTION_VIEW intent on that same Uri.
        click(a, R.id.btn_download);
        Intent view = started(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(clip), view.getData());

        // Image mode adds one view per image, three here.
        click(a, R.id.chip_xhsimg);
        type(a, R.id.edit_url, "http://xhslink.com/a/Zz09");
        click(a, R.id.btn_parse);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.image_list_layout)));
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.image_list_layout)).getChildCount());

        // This platform fails. The expected toast ends in an ellipsis, which NetB.toast matches as
        // a prefix.
        click(a, R.id.chip_kuaishou);
        click(a, R.id.btn_parse);
        toast("\u89e3\u6790\u5931\u8d25: …");
    }
}
