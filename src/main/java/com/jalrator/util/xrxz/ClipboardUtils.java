/*
 * Copies text to the system clipboard as a plain-text clip labelled xrxz and shows a short toast;
 * when the clipboard service is missing it does nothing.
 */
package com.jalrator.util.xrxz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Puts plain text on the clipboard and confirms with a toast.
 */
public class ClipboardUtils {
    private ClipboardUtils() {}

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return;
        }
        cm.setPrimaryClip(ClipData.newPlainText("xrxz", text));
        Toast.makeText(context, "已复制链接", Toast.LENGTH_SHORT).show();
    }
}
