package com.jalrator.util.ywg;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Two-button dialog: button A (positive) calls clickA, button B (negative) calls clickB. It can only
 * be closed through one of the two buttons.
 */
public class ShowUtw {
    public interface UtwOnclickB {
        void clickA();
        void clickB();
    }

    private ShowUtw() {}

    public static void show(Context context, String title, String message, String btnA, String btnB, UtwOnclickB onclick) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnA, (dialog, which) -> onclick.clickA())
                .setNegativeButton(btnB, (dialog, which) -> onclick.clickB())
                .show();
    }
}
