/*
 * Exercises the in-app browser activity web under Robolectric. It covers toolbar buttons against
 * the shadow WebView, file downloads confirmed in a dialog and finished by DownloadEngine, the
 * delayed exit on an empty address, element blocking kept by AdBlockManager, and how the
 * WebViewClient handles intent links. Dialogs and toasts only appear after the main looper is
 * idled, so every trigger is followed by an idle before Kit.title, Kit.message or Kit.press looks
 * at the shown dialog. Kit.resetSingletons runs before every test, because the tests assert exact
 * counts on shared instances.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.web;
import com.jalrator.util.AdBlockManager;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Before
    public void setUp() throws Exception {
        // The download and block tests assert exact sizes, such as one completed item or an empty
        // rule list, on instances reached through getInstance.
        Kit.resetSingletons();
    }

    /**
     * Starts the launcher through TestSupport first, then builds web with only the weburl extra.
     * The empty-address test builds web without this extra to reach its invalid-address path.
     */
    private static web open(String url) {
        TestSupport.startMain();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), web.class).putExtra("weburl", url);
        return Robolectric.buildActivity(web.class, i).setup().get();
    }

    @Test
    public void loadsNavigatesAndDownloads() throws Exception {
        web a = open("https://sniff.example/news");
        WebView wv = a.findViewById(R.id.webview);
        assertEquals("https://sniff.example/news", shadowOf(wv).getLastLoadedUrl());

        // Once the shadow reports back history, the test expects the back button to call goBack
        // exactly once.
        shadowOf(wv).setCanGoBack(true);
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        a.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // The open-in-browser button is expected to start an ACTION_VIEW intent whose data is the
        // page currently loaded.
        a.findViewById(R.id.btn_open_browser).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sniff.example/news", view.getDataString());

        // a link to a file: confirm, then the download engine fetches it
        Kit.allFilesAccess(true);
        String url = "https://files.example/dl/news.zip";
        // The content disposition names the file, and the completed item below is expected to keep
        // news.zip as its name.
        shadowOf(wv).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"news.zip\"",
                "application/zip", 0);
        // Idling the main looper lets the posted confirmation dialog show before its title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载文件", Kit.title());
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已添加到下载队列", TestSupport.lastToast());
        DownloadEngine engine = DownloadEngine.getInstance(a);
        // The engine downloads off the main thread, so the test polls until exactly one item is
        // completed.
        assertTrue(TestSupport.waitUntil(() -> engine.getCompletedItems().size() == 1));
        DownloadItem item = engine.getCompletedItems().get(0);
        assertEquals("news.zip", item.getFileName());
        // Compares the saved file byte for byte with what Kit.fetch returns for the same URL.
        assertTrue(Arrays.equals(Kit.fetch(url), Files.readAllBytes(new File(item.getFilePath()).toPath())));
    }

    @Test
    public void withoutStoragePermissionTheDownloadAsksForIt() {
        web a = open("https://sniff.example/news");
        // With all-files access turned off, confirming the download is expected to open a
        // permission dialog instead of queueing it, so the engine's item list stays empty.
        Kit.allFilesAccess(false);
        shadowOf((WebView) a.findViewById(R.id.webview)).getDownloadListener()
                .onDownloadStart("https://files.example/dl/a.zip", "UA", "", "application/zip", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("需要存储权限", Kit.title());
        assertTrue(DownloadEngine.getInstance(a).getItems().isEmpty());
    }

    @Test
    public void emptyAddressToastsAndCloses() {
        ActivityController<web> c = Robolectric.buildActivity(web.class,
                new Intent(RuntimeEnvironment.getApplication(), web.class)).setup();
        // The invalid-address toast appears during setup, but the activity only finishes once the
        // main looper has advanced 500 ms, so the close is delayed rather than immediate.
        assertEquals("无效的网页地址", TestSupport.lastToast());
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void blockingAnElementAddsARuleTheManagerListsAndDeletes() throws Exception {
        web a = open("https://sniff.example/news");
        WebView wv = a.findViewById(R.id.webview);
        // The page-side bridge is registered under the name AdBlockInterface. Calling
        // onElementLongPressed with a JSON description of the element runs the same path a page
        // script's long press would.
        web.AdBlockInterface js = (web.AdBlockInterface) shadowOf(wv).getJavascriptInterface("AdBlockInterface");
        js.onElementLongPressed("{\"tag\":\"div\",\"classes\":\"ad banner\",\"id\":\"\",\"href\":\"\",\"src\":\"\","
                + "\"text\":\"广告\",\"selector\":\"div.ad.banner\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("元素操作", Kit.title());
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已屏蔽: div.ad.banner", TestSupport.lastToast());
        AdBlockManager blocks = AdBlockManager.getInstance(a);
        // Rules are kept per host, so both the rule count and the generated blocking script are
        // looked up with sniff.example, not with the full page URL.
        assertEquals(1, blocks.getRulesForSite("sniff.example").size());
        assertTrue(blocks.getBlockJs("sniff.example").contains("div.ad.banner"));
        // Rules are written as JSON under the external files directory at
        // js/pb/blocked_rules.json, with the site host as a key.
        File stored = new File(a.getExternalFilesDir(null), "js/pb/blocked_rules.json");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("\"sniff.example\""));

        a.findViewById(R.id.btn_block_mgr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已屏蔽元素 - sniff.example", Kit.title());
        // The delete control sits in the manager dialog's own layout rather than among its
        // standard buttons, so findButton searches the decor view for it by its label.
        MaterialButton delete = findButton(Kit.dialog().getWindow().getDecorView(), "删除");
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已取消屏蔽", TestSupport.lastToast());
        assertTrue(blocks.getRulesForSite("sniff.example").isEmpty());

        // Opening the manager again with no rules left for the site shows the empty message
        // instead of a list.
        a.findViewById(R.id.btn_block_mgr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前站点暂无屏蔽元素", Kit.message());
    }

    @Test
    public void whatThePageCannotSafelyOpenStaysOutOfIt() {
        web a = open("https://sniff.example/news");
        WebView wv = a.findViewById(R.id.webview);
        // Scripts in a file URL may not read other file URLs.
        assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs());

        // An intent link no app takes falls back only to a web page.
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The fallback decodes to a file URL, so nothing is loaded and the last URL is still the
        // news page. The https fallback below is loaded.
        client.shouldOverrideUrlLoading(wv, "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2FDownload%2Fpage.html;end");
        assertEquals("https://sniff.example/news", shadowOf(wv).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(wv, "intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fsniff.example%2Fmovie;end");
        assertEquals("https://sniff.example/movie", shadowOf(wv).getLastLoadedUrl());

        // Generic binary data keeps its name.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://files.example/dl/data.bin", "UA", "",
                "application/octet-stream", 0);
        // The message must hold data.bin on a line of its own, which shows the octet-stream type
        // did not rename the file. The negative button then closes the dialog without downloading.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Kit.message(), Kit.message().contains("\ndata.bin\n"));
        Kit.press(AlertDialog.BUTTON_NEGATIVE);

        // An inline image has no browser to open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), startActivity throws when no activity resolves the intent.
        // The element dialog's negative button, pressed for a data image, is therefore expected to
        // end in the cannot-open toast.
        web.AdBlockInterface js = (web.AdBlockInterface) shadowOf(wv).getJavascriptInterface("AdBlockInterface");
        js.onElementLongPressed("{\"tag\":\"img\",\"classes\":\"\",\"id\":\"\",\"href\":\"\","
                + "\"src\":\"data:image/png;base64,iVBORw0KGgo=\",\"text\":\"\",\"selector\":\"img\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Kit.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("无法打开链接", TestSupport.lastToast());
    }

    /**
     * Depth-first search of a view tree for the first MaterialButton whose text has the same
     * characters as text. Children are searched in index order, and the method returns null when
     * nothing matches.
     */
    private static MaterialButton findButton(android.view.View v, String text) {
        if (v instanceof MaterialButton && text.contentEquals(((MaterialButton) v).getText())) return (MaterialButton) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MaterialButton b = findButton(g.getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
