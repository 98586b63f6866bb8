package com.jalrator.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.util.AdBlockManager;
import com.jalrator.util.DownloadEngine;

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

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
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
