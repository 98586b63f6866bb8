/*
 * Checks the floating browser window managed through EasyFloat. Without overlay permission the
 * activity shows no window and offers a dialog leading to the system overlay settings. With
 * permission, a window keyed by TAG opens on its home page, handles back, home, drag and close,
 * and leaves nothing behind once the activity is destroyed. ShadowSettings.setCanDrawOverlays
 * picks which path runs, and TAG is the key both tests use to query EasyFloat.
 */
package com.jalrator.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.floating_browser;
import com.lzf.easyfloat.EasyFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingBrowserTest {
    private static final String TAG = "floating_browser";

    @Test
    public void withoutOverlayPermissionTheDialogLeadsToSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        floating_browser a = TestSupport.launch(floating_browser.class).get();
        assertEquals("需要悬浮窗权限", Kit.title());
        assertFalse(EasyFloat.isShow(TAG));
        Kit.press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
    }

    @Test
    public void withPermissionTheWindowOpensNavigatesMovesAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<floating_browser> c = TestSupport.launch(floating_browser.class);
        assertTrue(EasyFloat.isShow(TAG));
        View window = EasyFloat.getFloatView(TAG);
        WebView web = window.findViewById(R.id.xfcwebview);
        assertEquals("https://www.baidu.com", shadowOf(web).getLastLoadedUrl());

        web.loadUrl("https://sniff.example/page2");
        // The shadow WebView keeps no real history, so canGoBack is set true by hand for the back
        // button to reach goBack.
        shadowOf(web).setCanGoBack(true);
        window.findViewById(R.id.xfc_syy).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        window.findViewById(R.id.xfc_home).performClick();
        assertEquals("https://www.baidu.com", shadowOf(web).getLastLoadedUrl());

        // dragging the handle moves the window
        View drag = window.findViewById(R.id.drag);
        // The finger goes down at (10, 10) and ends at (20, 30), a move of (10, 20). Those are the
        // x and y offsets the window's layout params are expected to hold afterwards.
        long t = SystemClock.uptimeMillis();
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 30, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 30, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(10, lp.x);
        assertEquals(20, lp.y);

        window.findViewById(R.id.xfc_end).performClick();
        // Closing may post work to the main thread, so the looper is idled before the window and
        // the active flag are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EasyFloat.isShow(TAG));
        assertFalse(floating_browser.isFloatingBrowserActive());

        // nothing is left behind when the screen goes
        c.pause().stop().destroy();
        assertNull(EasyFloat.getFloatView(TAG));
    }
}
