/*
 * Walks the ywg app under Robolectric. The first test goes from splash to shelf, from the bottom
 * navigation to search, from a keyword search to a comic's chapter list, and into the chapter
 * reader, whose next, chapter-list and previous controls change the shown chapter. The second test
 * adds comic 1004 to the shelf, opens a chapter so the shelf row shows progress, removes the book
 * through the long-press dialog and clears the records in ls. The third test checks the toasts for
 * no results, an unknown comic, a chapter without images and the last chapter. Each screen is
 * built from the Intent the previous step started, or from a bare Intent. Because vwchapter is
 * opened with only a chapter_position right after a vwcomic, these tests depend on state that
 * carries between activities.
 */
package com.jalrator.ywg;

import static com.jalrator.ywg.ComicScreens.open;
import static com.jalrator.ywg.ComicScreens.row;
import static com.jalrator.ywg.ComicScreens.tap;
import static com.jalrator.ywg.ComicScreens.waitForRows;
import static com.jalrator.ywg.ComicScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.ywg.ls;
import com.jalrator.activity.ywg.main;
import com.jalrator.activity.ywg.search;
import com.jalrator.activity.ywg.start;
import com.jalrator.activity.ywg.vwchapter;
import com.jalrator.activity.ywg.vwcomic;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YwgTest {

    @Test
    public void splashShelfSearchComicAndChapterPages() {
        start splash = TestSupport.launch(start.class).get();
        // Advancing the main looper 2.5 s runs the splash's delayed step, which starts main and
        // finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent toShelf = shadowOf(splash).getNextStartedActivity();
        // Only the target class is checked; the same Intent is then used to build the shelf.
        assertEquals(main.class.getName(), toShelf.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        main shelf = open(main.class, toShelf);
        ((BottomNavigationView) shelf.findViewById(R.id.bnav)).setSelectedItemId(R.id.search);
        search finder = open(search.class, shadowOf(shelf).getNextStartedActivity());
        EditText keyword = finder.findViewById(R.id.edittext);
        // With the field still empty, Enter must only show the toast and not run a search.
        pressEnter(keyword);
        assertEquals("搜索关键词不可为空！", TestSupport.lastToast());
        keyword.setText("星河");
        pressEnter(keyword);
        RecyclerView results = finder.findViewById(R.id.soulist);
        waitForRows(results, 2);

        Intent toComic = tap(finder, results, 0);
        // The first result for 星河 carries cid 1001, whose comic page then lists 12 chapters.
        assertEquals("1001", toComic.getStringExtra("cid"));
        vwcomic comic = open(vwcomic.class, toComic);
        RecyclerView chapters = comic.findViewById(R.id.chapterlist);
        waitForRows(chapters, 12);
        assertEquals("星河旅人", ((TextView) comic.findViewById(R.id.title)).getText().toString());

        Intent toChapter = tap(comic, chapters, 2);
        // chapter_position is zero-based: row 2 is the third chapter, which the reader titles 第3话.
        assertEquals(2, toChapter.getIntExtra("chapter_position", -1));
        vwchapter reader = open(vwchapter.class, toChapter);
        waitForRows(reader.findViewById(R.id.chapterimagelist), 4);
        TextView chapterTitle = reader.findViewById(R.id.tv_chapter_title);
        assertEquals("第3话", chapterTitle.getText().toString());

        // xyz moves from 第3话 to 第4话. showchapter then opens the reader's own chapter list, where
        // row 0 jumps to 第1话. From there syz has no earlier chapter, so it only shows a toast.
        reader.findViewById(R.id.xyz).performClick();
        waitForText(chapterTitle, "第4话");
        reader.findViewById(R.id.showchapter).performClick();
        row(reader.findViewById(R.id.chapterlist), 0).performClick();
        waitForText(chapterTitle, "第1话");
        reader.findViewById(R.id.syz).performClick();
        assertEquals("没有上一章了！", TestSupport.lastToast());
    }

    @Test
    public void shelfAddRemoveAndHistoryClear() {
        TestSupport.host();
        vwcomic comic = open(vwcomic.class, new Intent().putExtra("cid", "1004"));
        waitForRows(comic.findViewById(R.id.chapterlist), 5);
        comic.findViewById(R.id.addbook).performClick();
        assertEquals("加入书架成功！", TestSupport.lastToast());
        // Position 1 is the second chapter, and opening it is what makes the shelf row read 2
        // chapters seen out of the 5 rows listed for comic 1004.
        open(vwchapter.class, new Intent().putExtra("chapter_position", 1));

        main shelf = open(main.class, new Intent());
        RecyclerView books = shelf.findViewById(R.id.rbooklist);
        waitForRows(books, 1);
        assertEquals("看到:2章/ 总5章", ((TextView) row(books, 0).findViewById(R.id.lsjl)).getText().toString());
        // The long press only asks for confirmation. The positive button removes the book, and
        // idling lets the removal and its toast run before the checks.
        row(books, 0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("移除书架成功！", TestSupport.lastToast());
        waitForRows(books, 0);

        ls history = open(ls.class, new Intent());
        RecyclerView records = history.findViewById(R.id.lslist);
        // The single record comes from the chapter opened earlier in this test, and clear must
        // empty the list.
        waitForRows(records, 1);
        history.findViewById(R.id.clear).performClick();
        waitForRows(records, 0);
    }

    @Test
    public void serverMessagesAndEmptyResultsAreShown() {
        TestSupport.host();
        search finder = open(search.class, new Intent());
        EditText keyword = finder.findViewById(R.id.edittext);
        keyword.setText("没有这部漫画");
        pressEnter(keyword);
        // The search answer arrives asynchronously, so the toast is polled instead of read right
        // after Enter.
        assertTrue(TestSupport.waitUntil(() -> "未找到相关漫画".equals(TestSupport.lastToast())));

        open(vwcomic.class, new Intent().putExtra("cid", "9999"));
        assertTrue(TestSupport.waitUntil(() -> "漫画不存在".equals(TestSupport.lastToast())));

        // Comic 1005 lists 2 chapters, so position 1 is the last one. Its empty image list gives a
        // toast, and xyz there has no next chapter.
        vwcomic empty = open(vwcomic.class, new Intent().putExtra("cid", "1005"));
        waitForRows(empty.findViewById(R.id.chapterlist), 2);
        vwchapter reader = open(vwchapter.class, new Intent().putExtra("chapter_position", 1));
        assertTrue(TestSupport.waitUntil(() -> "该章节暂无图片".equals(TestSupport.lastToast())));
        reader.findViewById(R.id.xyz).performClick();
        assertEquals("没有下一章了！", TestSupport.lastToast());
    }

    /**
     * Sends a full key press, down then up, as a real keyboard would, then idles so the listener's
     * work and any toast complete before the caller asserts.
     */
    private static void pressEnter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.idle();
    }
}
