/*
 * Persists video favorites and watch history as JSON array strings under two keys in a private
 * SharedPreferences file. Each call reads and parses the whole array, builds a changed copy and
 * writes the string back, so the preferences themselves are the only state. Favorites keep
 * insertion order, with new ones at the end. History is kept newest first, with one entry per id
 * and at most 100 entries.
 */
package com.jalrator.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodStore {
    private static final String PREF_NAME = "vod_prefs";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_HISTORY = "history";

    private static VodStore sInstance;
    private SharedPreferences mPrefs;

    private VodStore(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static VodStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VodStore(context);
        }
        return sInstance;
    }

    public void addFavorite(String id, String name, String pic, String remarks, String score) {
        JSONArray arr = getFavoritesArray();
        for (int i=0; i<arr.length(); i++) {
            try { 
                // An id already present ends the call without touching the stored entry, so an
                // existing favorite's name, pic and other fields are not refreshed.
                if (arr.getJSONObject(i).optString("id","").equals(id)) return; 
            } catch (Exception ignored) {}
        }
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("pic", pic);
            o.put("remarks", remarks);
            o.put("score", score);
            o.put("time", System.currentTimeMillis());
            arr.put(o);
            // commit writes synchronously, so the favorite is on disk when the method returns; its
            // boolean result is ignored.
            mPrefs.edit().putString(KEY_FAVORITES, arr.toString()).commit();
        } catch (Exception ignored) {}
    }

    public void removeFavorite(String id) {
        JSONArray arr = getFavoritesArray(); 
        JSONArray n = new JSONArray();
        for (int i=0; i<arr.length(); i++) {
            try { 
                JSONObject o = arr.getJSONObject(i); 
                // Elements that are not JSON objects throw in getJSONObject and are left out of
                // the rewritten array.
                if (!o.optString("id","").equals(id)) n.put(o); 
            } catch (Exception ignored) {}
        }
        mPrefs.edit().putString(KEY_FAVORITES, n.toString()).commit();
    }

    public boolean isFavorite(String id) {
        JSONArray arr = getFavoritesArray();
        for (int i=0; i<arr.length(); i++) {
            try { 
                if (arr.getJSONObject(i).optString("id","").equals(id)) return true; 
            } catch (Exception ignored) {}
        }
        return false;
    }
    
    public JSONArray getFavoritesArray() {
        try { 
            // Unparseable stored text yields an empty array, which the next write then overwrites.
            return new JSONArray(mPrefs.getString(KEY_FAVORITES, "[]")); 
        } catch (Exception e) { 
            return new JSONArray(); 
        }
    }

    public void clearFavorites() {
        mPrefs.edit().putString(KEY_FAVORITES, "[]").commit();
    }

    public void addHistory(String id, String name, String pic, String remarks, int episodeNo) {
        // Null or empty ids are ignored, since history entries are matched and deduplicated by id.
        if (id == null || id.isEmpty()) return;
        JSONArray arr = getHistoryArray(); 
        JSONArray n = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("id", id); 
            o.put("name", name); 
            o.put("pic", pic); 
            o.put("remarks", remarks); 
            o.put("episodeNo", episodeNo); 
            o.put("time", System.currentTimeMillis());
            // The new entry goes in first and older ones follow, which gives newest-first order;
            // for example, stored [A, B, C] plus B gives [B, A, C], with B's time and episodeNo
            // updated.
            n.put(o);
        } catch (Exception ignored) {}
        for (int i=0; i<arr.length(); i++) {
            try { 
                JSONObject o = arr.getJSONObject(i); 
                if (!o.optString("id","").equals(id)) n.put(o); 
            } catch (Exception ignored) {}
        }
        // Keeps the first 100 entries, which are the newest; with 100 stored and a new id added, n
        // holds 101 and the oldest is dropped.
        if (n.length() > 100) { 
            JSONArray t = new JSONArray(); 
            for (int i=0; i<100; i++) {
                try { 
                    t.put(n.get(i)); 
                } catch (Exception ignored) {} 
            } 
            n = t; 
        }
        // Unlike the other writes, this uses apply, so history reaches disk in the background.
        mPrefs.edit().putString(KEY_HISTORY, n.toString()).apply();
    }

    public void removeHistory(String id) {
        JSONArray arr = getHistoryArray(); 
        JSONArray n = new JSONArray();
        for (int i=0; i<arr.length(); i++) {
            try { 
                JSONObject o = arr.getJSONObject(i); 
                if (!o.optString("id","").equals(id)) n.put(o); 
            } catch (Exception ignored) {}
        }
        mPrefs.edit().putString(KEY_HISTORY, n.toString()).commit();
    }

    public void clearHistory() {
        mPrefs.edit().putString(KEY_HISTORY, "[]").commit();
    }
    
    public JSONArray getHistoryArray() {
        try { 
            return new JSONArray(mPrefs.getString(KEY_HISTORY, "[]")); 
        } catch (Exception e) { 
            return new JSONArray(); 
        }
    }
}
