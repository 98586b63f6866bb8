/*
 * Keeps a user's favorite books and reading history as JSON array strings in one private
 * SharedPreferences file, reached through a single lazily created instance. Each changing method
 * reads the whole stored array, builds or extends an array, and writes it back as a string.
 * Favorites are appended at most once per id. History keeps one entry per id with the newest at
 * the front, capped at 100.
 */
package com.jalrator.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class QimaoStore {
    private static final String PREF_NAME = "qimao_prefs";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_HISTORY = "history";
    /**
     * Set by the first getInstance call and then reused for the life of the process.
     */
    private static QimaoStore instance;
    private SharedPreferences prefs;

    private QimaoStore(Context context) {
        // The application context is used so the long-lived instance does not hold the caller's
        // own context.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static QimaoStore getInstance(Context context) {
        // Later calls ignore their context argument and return the instance built on the first
        // call.
        if (instance == null) instance = new QimaoStore(context);
        return instance;
    }

    // === Favorites ===

    public void addFavorite(String bookId, String title, String cover) {
        JSONArray arr = getFavoritesArray();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                // An existing id returns early, so the stored title, cover and time stay
                // unchanged. Elements that are not objects throw and are skipped.
                if (obj.optString("id", "").equals(bookId)) return; // 已存在
            } catch (Exception e) {}
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", bookId);
            obj.put("title", title);
            obj.put("cover", cover);
            obj.put("time", System.currentTimeMillis());
            arr.put(obj);
            prefs.edit().putString(KEY_FAVORITES, arr.toString()).commit(); // commit 同步写入
        } catch (Exception e) {}
    }

    public void removeFavorite(String bookId) {
        JSONArray arr = getFavoritesArray();
        JSONArray newArr = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                // Every element with a matching id is dropped, so duplicates go too. Elements that
                // are not objects throw inside getJSONObject and are also dropped from the
                // rewritten array.
                if (!obj.optString("id", "").equals(bookId)) {
                    newArr.put(obj);
                }
            } catch (Exception e) {}
        }
        prefs.edit().putString(KEY_FAVORITES, newArr.toString()).commit();
    }

    public boolean isFavorite(String bookId) {
        JSONArray arr = getFavoritesArray();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                if (obj.optString("id", "").equals(bookId)) return true;
            } catch (Exception e) {}
        }
        return false;
    }

    public JSONArray getFavoritesArray() {
        try {
            // A missing key falls back to an empty array text. Stored text that does not parse
            // also yields a fresh empty array.
            String json = prefs.getString(KEY_FAVORITES, "[]");
            return new JSONArray(json);
        } catch (Exception e) { return new JSONArray(); }
    }

    public void clearFavorites() {
        prefs.edit().putString(KEY_FAVORITES, "[]").commit();
    }

    // === History ===

    public void addHistory(String bookId, String title, String cover, int episodeNo, String episodeId) {
        // Entries without an id are never recorded.
        if (bookId == null || bookId.isEmpty()) return;
        JSONArray arr = getHistoryArray();
        JSONArray newArr = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", bookId);
            obj.put("title", title);
            obj.put("cover", cover);
            obj.put("episodeNo", episodeNo);
            obj.put("episodeId", episodeId);
            obj.put("time", System.currentTimeMillis());
            // The new entry is put first, so index 0 is always the most recent book.
            newArr.put(obj);
        } catch (Exception e) {}
        // Older entries with the same id are skipped, and the others keep their order. For
        // example, a history of [B, A] becomes [A, B] after addHistory(A).
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.optString("id", "").equals(bookId)) {
                    newArr.put(obj);
                }
            } catch (Exception e) {}
        }
        // Keeps the first 100 entries, which are the newest. With 101 entries, the oldest one at
        // index 100 is dropped.
        if (newArr.length() > 100) {
            JSONArray trimmed = new JSONArray();
            for (int i = 0; i < 100; i++) {
                try { trimmed.put(newArr.get(i)); } catch (Exception e) {}
            }
            newArr = trimmed;
        }
        // Unlike the other writers, apply saves to disk in the background. A following
        // getHistoryArray still sees the new value, because SharedPreferences updates its memory
        // copy at once.
        prefs.edit().putString(KEY_HISTORY, newArr.toString()).apply();
    }

    public void removeHistory(String bookId) {
        JSONArray arr = getHistoryArray();
        JSONArray newArr = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject obj = arr.getJSONObject(i);
                if (!obj.optString("id", "").equals(bookId)) {
                    newArr.put(obj);
                }
            } catch (Exception e) {}
        }
        prefs.edit().putString(KEY_HISTORY, newArr.toString()).commit();
    }

    public void clearHistory() {
        prefs.edit().putString(KEY_HISTORY, "[]").commit();
    }

    /**
     * Reads history the same way getFavoritesArray reads favorites, including the empty-array
     * fallback.
     */
    public JSONArray getHistoryArray() {
        try {
            String json = prefs.getString(KEY_HISTORY, "[]");
            return new JSONArray(json);
        } catch (Exception e) { return new JSONArray(); }
    }
}
