package com.jalrator.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.util.AdBlockManager;
import com.jalrator.util.DownloadEngine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** Helpers for the browser-area tests. */
final class Kit {
    private Kit() {
    }

    /** The engines are process singletons holding the previous test's context: start each test afresh. */
    static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{DownloadEngine.class, AdBlockManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Whether the user allowed "all files access" (the Android 11+ storage permission). */
    static void allFilesAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The newest dialog's title (appcompat dialogs, which ShadowDialog cannot read). */
    static String title() {
        TextView t = dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** The newest dialog's message. */
    static String message() {
        TextView t = dialog().findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the newest dialog. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out at phone size so its rows exist. */
    static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** What the host's network stack would fetch for a URL (the stand-in answers). */
    static byte[] fetch(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
