package com.jalrator.util.ywg;

import android.content.Context;
import android.content.res.Resources;

/** Height of the system navigation bar, for margins under a window that draws behind it. */
public class NavigationBarHelper {
    private NavigationBarHelper() {
    }

    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
