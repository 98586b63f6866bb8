package com.jalrator.nettoolsa;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalrator.TestSupport;

/** Small helpers the network-tool tests share: read what a screen shows, type, tap. */
final class Screens {
    private Screens() {
    }

    /** Taps a view and runs the main looper once. */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** Waits until the latest toast reads exactly this text. */
    static boolean toast(String expected) {
        return TestSupport.waitUntil(() -> expected.equals(TestSupport.lastToast()));
    }

    /** The chip of a group that shows this label. */
    static Chip chip(Activity a, int groupId, String label) {
        ChipGroup group = a.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip c = (Chip) group.getChildAt(i);
            if (label.contentEquals(c.getText())) return c;
        }
        throw new AssertionError("no chip " + label);
    }

    static Dialog latestDialog() {
        TestSupport.waitUntil(() -> TestSupport.shownDialog() != null);
        return TestSupport.shownDialog();
    }
}
