/*
 * Stores strings in a private SharedPreferences file with a write timestamp, and treats entries
 * older than 24 hours as absent. Each key is kept as two entries, key_data and key_time, which
 * put, get and remove handle together.
 */
package com.jalrator.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class SakuraCache {
    private static final String PREF_NAME = "sakura_cache";
    private static final long CACHE_EXPIRE_TIME = TimeUnit.HOURS.toMillis(24); // 24小时过期

    private final SharedPreferences prefs;

    public SakuraCache(Context context) {
        // The application context keeps the cache from holding on to an Activity.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String data) {
        prefs.edit()
                .putString(key + "_data", data)
                .putLong(key + "_time", System.currentTimeMillis())
                .apply();
    }

    public String get(String key) {
        long time = prefs.getLong(key + "_time", 0);
        // A missing timestamp reads as 0, which means the key was never stored.
        if (time == 0) return null;
        // Expired entries are removed when they are read, so stale data is dropped lazily.
        if (System.currentTimeMillis() - time > CACHE_EXPIRE_TIME) {
            remove(key);
            return null;
        }
        return prefs.getString(key + "_data", null);
    }

    public void remove(String key) {
        prefs.edit()
                .remove(key + "_data")
                .remove(key + "_time")
                .apply();
    }

    public void clearAll() {
        // Clears the whole preferences file, every key included.
        prefs.edit().clear().apply();
    }

    public boolean isExpired(String key) {
        long time = prefs.getLong(key + "_time", 0);
        if (time == 0) return true;
        return System.currentTimeMillis() - time > CACHE_EXPIRE_TIME;
    }
}
