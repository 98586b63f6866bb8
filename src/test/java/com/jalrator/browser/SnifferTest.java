/*
 * Drives the sniffer screen. An address typed into the bar is loaded in the web fragment's
 * WebView, and hostLoads replays the page by fetching its HTML and passing every src value to the
 * WebViewClient as a sub-resource request. The resources found fill per-type
 * SnifferResourceFragment tabs whose labels carry counts. The tests then act on found items
 * through their dialogs (copy, download through DownloadEngine, open in the player or the in-app
 * browser), and check refresh, recreation of the screen, and repeated reports through the
 * JavaScript bridge.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.player;
import com.jalrator.activity.sniffer;
import com.jalrator.activity.web;
import com.jalrator.fragment.sniffer.SnifferResourceFragment;
import com.jalrator.fragment.sniffer.SnifferWebFragment;
import com.jalrator.util.DownloadEngine;
import com.jalrator.util.DownloadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SnifferTest {

    @Before
    public void setUp() throws Exception {
        Kit.resetSingletons();
    }

    /**
     * Resource fragments are told apart by their resource_type argument. For other classes the
     * type is ignored, which is why callers pass -1 for the web fragment. A missing fragment fails
     * the test with the class and type named.
     */
    private static <T extends Fragment> T fragment(sniffer a, Class<T> cls, int type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!cls.isInstance(f)) continue;
            if (f instanceof SnifferResourceFragment && f.getArguments().getInt("resource_type") != type) continue;
            return cls.cast(f);
        }
        throw new AssertionError("no fragment " + cls.getSimpleName() + " " + type);
    }

    /** What the host WebView does with a page: requests its sub-resources through the client. */
    private static void hostLoads(WebView web, String url) throws Exception {
        // Robolectric's WebView does not load pages, so the HTML is fetched directly. The client
        // callbacks are then called in the order a load would produce: started, each sub-resource,
        // finished.
        String html = new String(Kit.fetch(url), StandardCharsets.UTF_8);
        web.getWebViewClient().onPageStarted(web, url, null);
        // Only double-quoted src attributes are matched. For src="a.jpg" the group holds a.jpg,
        // which is passed unchanged to Uri.parse.
        Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            String src = m.group(1);
            // The returned response is ignored; the test relies only on each call reaching the
            // client.
            web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
                @Override public Uri getUrl() { return Uri.parse(src); }
                // Each request is described as a non-main-frame GET with no headers, as a tag
                // inside the page would produce.
                @Override public boolean isForMainFrame() { return false; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            });
        }
        web.getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapFirst(SnifferResourceFragment f) {
        // findViewHolderForAdapterPosition returns null until the list has been laid out, so
        // layout comes first; the idle afterwards lets the tap's dialog appear.
        RecyclerView rv = Kit.laidOut(f.requireView().findViewById(R.id.recycler_view));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the sniffer from the launcher, types the address and lets the host load the page. */
    private static WebView sniff(sniffer a, String typed, String url) throws Exception {
        // Idling first lets work posted during launch finish before views and fragments are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        EditText edit = a.findViewById(R.id.edit_url);
        edit.setText(typed);
        // Pressing Go is expected to turn the typed text into a full https URL, write it back into
        // the field and load it in the web fragment's WebView.
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(url, edit.getText().toString());
        WebView web = fragment(a, SnifferWebFragment.class, -1).getWebView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        hostLoads(web, url);
        return web;
    }

    @Test
    public void sniffsAPageAndActsOnItsResources() throws Exception {
        sniffer a = TestSupport.launch(sniffer.class).get();
        sniff(a, "sniff.example/movie", "https://sniff.example/movie");

        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals("网页", tabs.getTabAt(0).getText().toString());
        // Each resource tab's label is the type name followed by its count: two images, one video
        // and one audio from the replayed page.
        assertEquals("图片2", tabs.getTabAt(1).getText().toString());
        assertEquals("视频1", tabs.getTabAt(2).getText().toString());
        assertEquals("音频1", tabs.getTabAt(3).getText().toString());

        // video: copy, download, open in the player
        SnifferResourceFragment videos = fragment(a, SnifferResourceFragment.class, 1);
        String videoUrl = "https://files.example/media/movie.mp4";
        tapFirst(videos);
        assertEquals("视频资源", Kit.title());
        // Each tap reopens the dialog: positive copies the link, negative queues a download,
        // neutral opens the player.
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(videoUrl, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制链接", TestSupport.lastToast());

        tapFirst(videos);
        Kit.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("已添加到下载队列", TestSupport.lastToast());
        DownloadEngine engine = DownloadEngine.getInstance(a);
        assertTrue(TestSupport.waitUntil(() -> engine.getCompletedItems().size() == 1));
        DownloadItem done = engine.getCompletedItems().get(0);
        // The downloaded item's name and MIME type are expected to follow from the URL, and the
        // file's size must equal a direct fetch of it.
        assertEquals("movie.mp4", done.getFileName());
        assertEquals("video/mp4", done.getMimeType());
        assertEquals(Kit.fetch(videoUrl).length, new java.io.File(done.getFilePath()).length());

        tapFirst(videos);
        Kit.press(AlertDialog.BUTTON_NEUTRAL);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(player.class.getName(), play.getComponent().getClassName());
        assertEquals(videoUrl, play.getStringExtra("player_url"));
        assertEquals("movie.mp4", play.getStringExtra("player_title"));
        // Building the player from the recorded intent checks that its extras are enough for it to
        // prepare the same URL.
        player p = Robolectric.buildActivity(player.class, play).setup().get();
        MediaItem item = ((PlayerView) p.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem();
        assertNotNull(item);
        assertEquals(videoUrl, item.localConfiguration.uri.toString());

        // an image opens in the in-app browser
        tapFirst(fragment(a, SnifferResourceFragment.class, 0));
        assertEquals("图片资源", Kit.title());
        // For images, the neutral button opens the in-app web activity with the image URL in the
        // weburl extra.
        Kit.press(AlertDialog.BUTTON_NEUTRAL);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(web.class.getName(), open.getComponent().getClassName());
        assertEquals("https://files.example/media/movie-cover.jpg", open.getStringExtra("weburl"));

        // refresh starts the page over with empty lists
        a.findViewById(R.id.btn_refresh).performClick();
        // videos is the instance fetched before the refresh, so its zero count shows the clearing
        // reached the live fragments.
        assertEquals(0, fragment(a, SnifferResourceFragment.class, 0).getResourceCount());
        assertEquals(0, videos.getResourceCount());
    }

    @Test
    public void afterTheScreenIsRecreatedTheShownTabsTakeThePage() throws Exception {
        ActivityController<sniffer> c = TestSupport.launch(sniffer.class);
        // Recreating before any load makes the fragment manager restore the fragments. The label
        // check below shows results still reach the tabs on screen.
        c.recreate();
        sniffer a = c.get();
        sniff(a, "sniff.example/movie", "https://sniff.example/movie");
        assertEquals("视频1", ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).getText().toString());
    }

    @Test
    public void repeatedReportsAreCountedOnce() throws Exception {
        sniffer a = TestSupport.launch(sniffer.class).get();
        WebView web = sniff(a, "https://sniff.example/clip", "https://sniff.example/clip");
        // the injected scan script reports what it sees again; unknown types are dropped
        Object bridge = shadowOf(web).getJavascriptInterface("SnifferInterface");
        SnifferWebFragment.SnifferJsInterface js = (SnifferWebFragment.SnifferJsInterface) bridge;
        js.onResourceFound("video", "https://files.example/media/clip.mp4");
        js.onResourceFound("audio", "https://files.example/media/extra.m4a");
        js.onResourceFound("font", "https://files.example/media/x.woff");
        js.onResourceFound("image", "data:image/png;base64,AAAA");
        // Idling runs any work the reports posted to the main thread before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        // A video label of one means clip.mp4 is counted a single time even though it is reported
        // on top of the page load.
        assertEquals("视频1", tabs.getTabAt(2).getText().toString());
        assertEquals("音频2", tabs.getTabAt(3).getText().toString());
        assertEquals("图片2", tabs.getTabAt(1).getText().toString());
    }
}
