/*
 * Opens a URL with an ACTION_VIEW intent; it shows a toast and returns false when the URL is null
 * or empty or no app can handle it.
 */
package com.jalrator.util.mhz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a URL in the system browser (ACTION_VIEW).
 */
public class BrowserUtils {
    public static boolean openBrowser(Context context, String url) {
        if (url == null || url.isEmpty()) {
            Toast.makeText(context, "链接为空，无法打开", Toast.LENGTH_SHORT).show();
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so NEW_TASK is added only
        // then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未找到可用的浏览器", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
