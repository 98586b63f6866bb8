package com.jalrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrator.activity.main;
import com.jalrator.list.app_view_list;
import com.jalrator.list.list_app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts screens the way the app does: behind the launcher's unlock gate, from the launcher's app list. */
public final class TestSupport {
    private TestSupport() {
    }

    /** What a day of watched ads leaves behind: today's date in unlock/ad_unlock.dat. */
    public static void unlockToday() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "unlock");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "ad_unlock.dat"))) {
            w.write(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device side: shared storage is mounted, and the package manager knows the app's uid. */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // As on a device, the public folders (Download, Pictures ...) lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
    }

    /** The launcher, unlocked, with its app list loaded from the stand-in. */
    public static ActivityController<main> startMain() {
        host();
        unlockToday();
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        if (!waitUntil(() -> !app_view_list.getAppsByCategory(0).isEmpty())) {
            throw new AssertionError("app list did not load");
        }
        return controller;
    }

    /** Taps the launcher entry that starts className and returns the Intent the launcher started. */
    public static Intent openFromLauncher(String className) {
        return tapEntry(startMain().get(), app -> app.getaClass() != null && app.getaClass().getName().equals(className));
    }

    /** Taps, in the launcher's "all" tab, the first entry that matches and returns the Intent it started. */
    public static Intent tapEntry(main launcher, Predicate<list_app> which) {
        List<list_app> apps = app_view_list.getAppsByCategory(0);
        int position = -1;
        for (int i = 0; i < apps.size() && position < 0; i++) {
            if (which.test(apps.get(i))) position = i;
        }
        if (position < 0) throw new AssertionError("no such app-list entry");
        RecyclerView list = scrollToEntry(launcher, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        if (started == null) throw new AssertionError("tapping entry " + position + " started nothing");
        return started;
    }

    /** The "all" tab's list, scrolled so that the entry at position is on screen. */
    public static RecyclerView scrollToEntry(main launcher, int position) {
        ViewPager2 pager = launcher.findViewById(R.id.appview);
        pager.setCurrentItem(0, false);
        RecyclerView list = waitForList(pager);
        list.scrollToPosition(position);
        idle();
        if (list.findViewHolderForAdapterPosition(position) == null) throw new AssertionError("entry not shown");
        return list;
    }

    /** The screen className as the launcher opens it. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        return Robolectric.buildActivity(cls, openFromLauncher(cls.getName())).setup();
    }

    /** The app list RecyclerView of the pager's current page, once it has its adapter. */
    public static RecyclerView waitForList(ViewPager2 pager) {
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(() -> {
            RecyclerView pages = (RecyclerView) pager.getChildAt(0);
            RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(pager.getCurrentItem());
            found[0] = page == null ? null : findList(page.itemView);
            return found[0] != null && found[0].getAdapter() != null;
        });
        if (found[0] == null || found[0].getAdapter() == null) throw new AssertionError("app list not shown");
        return found[0];
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView && view.getId() == R.id.applist) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView r = findList(group.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, and waits for other threads (OkHttp), until the condition holds; 30 s at most.
     * Each round also moves the main looper's clock on by the time waited, so animations and delayed posts run.
     */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs the main looper until the stand-in server has had no request open for 200 ms (10 s at most),
     * so that replies reach the screens of the test that asked for them and not the next test's set-up.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 200 && System.currentTimeMillis() < end) {
            idle();
            if (openRequests() > 0) quietSince = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        idle();
    }

    /** The server runs outside Robolectric's class loader, so its count is read through the JVM's own loader. */
    private static int openRequests() {
        try {
            return (int) ClassLoader.getSystemClassLoader().loadClass("com.jalrator.stubs.StubServer").getMethod("open").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The text of a TextView on screen. */
    public static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Types into a text field, as the keyboard would. */
    public static void type(Activity a, int id, String value) {
        ((android.widget.TextView) a.findViewById(id)).setText(value);
    }

    /** The text on the clipboard. */
    public static String clip(android.content.Context c) {
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) c.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The first view of the given type in a view tree (root included), depth first. */
    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text a view tree shows, joined by newlines (for dialogs and cards). */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.TextView) {
            b.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), b);
        }
    }

    /** The dialog shown last, if it is still showing. */
    public static android.app.Dialog shownDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }
}
