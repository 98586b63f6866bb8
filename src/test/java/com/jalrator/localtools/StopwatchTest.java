/*
 * Drives the stopwatch activity on Robolectric's paused main looper, moving simulated time forward
 * by exact amounts so the display can be read at known moments. It covers start, a pause that
 * freezes the display, a resume that continues from the paused total, and a reset to zero that
 * stays at zero as time goes on.
 */
package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.stopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    private stopwatch a;

    @Test
    public void startPauseResumeAndReset() {
        a = TestSupport.launch(stopwatch.class).get();
        assertEquals("就绪", text(R.id.tv_status));

        a.findViewById(R.id.btn_start).performClick();
        assertEquals("计时中", text(R.id.tv_status));
        // After 1.5 s of simulated time, the whole-second display shows 01.
        pass(1_500);
        assertEquals("00:01", text(R.id.tv_minutes) + ":" + text(R.id.tv_seconds));

        a.findViewById(R.id.btn_start).performClick();
        assertEquals("已暂停", text(R.id.tv_status));
        String shown = time();
        // Five seconds pass while paused, and the full reading including milliseconds must stay
        // the same.
        pass(5_000);
        assertEquals(shown, time());

        // Resuming continues from the paused total: 1.5 s + 1 s.
        a.findViewById(R.id.btn_start).performClick();
        pass(1_000);
        assertEquals("00:02", text(R.id.tv_minutes) + ":" + text(R.id.tv_seconds));

        a.findViewById(R.id.btn_reset).performClick();
        assertEquals("00:00.000", time());
        assertEquals("就绪", text(R.id.tv_status));
        // Another second after the reset must leave the zero reading unchanged, so the reset also
        // stops the count.
        pass(1_000);
        assertEquals("00:00.000", time());
    }

    private void pass(long ms) {
        // idleFor advances the looper's clock and runs every task posted for that span, so the
        // timer's callbacks run as if ms milliseconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String time() {
        return text(R.id.tv_minutes) + ":" + text(R.id.tv_seconds) + "." + text(R.id.tv_millis);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
