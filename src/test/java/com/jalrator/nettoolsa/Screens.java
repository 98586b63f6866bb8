package com.jalrator.nettoolsa;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.jalrator.TestSupport;


/** Small helpers the network-tool tests share: read what a screen shows, type, tap. */
final class Screens {
    private Screens() {
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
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

    static String clip(Context c) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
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
