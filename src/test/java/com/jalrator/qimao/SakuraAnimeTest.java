/*
 * Drives the sakura anime screens under Robolectric. Each test either launches sakura_main or
 * builds sakura_player straight from an Intent. It then asserts on adapter counts, card text,
 * toasts and the player that background fetches fill in, waiting through TestSupport.waitUntil.
 * Screens supplies tab selection, card lookup, pull-up paging and search typing. The player is
 * reached only through its private exoPlayer field, read by reflection, and exoOrNull lets waits
 * run before that field is set. The last two tests build sakura_player without sakura_main, so
 * they call SakuraAnime.getInstance().init themselves first.
 */
package com.jalrator.qimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.sakura.sakura_main;
import com.jalrator.activity.sakura.sakura_player;
import com.jalrator.activity.sakura_search;
import com.jalrator.util.SakuraAnime;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Sakura anime against the yhhu.cc stand-in pages. */
@RunWith(RobolectricTestRunner.class)
public class SakuraAnimeTest {

    /**
     * Index 0 of sakura_viewpager holds the latest list, and indexes 1 and 2 hold category pages
     * that carry their own year and sort chip groups and a SmartRefreshLayout.
     */
    private static View page(Activity a, int tab) {
        return Screens.tab(a, R.id.sakura_viewpager, tab);
    }

    /**
     * There is no accessor, so the private field is read by reflection. This returns null until
     * the activity assigns a player, and throws if the field cannot be found; exoOrNull turns that
     * into null.
     */
    private static ExoPlayer exo(sakura_player p) throws Exception {
        Field f = sakura_player.class.getDeclaredField("exoPlayer");
        f.setAccessible(true);
        return (ExoPlayer) f.get(p);
    }

