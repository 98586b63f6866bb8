package com.jalrator.nettoolsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrator.TestSupport;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Small view helpers shared by the network tools B tests. */
final class NetB {
    private NetB() {
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Waits until the latest toast equals (or, ending in "…", starts with) the given text. */
    static void toast(String expected) {
        boolean seen = TestSupport.waitUntil(() -> {
            String t = TestSupport.lastToast();
            return t != null && (expected.endsWith("…") ? t.startsWith(expected.substring(0, expected.length() - 1)) : t.equals(expected));
        });
        if (!seen) throw new AssertionError("expected toast <" + expected + "> but the last was <" + TestSupport.lastToast() + ">");
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Leaves the screen while its request runs, then lets the reply come in and be delivered. */
    static void leaveBeforeReply(ActivityController<?> screen) {
        screen.destroy();
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Lets frames run, so that pagers and recycler views lay out their children. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Every TextView text below root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, v -> v instanceof TextView, out);
        return out;
    }

    private static void collect(View v, Predicate<View> keep, List<String> out) {
        if (keep.test(v)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), keep, out);
        }
    }

    /** The first view below root whose text equals the given text. */
    static View withText(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = withText(g.getChildAt(i), s);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
