package com.jalrator.ywg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrator.R;
import com.jalrator.TestSupport;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small steps the comic-app tests share: open a screen from an Intent, wait for rows, tap a row. */
final class ComicScreens {
    private ComicScreens() {
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void waitForRows(RecyclerView list, int rows) {
        assertTrue("expected " + rows + " rows", TestSupport.waitUntil(
                () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows));
    }

    static void waitForText(TextView view, String text) {
        assertTrue("expected text " + text, TestSupport.waitUntil(() -> text.contentEquals(view.getText())));
    }

    /** The row's click target (R.id.click) at position, once laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not shown", holder);
        return holder.itemView.findViewById(R.id.click);
    }

    /** Taps the row and returns the Intent the screen started. */
    static Intent tap(Activity screen, RecyclerView list, int position) {
        row(list, position).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNotNull("tap started nothing", started);
        return started;
    }
}
