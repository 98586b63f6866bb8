package com.jalrator.util.ywg;

import android.content.Context;

/**
 * ywg's storage: the shared FileStorageUtils rooted at its own folder "ywg", so ywg's "ls" history
 * never meets mhz's "ls" progress files.
 */
public class FileStorageUtils extends com.jalrator.util.FileStorageUtils {
    public FileStorageUtils(Context context) {
        super(context, "ywg");
    }
}
