/*
 * Runs under the Robolectric runner but serves as a viewer for one Activity. It starts the screen,
 * waits for it to load, lists the visible tab labels and texts of its window and of any dialog on
 * top, and draws both into a bitmap. The launcher class is started directly. Any other class is
 * opened through the launcher's app list, or, when the list has no entry for it, with an empty
 * Intent after the launcher has been started and unlocked. Native graphics mode and fixed screen
 * qualifiers give real drawing at a known size.
 */
package com.jalrator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.jalrator.activity.main;
import com.jalrator.list.app_view_list;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start (README): `mvn -B test -Pstart [-Dactivity=CLASS]`. Shows one screen with real layout,
 * prints what it shows and writes target/screenshot-NAME.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The activity system property picks the class; without it the launcher is shown.
        String name = System.getProperty("activity", main.class.getName());
        Activity activity;
        TestSupport.host();
        if (name.equals(main.class.getName())) {
            activity = Robolectric.buildActivity(main.class).setup().get();
            // This path never calls unlockToday; the wait only needs the category-0 app list to
            // fill.
            TestSupport.waitUntil(() -> !app_view_list.getAppsByCategory(0).isEmpty());
        } else {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            Intent intent;
            try {
                intent = TestSupport.openFromLauncher(name);
            } catch (AssertionError notListed) {
                TestSupport.startMain();
                intent = new Intent();
            }
            activity = Robolectric.buildActivity(cls, intent).setup().get();
        }
        // let the screen's own requests (and the launcher's config) arrive
        long until = System.currentTimeMillis() + 3000;
        // During these three seconds waitUntil keeps running the main looper and moving its clock
        // on.
        TestSupport.waitUntil(() -> System.currentTimeMillis() > until);

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name);
        List<String> lines = new ArrayList<>();
        describe(root, lines);
        lines.forEach(l -> System.out.println("  " + l));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog on top");
            List<String> dl = new ArrayList<>();
            describe(dialog.getWindow().getDecorView(), dl);
            dl.forEach(l -> System.out.println("  " + l));
        }
        File png = new File(System.getProperty("screenshot.dir", "target"),
                "screenshot-" + name.substring(name.lastIndexOf('.', name.lastIndexOf('.') - 1) + 1) + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Dims the whole screen with translucent black, then draws the dialog's window centred
            // over it.
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Visible tabs and texts, in screen order. */
    private static void describe(View v, List<String> out) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // A TabLayout becomes one line with the selected tab in brackets, such as "tabs: [All]
        // Games", and its inner views are not walked.
        if (v instanceof TabLayout) {
            TabLayout tabs = (TabLayout) v;
            StringBuilder b = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                b.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                        .append(i == tabs.getSelectedTabPosition() ? "]" : "");
            }
            out.add(b.toString());
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Keeps only texts that have some part on screen, trimmed and with newlines turned
            // into spaces.
            if (t != null && t.toString().trim().length() > 0 && v.getGlobalVisibleRect(new android.graphics.Rect())) out.add(t.toString().trim().replace('\n', ' '));
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out);
        }
    }
}
