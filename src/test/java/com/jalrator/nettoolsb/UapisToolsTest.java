/*
 * Exercises six single-screen query tools end to end in Robolectric. Each test launches a screen,
 * types into its fields, clicks through the NetB helpers, and then waits for a result view to show
 * or for a toast to match. Local input checks toast before any request is made. Errors from the
 * reply come back as toasts that carry the reply's message after a fixed prefix. Result rows are
 * checked by their texts, and clicks on them by the Intent they start for the web screen, read
 * from the activity's shadow.
 */
package com.jalrator.nettoolsb;

import static com.jalrator.TestSupport.clip;
import static com.jalrator.TestSupport.first;
import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static com.jalrator.TestSupport.type;
import static com.jalrator.nettoolsb.NetB.*;
import static org.junit.Assert.*;

import androidx.appcompat.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.provider.MediaStore;
import android.widget.ScrollView;
import android.widget.SeekBar;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.bilibili_video;
import com.jalrator.activity.box_office;
import com.jalrator.activity.daily_word;
import com.jalrator.activity.epicfree;
import com.jalrator.activity.mc_mods;
import com.jalrator.activity.motou;
import com.jalrator.activity.web;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The uapis.cn tools: motou, bilibili_video, box_office, daily_word, epicfree, mc_mods. */
@RunWith(RobolectricTestRunner.class)
public class UapisToolsTest {

