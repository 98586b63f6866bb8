/*
 * Tests the comic module. It covers the home screen's banner and paged grid, the reader activity
 * vwcomic with its chapter and page lists, reading history, and offline chapter caching. Chapter
 * IDs are the comic ID followed by a two-digit chapter number, so the third chapter of comic 101
 * is 10103. The reader keeps the picked chapter index in the static vwcomic.chaptercheck, and the
 * stored history is read back with vwcomic.readHistory. The history and cache tests rebuild main
 * afterwards, so the lists it shows come from what the reader stored, not from shared views.
 */
package com.jalrator.kmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.kmd.main;
import com.jalrator.activity.kmd.vwcomic;
import com.jalrator.list.kmd.list_history;
import com.youth.banner.Banner;

import java.io.File;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KmdTest {

    /**
     * Builds a reader intent from one comic ID. Title and cover both derive from that ID, and the
     * cover path uses bqgmh, the same source later found in history.
     */
    private static Intent comic(String id) {
        return new Intent().putExtra("comicID", id).putExtra("title", "漫画" + id).putExtra("cover", "https://api.comic.example/bqgmh/cover/" + id + ".png");
    }

    private static RecyclerView pagesOf(vwcomic reader) {
        return reader.findViewById(R.id.imagelist);
    }

    @Test
    public void homeLoadsBannerAndGridAndOpensComic() {
        main home = TestSupport.launch(main.class).get();
        RecyclerView grid = home.findViewById(R.id.comiclist);
        // The grid fills asynchronously. The first page is 12 items and the banner holds 5 slides.
        assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 12));
        Banner<?, ?> banner = home.findViewById(R.id.banner);
        assertEquals(5, banner.getRealCount());
        // The cover control inside the first cell starts vwcomic with a non-empty comicID.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gocimic).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getStringExtra("comicID").isEmpty());
        com.scwang.smart.refresh.layout.SmartRefreshLayout smart = home.findViewById(R.id.smart);
        // autoLoadMore returns true when it starts a load, which is expected to append a second
        // page of 12 items, for 24 in total.
        assertTrue(smart.autoLoadMore());
        assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() == 24));
    }

    @Test
    public void readingPicksChapterAndSavesProgress() {
        TestSupport.startMain();
        vwcomic reader = Robolectric.buildActivity(vwcomic.class, comic("101")).setup().get();
        RecyclerView chapters = reader.findViewById(R.id.chapterlist);
        // 101 has 3 + 101 % 5 = 4 chapters, first one first
        assertTrue(TestSupport.waitUntil(() -> chapters.getAdapter().getItemCount() == 4 && pagesOf(reader).getAdapter().getItemCount() > 0));
        assertEquals("第1话", ((TextView) chapters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        // Position 2 is the third chapter, 第3话 with ID 10103. chaptercheck records the zero-based
        // index 2.
        chapters.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.loadcomic).performClick();
        assertEquals(2, vwcomic.chaptercheck);
        // chapter 10103 has 3 + 10103 % 3 = 5 pages
        assertTrue(TestSupport.waitUntil(() -> pagesOf(reader).getAdapter().getItemCount() == 5));
        // Entry 0 reflects the chapter chosen by the click, not the first chapter opened at start.
        List<list_history> history = vwcomic.readHistory(reader);
        assertEquals("10103", history.get(0).getChapterID());
        assertEquals("第3话", history.get(0).getChapterName());
        assertEquals("bqgmh", history.get(0).getSource());
    }

    @Test
    public void historyReopensAtSavedChapterAndDeletes() {
        TestSupport.startMain();
        // The controller is kept so the reader can be paused, stopped and destroyed after index 3
        // is picked. The history tab is read only after that.
        ActivityController<vwcomic> first = Robolectric.buildActivity(vwcomic.class, comic("102")).setup();
        RecyclerView chapters = first.get().findViewById(R.id.chapterlist);
        assertTrue(TestSupport.waitUntil(() -> chapters.getAdapter().getItemCount() == 5));
        chapters.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.loadcomic).performClick();
        first.pause().stop().destroy();

        main home = Robolectric.buildActivity(main.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bnav)).setSelectedItemId(R.id.history);
        RecyclerView list = home.findViewById(R.id.historylist);
        // Idling lets the history list bind its rows before the holder at position 0 is looked up.
        TestSupport.idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gohistory).performClick();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals("bqgmh", again.getStringExtra("source"));
        // A reader built from the history intent is expected to restore chaptercheck to 3, the
        // index picked before it was destroyed.
        vwcomic reopened = Robolectric.buildActivity(vwcomic.class, again).setup().get();
        RecyclerView chapters2 = reopened.findViewById(R.id.chapterlist);
        assertTrue(TestSupport.waitUntil(() -> chapters2.getAdapter().getItemCount() == 5));
        assertEquals(3, vwcomic.chaptercheck);

        // Deleting through the row updates the adapter, the stored history and the empty view all
        // at once.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_btn).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(vwcomic.readHistory(home).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.history_emptyview).getVisibility());
    }

    @Test
    public void cachedChaptersOpenOfflineAndLongPressDeletes() throws Exception {
        TestSupport.startMain();
        vwcomic reader = Robolectric.buildActivity(vwcomic.class, comic("103")).setup().get();
        RecyclerView chapters = reader.findViewById(R.id.chapterlist);
        assertTrue(TestSupport.waitUntil(() -> chapters.getAdapter().getItemCount() == 6));
        // The download control enters selection mode. Pressing btn_download with nothing selected
        // only toasts a prompt.
        reader.findViewById(R.id.download).performClick();
        reader.findViewById(R.id.btn_download).performClick();
        assertEquals("请选择要缓存的章节", TestSupport.lastToast());
        TestSupport.idle();
        // In selection mode a chapter click adds it to the selection instead of opening it, so the
        // counter reads one chapter.
        chapters.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.loadcomic).performClick();
        assertEquals("已选 1 章", ((TextView) reader.findViewById(R.id.tv_selected_count)).getText().toString());
        reader.findViewById(R.id.btn_download).performClick();
        assertTrue(TestSupport.waitUntil(() -> "缓存完成：1 章".equals(TestSupport.lastToast())));
        // chapter 10302: 3 + 10302 % 3 = 3 pages on disk
        File dir = new File(reader.getExternalFilesDir(null), "kmd/cache/103/10302");
        assertEquals(3, dir.listFiles().length);

        main home = Robolectric.buildActivity(main.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bnav)).setSelectedItemId(R.id.download);
        RecyclerView cached = home.findViewById(R.id.hclist);
        TestSupport.idle();
        assertEquals(1, cached.getAdapter().getItemCount());
        View row = cached.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gocimic);
        row.performClick();
        Intent offline = shadowOf(home).getNextStartedActivity();
        // A cached comic opened from the download tab carries isOfflineMode. The offline reader
        // then lists only the cached chapter and its 3 pages.
        assertTrue(offline.getBooleanExtra("isOfflineMode", false));
        vwcomic off = Robolectric.buildActivity(vwcomic.class, offline).setup().get();
        TestSupport.idle();
        assertEquals(1, ((RecyclerView) off.findViewById(R.id.chapterlist)).getAdapter().getItemCount());
        assertEquals(3, pagesOf(off).getAdapter().getItemCount());

        // A long press asks for confirmation. The positive button removes the row and deletes the
        // chapter's cache folder.
        row.performLongClick();
        ((AlertDialog) TestSupport.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(0, cached.getAdapter().getItemCount());
        assertFalse(dir.exists());
    }
}
