/*
 * Walks the drama app through its main tabs, search and player. Each list fills asynchronously, so
 * tests wait on adapter counts, then read row texts, page further rows through the refresh layout,
 * and follow card clicks into the player. The player test chains screens in order: the favourite
 * and history it records are read back on the favourites and history tabs of the still-open main
 * screen. QimaoStore keeps one shared instance, so freshStore clears it before each test to keep
 * data from one test out of the next.
 */
package com.jalrator.qimao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.qimao.main;
import com.jalrator.activity.qimao.player;
import com.jalrator.activity.qimao.search_activity;
import com.jalrator.adapter.qimao.video_pager_adapter;
import com.jalrator.util.QimaoStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Qimao short dramas against the short-drama stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QimaoDramaTest {

    @Before
    public void freshStore() throws Exception {
        // QimaoStore is a process-wide singleton; each test has a new application and prefs.
        Field f = QimaoStore.class.getDeclaredField("instance");
        // Setting the private static field to null through reflection drops the instance left by
        // the previous test.
        f.setAccessible(true);
        f.set(null, null);
    }

    private static RecyclerView page(Activity a, int tab) {
        return Screens.tab(a, R.id.qimao_viewpager, tab).findViewById(R.id.itemlist);
    }

    private static ExoPlayer playerAt(ViewPager2 pager, int pos) {
        // A ViewPager2's only child is its inner RecyclerView. The holder is null when that
        // position is not bound, so the method then returns null instead of casting.
        RecyclerView.ViewHolder h = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pos);
        return h == null ? null : ((video_pager_adapter.VideoViewHolder) h).player;
    }

    @Test
    public void recommendedDramasLoadAndPage() throws Exception {
        ActivityController<main> c = TestSupport.launch(main.class);
        TabLayout tabs = c.get().findViewById(R.id.qimao_tab);
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        RecyclerView list = page(c.get(), 0);
        // The first page holds eight dramas.
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 8));
        // Idling the main looper lets the rows bind before their texts are read.
        ShadowLooper.idleMainLooper();
        assertEquals("闪婚后霸总他超甜", Screens.text(list, 0, R.id.tv_title));
        // The author field joins two parts with a middle dot, ending in a count scaled to 万.
        assertEquals("契约婚姻里的双向奔赴 · 98.2万", Screens.text(list, 0, R.id.tv_author));
        assertEquals("都市 24", Screens.text(list, 0, R.id.tv_episode));

        SmartRefreshLayout smart = (SmartRefreshLayout) list.getParent();
        // Each load-more adds eight rows: 8 to 16, then 16 to 24.
        assertTrue(Screens.loadMore(smart, list, 16));
        assertTrue(Screens.loadMore(smart, list, 24));
        // Page 4 is empty: the list stays and load-more is off (no more data).
        Field noMore = SmartRefreshLayout.class.getDeclaredField("mFooterNoMoreData");
        noMore.setAccessible(true);
        assertFalse((Boolean) noMore.get(smart));
        // The fourth page returns nothing, so the count stays at 24 and the flag turns true; this
        // loadMore result is not checked.
        Screens.loadMore(smart, list, 24);
        assertTrue(TestSupport.waitUntil(() -> {
            try {
                return (Boolean) noMore.get(smart);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(24, list.getAdapter().getItemCount());
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void searchWarnsOnEmptyAndFindsDramas() {
        ActivityController<main> c = TestSupport.launch(main.class);
        search_activity s = Screens.openSearch(c.get(), search_activity.class);

        // An empty query only toasts. A match gives one row, and no match gives a not-found toast.
        Screens.search(s, "");
        assertEquals("请输入短剧名称", TestSupport.lastToast());

        Screens.search(s, "龙王");
        RecyclerView list = s.findViewById(R.id.itemlist);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1));
        ShadowLooper.idleMainLooper();
        assertEquals("龙王归来", Screens.text(list, 0, R.id.tv_title));

        Screens.search(s, "没有这部剧");
        assertTrue(TestSupport.waitUntil(() -> "未找到相关短剧".equals(TestSupport.lastToast())));
    }

    @Test
    public void playerPlaysPagesFavouritesAndResumes() {
        ActivityController<main> c = TestSupport.launch(main.class);
        // The favourites list's grandparent is its page, whose empty view shows before anything is
        // saved.
        TextView favEmpty = (TextView) ((View) page(c.get(), 1).getParent().getParent()).findViewById(R.id.empty_view);
        assertEquals("暂无收藏", favEmpty.getText().toString());
        RecyclerView list = page(c.get(), 0);
        assertTrue(TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 8));
        ShadowLooper.idleMainLooper();
        // Opening the third card starts the player at episode 1 of 20, playing that episode's mp4.
        Screens.card(list, 2).performClick();
        ActivityController<player> pc = Screens.follow(c.get(), player.class);
        player p = pc.get();
        ViewPager2 pager = p.findViewById(R.id.video_pager);
        TextView info = p.findViewById(R.id.tv_episode_info);
        assertTrue(TestSupport.waitUntil(() -> "第1集 / 共20集".equals(info.getText().toString())));
        assertTrue(TestSupport.waitUntil(() -> playerAt(pager, 0) != null && playerAt(pager, 0).getPlayWhenReady()));
        assertEquals("https://qimao-api.example/media/1003/1.mp4",
                playerAt(pager, 0).getCurrentMediaItem().localConfiguration.uri.toString());

        // Next episode moves the pager to position 1, whose player plays episode 2.
        p.findViewById(R.id.btn_next_episode).performClick();
        assertTrue(TestSupport.waitUntil(() -> playerAt(pager, 1) != null && playerAt(pager, 1).getPlayWhenReady()));
        assertEquals("第2集 / 共20集", info.getText().toString());
        assertEquals("https://qimao-api.example/media/1003/2.mp4",
                playerAt(pager, 1).getCurrentMediaItem().localConfiguration.uri.toString());

        p.findViewById(R.id.btn_favorite).performClick();
        assertEquals("已收藏", TestSupport.lastToast());
        // The player is closed through pause, stop and destroy before the tabs are read.
        pc.pause().stop().destroy();

        // Favourites tab lists it; a long press removes it.
        RecyclerView fav = page(c.get(), 1);
        assertTrue(TestSupport.waitUntil(() -> fav.getAdapter().getItemCount() == 1));
        assertEquals("龙王归来", Screens.text(fav, 0, R.id.tv_title));
        // A long press asks for confirmation; the positive button removes the favourite and the
        // list empties.
        Screens.card(fav, 0).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("已取消收藏", TestSupport.lastToast());
        assertEquals(0, fav.getAdapter().getItemCount());

        // History resumes at the saved episode.
        RecyclerView history = page(c.get(), 2);
        assertTrue(TestSupport.waitUntil(() -> history.getAdapter().getItemCount() == 1));
        // History records the last episode reached, and clicking it reopens the player on episode
        // 2.
        assertEquals("看到第2集", Screens.text(history, 0, R.id.tv_author));
        Screens.card(history, 0).performClick();
        player resumed = Screens.follow(c.get(), player.class).get();
        TextView info2 = resumed.findViewById(R.id.tv_episode_info);
        assertTrue(TestSupport.waitUntil(() -> "第2集 / 共20集".equals(info2.getText().toString())));
    }

    @Test
    public void favouritesTabRefreshesAfterTheScreenIsRecreated() {
        ActivityController<main> c = TestSupport.launch(main.class);
        // A favourite added to the store after recreation must still reach the new screen's
        // favourites tab.
        c.recreate();
        QimaoStore.getInstance(c.get()).addFavorite("1003", "龙王归来", "");
        RecyclerView fav = page(c.get(), 1);
        assertTrue(TestSupport.waitUntil(() -> fav.getAdapter().getItemCount() == 1));
    }

    @Test
    public void playerReportsMissingDramaAndEmptyPlayList() {
        // Three failures: no id, an id with no drama info, and an id whose episode list is empty.
        // Each must toast its message and leave the pager without an adapter.
        String[][] cases = {{null, "短剧ID为空"}, {"9999", "无法获取短剧信息"}, {"1024", "暂无可播放的剧集"}};
        for (String[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), player.class)
                    .putExtra("playletId", c[0]).putExtra("title", "t").putExtra("startEpisode", 0);
            // setup runs the full start-up lifecycle, so each case gets a resumed player.
            player p = Robolectric.buildActivity(player.class, intent).setup().get();
            assertTrue(c[1], TestSupport.waitUntil(() -> c[1].equals(TestSupport.lastToast())));
            assertEquals(null, ((ViewPager2) p.findViewById(R.id.video_pager)).getAdapter());
        }
    }
}
