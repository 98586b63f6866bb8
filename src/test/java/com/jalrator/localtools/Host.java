package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.jalrator.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the device around the local tools supplies in these tests: picked images, touches, drawing, saves. */
final class Host {
    private static int nextPick;

    private Host() {}

    /** Runs what is due on the main looper, then lets 50 ms pass so layout and short posts happen. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** An image of cols x rows square blocks of cell px, coloured in row-major order. */
    static Bitmap blocks(int cell, int cols, int rows, int... colours) {
        Bitmap b = Bitmap.createBitmap(cell * cols, cell * rows, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < cols * rows; i++) {
            int x0 = (i % cols) * cell, y0 = (i / cols) * cell;
            for (int y = y0; y < y0 + cell; y++) {
                for (int x = x0; x < x0 + cell; x++) b.setPixel(x, y, colours[i % colours.length]);
            }
        }
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A content Uri as a gallery hands one over; every open gives a fresh stream of the bytes. */
    static Uri picked(byte[] bytes) {
        Uri uri = Uri.parse("content://media/external/images/media/" + (700 + ++nextPick));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the picker the activity just started (checked by action) with the given Uri. */
    static void answerPicker(Activity a, String action, Uri uri) {
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** One finger: down at the first point, moves through the rest, up at the last. */
    static void stroke(View v, float... xy) {
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, t += 16, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, t + 16, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** The view drawn once, as the screen would show it. */
    static Bitmap drawn(View v) {
        assertTrue("view has no size: " + v, v.getWidth() > 0 && v.getHeight() > 0);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The texts a view draws on the canvas. */
    static List<String> drawnTexts(View v) {
        List<String> texts = new ArrayList<>();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    /** Presses a button of the dialog on screen. */
    static void pressDialog(int which) {
        Dialog d = TestSupport.shownDialog();
        assertTrue("no dialog showing", d != null);
        ((AlertDialog) d).getButton(which).performClick();
        settle();
    }

    static void pressOk() {
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Catches what the activity writes to its next inserts into a MediaStore collection:
     * insert number i (1-based) is written into the i-th stream returned.
     */
    static ByteArrayOutputStream[] catchInserts(Activity a, Uri collection, int count) {
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream[] outs = new ByteArrayOutputStream[count];
        for (int i = 0; i < count; i++) {
            outs[i] = new ByteArrayOutputStream();
            resolver.registerOutputStream(Uri.parse(collection + "/" + (i + 1)), outs[i]);
        }
        return outs;
    }

    /** The values of the latest MediaStore insert. */
    static ContentValues lastInsert(Activity a) {
        List<ShadowContentResolver.InsertStatement> all = shadowOf(a.getContentResolver()).getInsertStatements();
        return all.get(all.size() - 1).getContentValues();
    }

    static String toast() {
        return TestSupport.lastToast();
    }
}
