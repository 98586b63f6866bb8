/*
 * Drives the cdjs screens under Robolectric. In the first test, the directory activity must fill
 * its sortlist with four rows, tapping row 1 must start vwsort with that entry's title, and vwsort
 * must load the entry's URL into its WebView. The second test replaces the JVM-wide default
 * ProxySelector so that connections using it are routed to a closed local port, which makes the
 * first load fail and shows a retry dialog. It then switches the selector to a direct connection
 * and presses the positive button, after which the list must fill. The original selector is
 * restored in finally, so later tests are not left offline.
 */
package com.jalrator.ywg;

import static com.jalrator.ywg.ComicScreens.open;
import static com.jalrator.ywg.ComicScreens.tap;
import static com.jalrator.ywg.ComicScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.cdjs.main;
import com.jalrator.activity.cdjs.vwsort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CdjsTest {

    @Test
    public void listLoadsAndEntryOpensInWebView() {
        main directory = TestSupport.launch(main.class).get();
        RecyclerView list = directory.findViewById(R.id.sortlist);
        // waitForRows asserts an exact adapter count of 4, so a list with too many rows fails as
        // well as one with too few.
        waitForRows(list, 4);
        // tap asserts that the click started some activity and returns that Intent without running
        // it, so the test builds vwsort from the Intent itself.
        Intent toSite = tap(directory, list, 1);
        assertEquals("开发文档", toSite.getStringExtra("title"));
        vwsort site = open(vwsort.class, toSite);
        // Robolectric's WebView shadow records the URL given to loadUrl without fetching it.
        assertEquals("https://app.sortlist.example/site/docs",
                shadowOf((WebView) site.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /** No network (every connection goes to a closed proxy port): the retry dialog, then 重试 loads. */
    @Test
    public void failedLoadShowsRetryDialog() {
        // The launcher Intent is built before the swap, but the activity is created inside the
        // try, so its first request already sees the offline selector.
        Intent intent = TestSupport.openFromLauncher(main.class.getName());
        ProxySelector original = ProxySelector.getDefault();
        Offline offline = new Offline();
        ProxySelector.setDefault(offline);
        try {
            main directory = Robolectric.buildActivity(main.class, intent).setup().get();
            // Both the type and isShowing are checked, because getLatestDialog can return an
            // earlier dialog or one that was already dismissed.
            assertTrue(TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing()));
            AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("重试", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // This must flip before the click, or the retry would go to the dead proxy again. The
            // field is volatile because select can run on a network thread while the test thread
            // writes it.
            offline.down = false;
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForRows(directory.findViewById(R.id.sortlist), 4);
        } finally {
            ProxySelector.setDefault(original);
        }
    }

    private static final class Offline extends ProxySelector {
        volatile boolean down = true;

        @Override
        public List<Proxy> select(URI uri) {
            return List.of(down ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
        }

        /**
         * Failures are expected while down is true, and the list holds only one proxy, so there is
         * nothing to record or fall back to.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    }
}