    @Test
    public void latestAndCategoriesLoadAndPage() throws Exception {
        // The expected counts are exact: 12 home cards, 6 on a category's first page, then
        // cumulative totals after each pull-up.
        ActivityController<sakura_main> c = TestSupport.launch(sakura_main.class);
        RecyclerView latest = page(c.get(), 0).findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> latest.getAdapter().getItemCount() == 12));
        assertEquals("斗罗大陆", Screens.text(latest, 0, R.id.tv_title));

        View guoman = page(c.get(), 1);
        RecyclerView list = guoman.findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6));
        assertEquals("斗罗大陆", Screens.text(list, 0, R.id.tv_title));
        assertEquals("更新至12集", Screens.text(list, 0, R.id.tv_episode));
        ChipGroup years = guoman.findViewById(R.id.chip_group_year);
        // The year group holds four chips, with 2024 at index 0. The sort chip at index 2 is the
        // one the chip test taps to reorder.
        assertEquals(4, years.getChildCount());
        assertEquals("2024", ((Chip) years.getChildAt(0)).getText().toString());
        ChipGroup sorts = guoman.findViewById(R.id.chip_group_sort);
        assertEquals("好评", ((Chip) sorts.getChildAt(2)).getText().toString());

        SmartRefreshLayout smart = guoman.findViewById(R.id.smart);
        // Each call fires the load-more listener and waits for the running total: 6 + 6 = 12, then
        // 12 + 1 = 13, so the third page adds a single card.
        assertTrue(Screens.loadMore(smart, list, 12));
        assertTrue(Screens.loadMore(smart, list, 13));

        RecyclerView riman = page(c.get(), 2).findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> riman.getAdapter().getItemCount() == 6));
        assertEquals("海贼王", Screens.text(riman, 0, R.id.tv_title));
    }

    @Test
    public void searchHandlesEmptyNoHitAndHits() {
        ActivityController<sakura_main> c = TestSupport.launch(sakura_main.class);
        // The empty keyword is refused without a fetch, so its toast is read at once; the next two
        // searches go through the network and need waits.
        sakura_search s = Screens.openSearch(c.get(), sakura_search.class);
        Screens.search(s, "");
        assertEquals("请输入动漫名称", TestSupport.lastToast());

        Screens.search(s, "不存在的番");
        assertTrue(TestSupport.waitUntil(() -> "未找到相关动漫".equals(TestSupport.lastToast())));
        assertEquals(View.VISIBLE, s.findViewById(R.id.empty_view).getVisibility());

        // A one-character keyword matches two titles. This search runs after the no-hit search, so
        // it also checks that a hit hides the empty view again.
        Screens.search(s, "斗");
        RecyclerView list = s.findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 2));
        assertEquals("斗破苍穹", Screens.text(list, 1, R.id.tv_title));
        assertEquals(View.GONE, s.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void playerLoadsEpisodesPlaysAndSwitches() throws Exception {
        ActivityController<sakura_main> c = TestSupport.launch(sakura_main.class);
        RecyclerView latest = page(c.get(), 0).findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> latest.getAdapter().getItemCount() == 12));
        // Drains queued main-thread work so that card 3 can be laid out before the tap.
        ShadowLooper.idleMainLooper();
        // Card 3 of the home page is 剑来 (2024, 3 episodes).
        Screens.card(latest, 3).performClick();
        // follow asserts that the tap started sakura_player and builds that activity from the same
        // Intent.
        sakura_player p = Screens.follow(c.get(), sakura_player.class).get();
        TextView info = p.findViewById(R.id.tv_episode_info);
        RecyclerView strip = p.findViewById(R.id.rv_episodes);
        // The episode strip gets one row per episode. The label numbers from 01, and the first
        // episode's media is loaded with playWhenReady set.
        assertTrue(TestSupport.waitUntil(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 3));
        assertEquals("第01集 / 共3集", info.getText().toString());
        assertTrue(TestSupport.waitUntil(() -> exoOrNull(p) != null));
        assertEquals("https://yhhu.cc/media/111-1.mp4", exo(p).getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(exo(p).getPlayWhenReady());

        // The label changes at once, but the media follows only after the episode page arrives,
        // hence the wait. Strip row 2 jumps to episode 3, and Next on the last episode only raises
        // a toast.
        p.findViewById(R.id.btn_next_episode).performClick();
        assertEquals("第02集 / 共3集", info.getText().toString());
        assertTrue(TestSupport.waitUntil(() -> playing(p, "/media/111-2.mp4")));
        Screens.card(strip, 2).performClick();
        assertTrue(TestSupport.waitUntil(() -> playing(p, "/media/111-3.mp4")));
        p.findViewById(R.id.btn_next_episode).performClick();
        assertEquals("已经是最后一集", TestSupport.lastToast());
    }

    @Test
    public void yearAndSortChipsNarrowAndOrderTheCategoryUntilARefresh() throws Exception {
        ActivityController<sakura_main> c = TestSupport.launch(sakura_main.class);
        View guoman = page(c.get(), 1);
        RecyclerView list = guoman.findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6));
        // 国漫 of 2022: 斗破苍穹, 武动乾坤 and the film 少年歌行.
        ((ChipGroup) guoman.findViewById(R.id.chip_group_year)).getChildAt(2).performClick();
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 3));
        assertEquals("斗破苍穹", Screens.text(list, 0, R.id.tv_title));
        ((ChipGroup) guoman.findViewById(R.id.chip_group_sort)).getChildAt(2).performClick();
        assertTrue(TestSupport.waitUntil(() -> "少年歌行".equals(Screens.text(list, 1, R.id.tv_title))));

        SmartRefreshLayout smart = guoman.findViewById(R.id.smart);
        Field f = SmartRefreshLayout.class.getDeclaredField("mRefreshListener");
        f.setAccessible(true);
        ((OnRefreshListener) f.get(smart)).onRefresh(smart);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 6));
        assertTrue(Screens.loadMore(smart, list, 12));
    }

    @Test
    public void playerDropsRepliesForALeftScreenOrAnEpisodeNoLongerChosen() throws Exception {
        SakuraAnime.getInstance().init(RuntimeEnvironment.getApplication());
        // Left before the film's page came: no player is built for the gone screen.
        ActivityController<sakura_player> left = Robolectric.buildActivity(sakura_player.class,
                playerIntent("https://yhhu.cc/show/113.html")).create();
        // The activity is destroyed before the film page is fetched. settle then lets that late
        // reply run, and the field must still be null afterwards.
        left.destroy();
        settle("https://yhhu.cc/show/113.html");
        assertEquals(null, exo(left.get()));

        // Next tapped twice: episode 3's page is cached and comes first, episode 2's comes later.
        sakura_player p = open("https://yhhu.cc/show/111.html");
        RecyclerView strip = p.findViewById(R.id.rv_episodes);
        assertTrue(TestSupport.waitUntil(() -> playing(p, "/media/111-1.mp4")));
        // Visiting 3 and then going back to 1 leaves episode 3's page cached. Of the two Next taps
        // from episode 1, the later one (episode 3) is answered first, and episode 2's slower
        // reply follows.
        Screens.card(strip, 2).performClick();
        assertTrue(TestSupport.waitUntil(() -> playing(p, "/media/111-3.mp4")));
        Screens.card(strip, 0).performClick();
        assertTrue(TestSupport.waitUntil(() -> playing(p, "/media/111-1.mp4")));
        p.findViewById(R.id.btn_next_episode).performClick();
        p.findViewById(R.id.btn_next_episode).performClick();
        // After the stale episode 2 reply has run, the player and the label must still show
        // episode 3, so a reply for an episode no longer chosen changes nothing.
        settle("https://yhhu.cc/v/111-2.html");
        assertTrue(playing(p, "/media/111-3.mp4"));
        assertEquals("第03集 / 共3集", ((TextView) p.findViewById(R.id.tv_episode_info)).getText().toString());
    }

    /**
     * Matches only once a player exists and the URI of its current item ends with the given path;
     * callers poll it through waitUntil.
     */
    private static boolean playing(sakura_player p, String media) {
        ExoPlayer exo = exoOrNull(p);
        return exo != null && exo.getCurrentMediaItem().localConfiguration.uri.toString().endsWith(media);
    }

    /** Waits until the page at url has come and been cached, then lets its delivery run. */
    private static void settle(String url) throws Exception {
        // Polls the scraper cache under "html_" + url.hashCode(). Once that entry exists, a 100 ms
        // sleep and a main-looper drain give the queued delivery time to run before the caller
        // asserts.
        assertTrue(TestSupport.waitUntil(() -> SakuraAnime.getInstance().getCache().get("html_" + url.hashCode()) != null));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    private static ExoPlayer exoOrNull(sakura_player p) {
        try {
            return exo(p);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void playerHandlesFilmsMissingPagesAndNoLink() throws Exception {
        // sakura_main initialises the scraper's cache before any of its screens fetch.
        SakuraAnime.getInstance().init(RuntimeEnvironment.getApplication());
        // A film's detail page has no /v/ links: its own player is played as the one episode "播放".
        sakura_player film = open("https://yhhu.cc/show/113.html");
        // A film yields a strip with a single row, and its media ends in 113-1.
        assertTrue(TestSupport.waitUntil(() -> exoOrNull(film) != null));
        assertEquals("https://yhhu.cc/media/113-1.mp4", exo(film).getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(1, ((RecyclerView) film.findViewById(R.id.rv_episodes)).getAdapter().getItemCount());

        // An unknown show page fails: the toast carries the server error with code 404, and no
        // player is ever assigned.
        sakura_player missing = open("https://yhhu.cc/show/999.html");
        assertTrue(TestSupport.waitUntil(() -> "加载失败: 服务器错误: 404".equals(TestSupport.lastToast())));
        assertEquals(null, exo(missing));

        // A null url is refused before any fetch, so its toast is checked without waiting.
        open(null);
        assertEquals("动漫链接为空", TestSupport.lastToast());
    }

    /**
     * Builds the Intent that sakura_player reads, with the page under "url" and a fixed title; url
     * may be null.
     */
    private static Intent playerIntent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), sakura_player.class)
                .putExtra("url", url).putExtra("title", "t");
    }

    private static sakura_player open(String url) {
        // setup runs create, start and resume, so the page fetch starts and the views exist before
        // the test looks at them.
        return Robolectric.buildActivity(sakura_player.class, playerIntent(url)).setup().get();
    }
}
