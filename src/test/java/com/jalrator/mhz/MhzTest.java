/*
 * Exercises the mhz comic reader activities together: the home lists, tag paging, search, chapter
 * reading with saved progress, history, downloads, the webview browser fallback and reader errors.
 * Each activity a test opens is recorded so closeAll can pause, stop and destroy them in reverse
 * order. The static fields of main and vwcomic are reset before each test because they carry state
 * from one activity and test to the next. Loads are polled with await, and rows are read through
 * row, which lays the list out by hand.
 */
package com.jalrator.mhz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.mhz.down;
import com.jalrator.activity.mhz.ls;
import com.jalrator.activity.mhz.main;
import com.jalrator.activity.mhz.search;
import com.jalrator.activity.mhz.vwcomic;
import com.jalrator.activity.mhz.webview;
import com.jalrator.util.mhz.FileUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The mhz comic reader against the comic API stand-in (MhzRoutes): comic ids are tagid*100+n,
 * chapter ids comicid*100+k, a comic has 3+id%5 chapters and a chapter 3+id%3 pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MhzTest {
    /**
     * Controllers of the activities the test opened, in the order they were started.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void resetStatics() {
        // The tag, page and chapter state lives in static fields that outlive any activity, so
        // without this reset one test's selection would leak into the next.
        main.oneTagid = null;
        main.tagposition = 0;
        main.page = 1;
        vwcomic.chapterid = null;
        vwcomic.chapterposition = 0;
    }

    @After
    public void closeAll() {
        // Goes newest first so an activity closes before the one that started it, and skips any
        // activity that is already destroyed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** TestSupport.waitUntil with room for a loaded machine: up to three of its 10 s rounds. */
    private static boolean await(BooleanSupplier condition) {
        // Stops at the first round in which the condition holds, and returns false only when all
        // three rounds fail.
        return TestSupport.waitUntil(condition) || TestSupport.waitUntil(condition) || TestSupport.waitUntil(condition);
    }

    private <T extends Activity> T track(ActivityController<T> c) {
        opened.add(c);
        return c.get();
    }

    private main openMain() {
        return track(TestSupport.launch(main.class));
    }

    /** Starts the activity the given one started last, as Android would. */
    private <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue; it is then checked
        // against cls and reused as is, so the extras arrive as the app sent them.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
        opened.add(c);
        return c;
    }

    private static int count(Activity a, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(listId)).getAdapter();
        // A list without an adapter yet counts as empty, so await conditions can be polled before
        // the first load arrives.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The laid-out row of a list (laid out by hand when the frame has not come yet). */
    private static View row(Activity a, int listId, int pos) {
        return row((RecyclerView) a.findViewById(listId), pos);
    }

    private static View row(RecyclerView rv, int pos) {
        // Scrolling first puts pos in range, and the fixed 1080x1920 measure and layout bind its
        // holder without waiting for a frame; if the row is still not laid out, the assertion
        // fails with its position.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        assertNotNull("no row " + pos, h);
        return h.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private vwcomic openComic(String id, String title) {
        // The cover URL is built from the id, and the other tests expect the same pattern in the
        // intents they check.
        Intent intent = new Intent().putExtra("comicID", id).putExtra("comicTitle", title)
                .putExtra("comicPic", "https://api.comic.example/bqgmh/cover/" + id + ".png");
        intent.setClassName("com.jalrator", vwcomic.class.getName());
        return track(Robolectric.buildActivity(vwcomic.class, intent).setup());
    }

    private static int chapters(long comic) {
        // For example, comic 101 has 3 + 101 % 5 = 4 chapters and comic 205 has 3.
        return (int) (3 + comic % 5);
    }

    private static int pages(String chapterId) {
        // For example, 10101 and 10104 each have 3 pages, while 10102 has 4.
        return (int) (3 + Long.parseLong(chapterId) % 3);
    }

    // Both home lists load; a tap on a latest comic opens vwcomic with its id, cover, title.
    @Test
    public void homeListsLoadAndOpenComic() {
        main m = openMain();
        assertTrue(await(() -> count(m, R.id.zjgxlist) > 0 && count(m, R.id.phblist) > 0));
        // The ranking list holds exactly ten comics, and its first row is numbered 1.
        assertEquals(10, count(m, R.id.phblist));
        assertEquals("1", text(row(m, R.id.phblist, 0), R.id.xuhao));
        View first = row(m, R.id.zjgxlist, 0);
        String title = text(first, R.id.title);
        first.findViewById(R.id.click).performClick();
        // The tap opens vwcomic with the row's title, and comicPic is the cover URL built from
        // whatever comicID it passed.
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), open.getComponent().getClassName());
        assertEquals(title, open.getStringExtra("comicTitle"));
        assertEquals("https://api.comic.example/bqgmh/cover/" + open.getStringExtra("comicID") + ".png",
                open.getStringExtra("comicPic"));
    }

    // Tags (shown reversed, the last one picked), a tap on another tag, then paging.
    @Test
    public void tagPickLoadsItsComicsPageByPage() throws Exception {
        main m = openMain();
        ((BottomNavigationView) m.findViewById(R.id.bnav)).setSelectedItemId(R.id.comic);
        // Switching the bottom navigation to the comic tab shows that panel and loads one page of
        // 12 comics for the preselected tag, out of six tags.
        assertEquals(View.VISIBLE, m.findViewById(R.id.lcomic).getVisibility());
        assertTrue(await(() -> count(m, R.id.comiclist) == 12));
        assertEquals(6, count(m, R.id.taglist));
        assertEquals("悬疑", text(row(m, R.id.taglist, 0), R.id.tagtext));
        assertTrue(text(row(m, R.id.comiclist, 0), R.id.title).contains("悬疑"));

        View second = row(m, R.id.taglist, 1);
        assertEquals("搞笑", text(second, R.id.tagtext));
        second.findViewById(R.id.tagtext).performClick();
        // Tapping the second tag sets main.oneTagid to "5", and the comic list reloads with that
        // tag's titles.
        assertEquals("5", main.oneTagid);
        assertTrue(await(() -> text(row(m, R.id.comiclist, 0), R.id.title).contains("搞笑")));

        // The footer's drag animation does not finish under Robolectric: call what it ends in.
        loadMoreListener(main.smart).onLoadMore(main.smart);
        // The second page appends 12 more for 24 in total and moves main.page to 2, and the
        // numbering in the titles carries on across pages up to 24.
        assertTrue(await(() -> count(m, R.id.comiclist) == 24));
        assertEquals(2, main.page);
        assertTrue(text(row(m, R.id.comiclist, 23), R.id.title).endsWith("搞笑24"));
    }

    private static OnLoadMoreListener loadMoreListener(SmartRefreshLayout smart) throws Exception {
        // Reads SmartRefreshLayout's private mLoadMoreListener field by reflection, so this
        // depends on the library keeping that field name.
        Field f = SmartRefreshLayout.class.getDeclaredField("mLoadMoreListener");
        f.setAccessible(true);
        return (OnLoadMoreListener) f.get(smart);
    }

    // A keyword finds comics; an empty keyword only warns.
    @Test
    public void searchShowsResultsAndRejectsEmptyKeyword() {
        main m = openMain();
        m.findViewById(R.id.uigosearch).performClick();
        search s = follow(m, search.class).get();
        // With the keyword field empty, the search tap only warns and starts no search.
        s.findViewById(R.id.searchtext).performClick();
        assertEquals("请输入搜索关键词！", TestSupport.lastToast());

        ((EditText) s.findViewById(R.id.searchedit)).setText("星辰");
        s.findViewById(R.id.searchtext).performClick();
        assertTrue(await(() -> count(s, R.id.comiclist) > 0));
        for (int i = 0; i < count(s, R.id.comiclist); i++) {
            // Every result row's title must contain the keyword.
            assertTrue(text(row(s, R.id.comiclist, i), R.id.title).contains("星辰"));
        }
    }

    // Chapters and pages, next/previous, the chapter panel, and progress kept for the
    // chapter actually read.
    @Test
    public void readChaptersAndRestoreProgress() throws Exception {
        vwcomic v = openComic("101", "星辰之剑·热血1");
        int n = chapters(101);
        // Comic 101 has 4 chapters, and the first, 101 * 100 + 1 = 10101, is opened by default
        // with its 3 pages.
        assertTrue(await(() -> count(v, R.id.chapterlists) == n && count(v, R.id.comiclist) > 0));
        assertEquals("第1话", text(row(v, R.id.chapterlists, 0), R.id.title));
        assertEquals("10101", vwcomic.chapterid);
        assertEquals(pages("10101"), count(v, R.id.comiclist));

        v.findViewById(R.id.syz).performClick();
        // The previous-chapter button on the first chapter only toasts, while the next-chapter
        // button moves to 10102.
        assertEquals("没有上一章了！", TestSupport.lastToast());
        v.findViewById(R.id.xyz).performClick();
        assertEquals("10102", vwcomic.chapterid);
        assertTrue(await(() -> count(v, R.id.comiclist) == pages("10102")));

        v.findViewById(R.id.more).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.chapterlayout).getVisibility());
        // The fourth row of the chapter panel is chapter 10104 at position 3, and loading it also
        // hides the panel.
        row(v, R.id.chapterlists, 3).findViewById(R.id.click).performClick();
        assertEquals(3, vwcomic.chapterposition);
        assertEquals("10104", vwcomic.chapterid);
        assertTrue(await(() -> count(v, R.id.comiclist) == pages("10104")
                && v.findViewById(R.id.chapterlayout).getVisibility() == View.GONE));

        // Destroying the reader happens before the file is read, and the list is emptied so the
        // @After pass does not go over these controllers again.
        closeAll();
        opened.clear();
        // Progress is kept in ls/<comic title>.txt under the app's external files directory, in
        // the form chapterid(...)position(...).
        String saved = FileUtils.readFileToString(v.getExternalFilesDir(null) + "/ls/星辰之剑·热血1.txt");
        assertTrue(saved, saved.contains("chapterid(10104)position(3)"));

        vwcomic again = openComic("101", "星辰之剑·热血1");
        // The same comic opened again resumes at chapter 10104, position 3, instead of the first
        // chapter.
        assertTrue(await(() -> count(again, R.id.comiclist) == pages("10104")));
        assertEquals(3, vwcomic.chapterposition);
        assertEquals("10104", vwcomic.chapterid);
    }

    // What was read shows in the history from main, and a tap reopens it.
    @Test
    public void historyListsReadComicAndReopensIt() {
        vwcomic v = openComic("205", "猫咪侦探·恋爱5");
        assertTrue(await(() -> count(v, R.id.comiclist) > 0));
        closeAll();
        opened.clear();

        main m = openMain();
        m.findViewById(R.id.history).performClick();
        ls history = follow(m, ls.class).get();
        // Exactly one history entry exists: the comic read earlier in this test.
        assertEquals(1, count(history, R.id.lslist));
        View entry = row(history, R.id.lslist, 0);
        assertEquals("猫咪侦探·恋爱5", text(entry, R.id.title));
        entry.findViewById(R.id.click).performClick();
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals(vwcomic.class.getName(), reopen.getComponent().getClassName());
        // The reopen intent carries the comic id and the cover URL built from it.
        assertEquals("205", reopen.getStringExtra("comicID"));
        assertEquals("https://api.comic.example/bqgmh/cover/205.png", reopen.getStringExtra("comicPic"));
    }

    // A chapter's pages download into Download/<comic>/<chapter>; mhz.down lists and shows them.
    @Test
    public void downloadedChapterShowsInDownloads() {
        main m = openMain();
        assertTrue(await(() -> count(m, R.id.zjgxlist) > 0));
        row(m, R.id.zjgxlist, 0).findViewById(R.id.click).performClick();
        vwcomic v = follow(m, vwcomic.class).get();
        String comicId = v.comicID;
        String title = vwcomic.comicTitle;
        // Chapter k of a comic has the id comicid * 100 + k, so the second chapter's id is the
        // comic id followed by "02".
        String chapterId = comicId + "02";
        assertTrue(await(() -> count(v, R.id.chapterlists) == chapters(Long.parseLong(comicId))));
        row(v, R.id.chapterlists, 1).findViewById(R.id.godownload).performClick();
        // Pages download as .png files into Download/<title>/第2话 under the external files
        // directory, and the wait ends once every page of that chapter is there.
        File dir = new File(v.getExternalFilesDir(null), "Download/" + title + "/第2话");
        assertTrue(dir + ": " + Arrays.toString(dir.list()), await(() -> {
            String[] done = dir.list((d, name) -> name.endsWith(".png"));
            return done != null && done.length == pages(chapterId);
        }));

        ((BottomNavigationView) m.findViewById(R.id.bnav)).setSelectedItemId(R.id.download);
        // Switching to the download tab starts the downloads activity from main.
        down d = follow(m, down.class).get();
        assertEquals(1, count(d, R.id.downlist));
        View comicRow = row(d, R.id.downlist, 0);
        assertEquals(title, text(comicRow, R.id.title));
        comicRow.findViewById(R.id.click).performClick();
        // After the tap on the comic, the same list shows that comic's downloaded chapters in
        // place of the comics.
        View chapterRow = row(d, R.id.downlist, 0);
        assertEquals("第2话", text(chapterRow, R.id.title));
        chapterRow.findViewById(R.id.click).performClick();
        // Opening a downloaded chapter shows a dialog whose page list has one entry per downloaded
        // page.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        RecyclerView pageList = viewer.findViewById(R.id.comiclist);
        assertEquals(pages(chapterId), pageList.getAdapter().getItemCount());
        viewer.dismiss();
    }

    // Webview loads weburl; a load error toasts and hands the page to the browser.
    @Test
    public void webviewLoadsUrlAndFallsBackToBrowser() {
        String url = "https://api.comic.example/bqgmh/cover/101.png";
        Intent intent = new Intent().putExtra("weburl", url);
        webview w = track(Robolectric.buildActivity(webview.class, intent).setup());
        WebView web = w.findViewById(R.id.webview);
        // The shadow WebView records the URL passed to loadUrl, which must be the weburl extra.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and reporting it for the main frame has to
        // trigger the toast and the browser intent.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals("加载失败，正在跳转浏览器打开！", TestSupport.lastToast());
        Intent browser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET request carrying only the failing URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Reader error paths: no id, an id the API does not know (404), a comic without chapters.
    @Test
    public void readerReportsBadIdsAndEmptyComics() {
        Intent none = new Intent().putExtra("comicTitle", "无ID");
        vwcomic v = track(Robolectric.buildActivity(vwcomic.class, none).setup());
        // Without a comicID the reader finishes during setup with a toast and writes no progress
        // file for the title.
        assertTrue(v.isFinishing());
        assertEquals("漫画ID无效！", TestSupport.lastToast());
        closeAll();
        assertTrue(!new File(v.getExternalFilesDir(null), "ls/无ID.txt").exists());

        // A non-numeric id gets a 404 response, and comic 0 answers with no chapters; each case
        // has its own toast.
        openComic("abc", "坏ID");
        assertTrue(await(() -> "服务器响应错误: 404".equals(TestSupport.lastToast())));
        openComic("0", "空漫画");
        assertTrue(await(() -> "暂无章节数据".equals(TestSupport.lastToast())));
    }
}
