/*
 * Drives the download engine and the download-manager screen end to end under Robolectric. The
 * tests seed a half-written .tmp file in the engine's download directory, enqueue items, wait for
 * the engine's completed list to fill, and compare the saved bytes with a direct fetch of the same
 * URL. The screen test then walks the waiting tab, the completed tab, the file chooser, select
 * mode and clear-completed, checking both the engine's lists and the files on disk after each
 * step. The main looper is idled after each UI action so posted list updates and dialogs exist
 * before the assertions read them.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.download_manager;
import com.jalrator.activity.main;
import com.jalrator.util.DownloadEngine;
import com.jalrator.util.DownloadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the singletons means getInstance builds a new engine on the current
        // application, so counts such as getCompletedItems().size() == 2 cannot include state left
        // by an earlier test.
        Kit.resetSingletons();
    }

    private static RecyclerView list(download_manager a) {
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // before getChildAt is used. Callers fetch it again after each data change to see the new
        // rows.
        return Kit.laidOut(a.findViewById(R.id.recycler_view));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileAgain() throws Exception {
        // Grants the all-files-access app op before anything touches the download directory.
        Kit.allFilesAccess(true);
        TestSupport.startMain();
        DownloadEngine engine = DownloadEngine.getInstance(RuntimeEnvironment.getApplication());
        String url = "https://vod-api.example/media/1-1.mp4";
        // The reference bytes come from fetching the URL directly, so the comparison holds for
        // whatever body is served rather than a fixed size.
        byte[] full = Kit.fetch(url);
        // A .tmp file named after the target, holding the first half of the bytes, is the partial
        // download the engine picks up. For a body of N bytes the file starts with N/2.
        try (FileOutputStream out = new FileOutputStream(new File(engine.getDownloadDirPath(), "ep.mp4.tmp"))) {
            out.write(full, 0, full.length / 2);
        }
        engine.addAndEnqueue(new DownloadItem(url, "ep.mp4"));
        // The download completes asynchronously. waitUntil must return true, meaning the completed
        // list reached one item.
        assertTrue(TestSupport.waitUntil(() -> engine.getCompletedItems().size() == 1));
        DownloadItem ep = engine.getCompletedItems().get(0);
        // The test name says this server ignores the range request, so all N bytes come back
        // again. If they were appended to the N/2 already on disk, the file would hold 3N/2 bytes
        // and both asserts would fail.
        assertArrayEquals(full, Files.readAllBytes(new File(ep.getFilePath()).toPath()));
        assertEquals(full.length, ep.getTotalBytes());
    }

    @Test
    public void queuedDownloadsResumeCompleteAndAreDeleted() throws Exception {
        Kit.allFilesAccess(true);
        ActivityController<main> m = TestSupport.startMain();
        // The main screen's download button is expected to start download_manager. Robolectric
        // records that intent instead of launching it, so the test builds the activity from it.
        m.get().findViewById(R.id.godownload).performClick();
        Intent open = shadowOf(m.get()).getNextStartedActivity();
        assertEquals(download_manager.class.getName(), open.getComponent().getClassName());
        download_manager a = Robolectric.buildActivity(download_manager.class, open).setup().get();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals("下载中", tabs.getTabAt(0).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());

        // an interrupted download left half its bytes behind: the engine asks for the rest
        DownloadEngine engine = DownloadEngine.getInstance(a);
        String url = "https://files.example/dl/season1.zip";
        byte[] full = Kit.fetch(url);
        // Only season1.zip gets a partial file, while notes.txt starts from nothing, so one
        // download resumes and one is fresh.
        try (FileOutputStream out = new FileOutputStream(new File(engine.getDownloadDirPath(), "season1.zip.tmp"))) {
            out.write(full, 0, full.length / 2);
        }
        engine.addAndEnqueue(new DownloadItem(url, "season1.zip"));
        engine.addAndEnqueue(new DownloadItem("https://files.example/dl/notes.txt", "notes.txt"));
        // Idling delivers whatever the engine posted to the main thread before polling for both
        // completions.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.waitUntil(() -> engine.getCompletedItems().size() == 2));
        // a queued item waits under 下载中 and its row's delete button removes it
        engine.addDownload("https://files.example/dl/later.bin", "later.bin");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView waiting = list(a);
        // Only the waiting item is listed on the first tab; the two finished downloads are not
        // counted there.
        assertEquals(1, waiting.getAdapter().getItemCount());
        assertEquals("等待中", ((TextView) waiting.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
        waiting.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting from a row asks first, and nothing is removed until the positive button is
        // pressed.
        assertEquals("确认删除", Kit.title());
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        // The engine is back to the two finished items, so the queued item left the engine itself
        // and not just the list.
        assertEquals(2, engine.getItems().size());

        DownloadItem season = engine.getCompletedItems().stream()
                .filter(i -> i.getFileName().equals("season1.zip")).findFirst().get();
        // Byte-for-byte equality checks that the seeded half and the fetched remainder were joined
        // in order with nothing repeated or lost.
        assertArrayEquals(full, Files.readAllBytes(new File(season.getFilePath()).toPath()));
        assertEquals(full.length, season.getTotalBytes());

        // Switching tabs rebinds the list, so it is laid out again before its rows are read.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = list(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("已完成", ((TextView) rv.getChildAt(0).findViewById(R.id.status_text)).getText().toString());

        // a tap on the finished zip offers it to other apps through the FileProvider
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals("season1.zip")) row.performClick();
        }
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("打开文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The view intent points at a content URI under the app's FileProvider authority, not at a
        // file path.
        assertEquals("content://com.jalrator.fileprovider/downloads/com.jalrator/Downloads/season1.zip",
                view.getData().toString());
        assertEquals("application/zip", view.getType());

        // select mode: pick one row and delete it with its file
        shadowOf(a).clickMenuItem(R.id.action_select);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_select_bar).getVisibility());
        rv = list(a);
        View first = rv.getChildAt(0);
        // The name is read before deleting, so the file's absence can be checked afterwards
        // whichever row happens to be first.
        String firstName = ((TextView) first.findViewById(R.id.file_name)).getText().toString();
        first.performClick();
        assertEquals("已选 1 项", ((TextView) a.findViewById(R.id.tv_selected_count)).getText().toString());
        a.findViewById(R.id.btn_delete_selected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确定要删除选中的 1 个文件吗？",
                Kit.message());
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming leaves select mode and removes both the engine entry and the file on disk.
        assertEquals(View.GONE, a.findViewById(R.id.bottom_select_bar).getVisibility());
        assertEquals(1, engine.getCompletedItems().size());
        assertFalse(new File(engine.getDownloadDirPath(), firstName).exists());

        // clear completed removes the rest
        String lastPath = engine.getCompletedItems().get(0).getFilePath();
        shadowOf(a).clickMenuItem(R.id.action_clear_completed);
        shadowOf(Looper.getMainLooper()).idle();
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(engine.getItems().isEmpty());
        assertFalse(new File(lastPath).exists());
        // With both lists empty, the empty view is shown again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aFileTheServerLacksFailsAndLeavesBothTabs() {
        // The stand-in answers 404 for this name: the item leaves the queue as failed.
        TestSupport.host();
        DownloadEngine engine = DownloadEngine.getInstance(RuntimeEnvironment.getApplication());
        DownloadItem item = new DownloadItem("https://files.example/dl/missing.zip", "missing.zip");
        engine.addAndEnqueue(item);
        shadowOf(Looper.getMainLooper()).idle();
        // The item object is polled directly, because the assertions after it expect it in neither
        // the downloading nor the completed list.
        assertTrue(TestSupport.waitUntil(() -> item.getStatus() == 3));
        assertTrue(engine.getDownloadingItems().isEmpty());
        assertTrue(engine.getCompletedItems().isEmpty());
    }
}
