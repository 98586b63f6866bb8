/*
 * Exercises the xrxz screens under Robolectric. In the first test, the home activity must show
 * three category tabs, and the first tab's fragment holds a grid that grows through
 * SmartRefreshLayout load-more and then stops. Tapping the first cell must start viewitem for
 * gallery 1-1, whose counter follows the ViewPager2 and whose image copies its URL on long press.
 * The second test opens viewitem for a gallery id the server does not know and checks that no
 * pages appear. Fragments are looked up by the "f" plus position tags that ViewPager2's
 * FragmentStateAdapter gives them.
 */
package com.jalrator.ywg;

import static com.jalrator.ywg.ComicScreens.open;
import static com.jalrator.ywg.ComicScreens.tap;
import static com.jalrator.ywg.ComicScreens.waitForRows;
import static com.jalrator.ywg.ComicScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.xrxz.main;
import com.jalrator.activity.xrxz.viewitem;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XrxzTest {

    @Test
    public void categoriesGalleriesPagedAndViewerDecrypts() {
        main home = TestSupport.launch(main.class).get();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Tabs arrive asynchronously, so the count is polled rather than read once.
        assertTrue(TestSupport.waitUntil(() -> tabs.getTabCount() == 3));
        assertEquals("风景", String.valueOf(tabs.getTabAt(0).getText()));
        // The fragment exists only after ViewPager2 attaches it, and it has a view only after
        // onCreateView, so fragmentView returning non-null covers both waits.
        assertTrue(TestSupport.waitUntil(() -> fragmentView(home, "f0") != null));
        View page = fragmentView(home, "f0");
        RecyclerView grid = page.findViewById(R.id.itemlist);
        // The counts show pages of 6, 6 and then 2 rows: 6 after the first load, 12 after the
        // second, and 14 after the third.
        waitForRows(grid, 6);
        SmartRefreshLayout smart = page.findViewById(R.id.smart);
        loadMore(smart);
        waitForRows(grid, 12);
        loadMore(smart);
        waitForRows(grid, 14);
        loadMore(smart);
        // The fourth load is polled, with the main looper idled 200 ms per try, until the layout
        // is back in RefreshState.None and that load has finished.
        assertTrue(TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return smart.getState() == RefreshState.None;
        }));
        // Once the empty page has been seen, autoLoadMore returns false and the grid keeps its 14
        // rows.
        assertFalse("an empty page ends paging", smart.autoLoadMore());
        assertEquals(14, grid.getAdapter().getItemCount());

        Intent toGallery = tap(home, grid, 0);
        assertEquals("1-1", toGallery.getStringExtra("gid"));
        viewitem gallery = open(viewitem.class, toGallery);
        // The counter is read only after the progress bar is gone, which marks the gallery as
        // loaded.
        assertTrue(TestSupport.waitUntil(() -> gallery.findViewById(R.id.progress).getVisibility() == View.GONE));
        TextView counter = gallery.findViewById(R.id.tps);
        // The counter shows the one-based page over the total, so item 0 reads "1 / 4".
        // setCurrentItem(2, false) switches without animation and must read "3 / 4".
        assertEquals("1 / 4", counter.getText().toString());
        ((ViewPager2) gallery.findViewById(R.id.imgpager)).setCurrentItem(2, false);
        waitForText(counter, "3 / 4");
        assertTrue(TestSupport.waitUntil(() -> fragmentView(gallery, "f2") != null));
        // f2 is the page at index 2, and its URL ends in 3.jpg, so the image names are one-based
        // like the counter.
        fragmentView(gallery, "f2").findViewById(R.id.img).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) gallery.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://photos.example/img/1-1/3.jpg", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制链接", TestSupport.lastToast());
    }

    /** A gallery the server does not know: nothing to decrypt, the progress bar goes, an error shows and no pages appear. */
    @Test
    public void unknownGalleryShowsNoPages() {
        TestSupport.host();
        viewitem gallery = open(viewitem.class, new Intent().putExtra("gid", "9-9").putExtra("title", "x"));
        ViewPager2 pages = gallery.findViewById(R.id.imgpager);
        // No adapter is ever set for an unknown gallery, so there is nothing to poll. The test
        // just waits 1.5 s of wall time, and waitUntil's result is ignored because the condition
        // is only the clock.
        long answered = System.currentTimeMillis() + 1500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > answered);
        // A null adapter means no pages were built at all.
        assertNull(pages.getAdapter());
        assertEquals(View.GONE, gallery.findViewById(R.id.progress).getVisibility());
        assertNotNull(TestSupport.lastToast());
    }

    /**
     * Returns null while the fragment is not yet added or has no view, which lets it serve as a
     * waitUntil condition.
     */
    private static View fragmentView(androidx.fragment.app.FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    private static void loadMore(SmartRefreshLayout smart) {
        // Idles 2 s first so the previous load can settle, then triggers load-more and idles 1 s
        // so the new request can run before the caller checks rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        smart.autoLoadMore();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