    @Test
    public void motouMakesGifWithPickedColourAndSavesIt() {
        motou a = TestSupport.launch(motou.class).get();
        // With the QQ field still empty, generate stops at the local check.
        click(a, R.id.btn_generate);
        toast("请输入QQ号！");

        click(a, R.id.btn_pick_color);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The colour dialog's picker is the first child of its ScrollView. The child index used
        // next counts the preview and the transparent button before the swatch rows.
        ViewGroup picker = (ViewGroup) first(dialog.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
        // Preview, "transparent" button, then rows of 6: white (swatch 19) is row 3, second place.
        ((ViewGroup) picker.getChildAt(5)).getChildAt(1).performClick();
        // Confirming applies the picked swatch, and the toast reports it as a hex code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("已选择: #FFFFFF");

        type(a, R.id.edit_qq, "10001");
        click(a, R.id.btn_generate);
        // The GIF arrives asynchronously, so the test waits for the result card before saving.
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        // No MediaProvider runs here: the test takes the part of it for the row the app inserts.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Opening the Download row the app inserts for output then writes into file, so the saved
        // bytes can be checked. The appended id 1 must match the Uri that the insert hands back.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file);
        click(a, R.id.btn_save);
        toast("已保存到 Download 目录");
        // The first insert is the Download row made by Save. Its display name is motou_ followed
        // by digits and .gif.
        ShadowContentResolver.InsertStatement saved = shadowOf(a.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.getUri());
        assertTrue(saved.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("motou_\\d+\\.gif"));
        // The first six bytes are the GIF89a header, so GIF data was written.
        assertEquals("GIF89a", new String(file.toByteArray(), 0, 6, StandardCharsets.US_ASCII));

        // A two-digit number passes the local empty check, so the reply's parameter error comes
        // back inside the failure toast.
        type(a, R.id.edit_qq, "12");
        click(a, R.id.btn_generate);
        toast("生成失败: 参数错误: qq 必须是5到11位数字");
    }

    @Test
    public void bilibiliShowsVideoByBvOrAvAndRejectsBadIds() {
        bilibili_video a = TestSupport.launch(bilibili_video.class).get();
        type(a, R.id.edit_video_id, "BV1Qx4y1d7Ab");
        click(a, R.id.btn_query);
        // A BV id fills every field from the reply: the duration in minutes and seconds (62:05)
        // and the view count scaled to 万.
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_container)));
        assertEquals("AV号：113257894720513", text(a, R.id.tv_aid));
        assertEquals("UID：3493118326720785", text(a, R.id.tv_up_id));
        assertEquals("时长：62:05", text(a, R.id.tv_duration));
        assertEquals("152.3万", text(a, R.id.tv_view_count));
        // A multi-part video gives one episode row per part, three here.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.pages_container)).getChildCount());

        // An AV id is accepted too, and the matching BV id is shown. This single-part video hides
        // the episode card.
        type(a, R.id.edit_video_id, "AV524288");
        click(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_container)));
        assertEquals("BV号：BV1Zk4y1m7Pc", text(a, R.id.tv_bvid));
        assertEquals(View.GONE, a.findViewById(R.id.card_pages).getVisibility());

        // xyz fails the local id check with no request made. av99 is well formed and only fails on
        // the reply.
        type(a, R.id.edit_video_id, "xyz");
        click(a, R.id.btn_query);
        toast("请输入正确的视频ID");
        type(a, R.id.edit_video_id, "av99");
        click(a, R.id.btn_query);
        toast("查询失败: 视频不存在或已被删除");
    }

    @Test
    public void motouBilibiliAndEpicFreeLeftBeforeTheReplyDoNotDrawIt() {
        ActivityController<motou> gif = TestSupport.launch(motou.class);
        type(gif.get(), R.id.edit_qq, "10001");
        click(gif.get(), R.id.btn_generate);
        // leaveBeforeReply destroys each screen while its request is still out, then waits 1.5 s
        // for the reply. The test passes only if delivering that reply to a destroyed screen
        // throws nothing.
        leaveBeforeReply(gif);
        ActivityController<bilibili_video> video = TestSupport.launch(bilibili_video.class);
        type(video.get(), R.id.edit_video_id, "BV1Qx4y1d7Ab");
        click(video.get(), R.id.btn_query);
        leaveBeforeReply(video);
        // No typing or clicking is done here: the request under test is the one this screen makes
        // while it is being created.
        leaveBeforeReply(Robolectric.buildActivity(epicfree.class,
                TestSupport.openFromLauncher(epicfree.class.getName())).create());
    }

    @Test
    public void boxOfficeListsFilmsAndOpensDetail() {
        box_office a = TestSupport.launch(box_office.class).get();
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.market_card)));
        // The title counts all six films, and the list holds one row per film.
        assertEquals("影片排名（共6部）", text(a, R.id.tv_list_title));
        ViewGroup list = a.findViewById(R.id.movie_list_layout);
        assertEquals(6, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).contains("示例影片：冬日远行"));
        // A row click opens the web screen on that film's detail page.
        list.getChildAt(0).performClick();
        Intent open = started(a);
        assertEquals(web.class.getName(), open.getComponent().getClassName());
        assertEquals("https://piaofang.maoyan.com/movie/1001", open.getStringExtra("weburl"));
    }

    @Test
    public void dailyWordFollowsCategoryCountAndFlags() {
        daily_word a = TestSupport.launch(daily_word.class).get();
        // The first load uses all word lists and a single word.
        assertTrue(TestSupport.waitUntil(() -> text(a, R.id.tv_info).equals("📚 全部词库 · 1个单词")));

        // GRE, a seek bar progress of 2 and no examples together give three words, so the count
        // shown is the progress plus one.
        a.findViewById(R.id.chip_gre).performClick();
        ((SeekBar) a.findViewById(R.id.seekbar_count)).setProgress(2);
        ((android.widget.CheckBox) a.findViewById(R.id.cb_example)).setChecked(false);
        // A seed is typed too; the checks below do not depend on which words it picks.
        type(a, R.id.edit_seed, "abc");
        click(a, R.id.btn_generate);
        assertTrue(TestSupport.waitUntil(() -> text(a, R.id.tv_info).equals("📚 GRE · 3个单词")));
        ViewGroup words = a.findViewById(R.id.words_container);
        assertEquals(3, words.getChildCount());
        String first = texts(words.getChildAt(0)).toString();
        // The first word's texts hold a phonetic slash but no bullet, since examples are turned
        // off.
        assertTrue(first, first.contains("/") && !first.contains("• "));

        // A date with slashes is sent unchanged, and the reply's format message comes back in the
        // toast.
        type(a, R.id.edit_date, "2024/01/01");
        click(a, R.id.btn_generate);
        toast("请求失败: date 格式错误，应为 YYYY-MM-DD: 2024/01/01");
    }

    @Test
    public void epicFreeListsGamesAndOpensOneInWeb() {
        epicfree a = TestSupport.launch(epicfree.class).get();
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.header_card)));
        // Two games are free now, yet the list has three rows; the third is marked as coming
        // later.
        assertEquals("2 款正在免费", text(a, R.id.tv_game_count));
        ViewGroup list = a.findViewById(R.id.game_list_layout);
        assertEquals(3, list.getChildCount());
        assertTrue(texts(list.getChildAt(0)).contains("免费领取"));
        assertTrue(texts(list.getChildAt(2)).contains("即将免费"));
        // A row click opens its game page in the web screen.
        list.getChildAt(0).performClick();
        Intent open = started(a);
        assertEquals(web.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("weburl").startsWith("https://store.epicgames.com/zh-CN/p/"));
    }

    @Test
    public void mcModsSearchesFiltersAndOpensDetail() {
        mc_mods a = TestSupport.launch(mc_mods.class).get();
        click(a, R.id.btn_search);
        // An empty keyword stops at the local check.
        toast("请输入搜索关键词！");

        // The filter chip is chosen before searching, and the query is echoed in quotes above the
        // results.
        a.findViewById(R.id.chip_spigot).performClick();
        type(a, R.id.edit_query, "plugin");
        click(a, R.id.btn_search);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_header)));
        assertEquals("共 2 个结果", text(a, R.id.tv_result_count));
        assertEquals("\"plugin\"", text(a, R.id.tv_query_label));
        ViewGroup results = a.findViewById(R.id.results_container);
        // The detail button is found by its text inside the first result row.
        withText(results.getChildAt(0), "查看详情").performClick();
        Intent open = started(a);
        assertEquals(web.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.spigotmc.org/resources/essentialsx.9089/", open.getStringExtra("weburl"));

        // A query with no hits still sets the count to zero and adds a not-found row to the same
        // results container.
        type(a, R.id.edit_query, "no such mod");
        click(a, R.id.btn_search);
        assertTrue(TestSupport.waitUntil(() -> "共 0 个结果".equals(text(a, R.id.tv_result_count))));
        assertNotNull(withText(results, "未找到相关 Mod / 插件"));
    }
}
