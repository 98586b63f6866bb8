/*
 * Covers the vod screens: vod_main with its list, favourites and history fragments, vod_search,
 * and vod_detail with its episode grid and PlayerView. Tests reuse the list, count, click and
 * loadMore helpers from SdxsTest, build each next activity from the Intent that a tap started, and
 * wait for background replies. detailPlaysFavouritesAndHistoryResumes carries state through
 * VodStore. The favourite set and the episode played on one detail screen are read back by the
 * home fragments, and that episode is passed on to a second detail screen.
 */
package com.jalrator.sdxs;

import static com.jalrator.TestSupport.lastToast;
import static com.jalrator.TestSupport.waitUntil;
import static com.jalrator.sdxs.SdxsTest.click;
import static com.jalrator.sdxs.SdxsTest.count;
import static com.jalrator.sdxs.SdxsTest.list;
import static com.jalrator.sdxs.SdxsTest.loadMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.vod.vod_detail;
import com.jalrator.activity.vod.vod_main;
import com.jalrator.activity.vod.vod_search;
import com.jalrator.fragment.vod.fav_fragment;
import com.jalrator.fragment.vod.history_fragment;
import com.jalrator.fragment.vod.list_fragment;
import com.jalrator.util.VodStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VodTest {

    @Test
    public void browseByTypePaged() {
        vod_main home = TestSupport.launch(vod_main.class).get();
        assertEquals("影视大全", ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        // The list fragment is found without switching tabs, and its first page holds 10 items.
        RecyclerView grid = list(home, list_fragment.class);
        assertTrue(waitUntil(() -> count(grid) == 10));
        // The grid's parent is its SmartRefreshLayout; one pull-up adds a second page, 10 → 20.
        loadMore((SmartRefreshLayout) ((View) grid.getParent()));
        assertTrue(waitUntil(() -> count(grid) == 20));
    }

    @Test
    public void searchRules() {
        vod_main home = TestSupport.launch(vod_main.class).get();
        home.findViewById(R.id.btn_search).performClick();
        vod_search search = Robolectric.buildActivity(vod_search.class, shadowOf(home).getNextStartedActivity()).setup().get();
        EditText input = search.findViewById(R.id.edit_search);
        TextView empty = search.findViewById(R.id.empty_view);
        RecyclerView grid = search.findViewById(R.id.itemlist);

        // The keyboard's search key with an empty box is refused with a toast at once.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入视频名称", lastToast());

        input.setText("无此片名");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A search with no hits shows the empty view with its own text; the hit search that
        // follows must hide it again.
        assertTrue(waitUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals("未找到相关视频", empty.getText().toString());

        input.setText("长安");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitUntil(() -> count(grid) > 0 && empty.getVisibility() == View.GONE));

        // A search without hits after one with hits leaves none of the old rows.
        input.setText("无此片名");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void detailPlaysFavouritesAndHistoryResumes() {
        ActivityController<vod_main> homeController = TestSupport.launch(vod_main.class);
        vod_main home = homeController.get();
        RecyclerView grid = list(home, list_fragment.class);
        assertTrue(waitUntil(() -> count(grid) > 0));
        click(grid, 0);
        Intent toDetail = shadowOf(home).getNextStartedActivity();
        // vod_id from the card's Intent keys both the favourite check and the media path asserted
        // later.
        String id = toDetail.getStringExtra("vod_id");
        ActivityController<vod_detail> detailController = Robolectric.buildActivity(vod_detail.class, toDetail).setup();
        vod_detail detail = detailController.get();
        RecyclerView episodes = detail.findViewById(R.id.episode_grid);
        assertTrue(waitUntil(() -> count(episodes) > 1));
        assertTrue(((TextView) detail.findViewById(R.id.tv_detail_meta)).getText().toString().contains("主演: "));

        // Favourite toggles on and off, and on again for the tab.
        boolean before = VodStore.getInstance(detail).isFavorite(id);
        detail.findViewById(R.id.btn_favorite2).performClick();
        assertEquals(before ? "已取消收藏" : "已收藏", lastToast());
        detail.findViewById(R.id.btn_favorite2).performClick();
        assertEquals(before ? "已收藏" : "已取消收藏", lastToast());
        if (!before) detail.findViewById(R.id.btn_favorite2).performClick();
        assertTrue(VodStore.getInstance(detail).isFavorite(id));

        // The second episode: resolved through the parse call, then handed to the player.
        click(episodes, 1);
        PlayerView playerView = detail.findViewById(R.id.player_view);
        // The path /media/<id>/2.mp4 shows that the second slot is the one loaded.
        assertTrue(waitUntil(() -> playing(playerView.getPlayer(), "/media/" + id + "/2.mp4")));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.player_container).getVisibility());
        // The stand-in's clip is a real MP4: the player reads its length (2 s).
        assertTrue(waitUntil(() -> playerView.getPlayer().getDuration() == 2000));
        // The detail screen is paused before the favourites and history fragments reload through
        // refreshData.
        detailController.pause();

        fav_fragment favs = fragment(home, fav_fragment.class);
        favs.refreshData();
        assertTrue(count(list(home, fav_fragment.class)) > 0);
        history_fragment history = fragment(home, history_fragment.class);
        history.refreshData();
        RecyclerView watched = list(home, history_fragment.class);
        ((ViewPager2) home.findViewById(R.id.vod_viewpager)).setCurrentItem(2, false);
        TestSupport.idle();
        RecyclerView.ViewHolder first = watched.findViewHolderForAdapterPosition(0);
        assertEquals("看到第2集", ((TextView) first.itemView.findViewById(R.id.tv_remarks)).getText().toString());
        first.itemView.performClick();
        Intent resume = shadowOf(home).getNextStartedActivity();
        // The history row reads as episode 2 and starts vod_detail with last_episode 2.
        assertEquals(2, resume.getIntExtra("last_episode", 0));

        vod_detail again = Robolectric.buildActivity(vod_detail.class, resume).setup().get();
        PlayerView againView = again.findViewById(R.id.player_view);
        // The new detail screen plays episode 2 without a tap, using last_episode from the history
        // Intent.
        assertTrue(waitUntil(() -> playing(againView.getPlayer(), "/media/" + id + "/2.mp4")));
    }

    @Test
    public void detailErrorPaths() {
        TestSupport.startMain();
        // An unknown id ends in the empty-data toast.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), vod_detail.class).putExtra("vod_id", "99999");
        Robolectric.buildActivity(vod_detail.class, unknown).setup();
        assertTrue(waitUntil(() -> "数据为空".equals(lastToast())));

        // 21007's last slot is a trailer without an address.
        Intent trailer = new Intent(RuntimeEnvironment.getApplication(), vod_detail.class).putExtra("vod_id", "21007");
        vod_detail detail = Robolectric.buildActivity(vod_detail.class, trailer).setup().get();
        RecyclerView episodes = detail.findViewById(R.id.episode_grid);
        assertTrue(waitUntil(() -> count(episodes) > 0));
        // The last slot's index is count − 1; tapping it must toast that there is no address.
        int last = count(episodes) - 1;
        click(episodes, last);
        assertEquals("无播放地址", lastToast());
    }

    private static boolean playing(Player player, String pathEnd) {
        // A missing player, missing item or missing local configuration counts as no match, so
        // polls can start early.
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        return item != null && item.localConfiguration != null
                && item.localConfiguration.uri.toString().endsWith(pathEnd);
    }

    /**
     * Returns the first attached fragment of the type, cast to it, and fails when none is
     * attached.
     */
    private static <T extends androidx.fragment.app.Fragment> T fragment(vod_main home, Class<T> type) {
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
