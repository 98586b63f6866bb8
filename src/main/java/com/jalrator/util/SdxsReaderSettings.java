/*
 * Stores the novel reader's preferences in one private SharedPreferences file: font size in sp,
 * line spacing in dp, background color, the last saved system night mode, and per-book reading
 * progress. Getters fall back to defaults when a key was never written, and setters write with
 * apply, which updates memory at once and persists in the background. A background color of -1
 * means follow the system. getResolvedBgColor turns that into a concrete color using the night
 * mode last stored through updateSystemMode, so the resolved color only follows the system once
 * that call has been made.
 */
package com.jalrator.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 阅读器设置管理类（SharedPreferences 单例）
 * 管理字体大小、背景色、行距、系统暗黑模式状态、阅读进度
 */
public class SdxsReaderSettings {

    private static final String PREFS_NAME = "sdxs_reader_settings";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_BG_COLOR = "bg_color";
    private static final String KEY_LINE_SPACING = "line_spacing";
    // 阅读进度key: history_{bookId}_index

    /** 跟随系统 */
    public static final int BG_COLOR_FOLLOW_SYSTEM = -1;

    private static final int DEFAULT_FONT_SIZE = 18; // sp
    private static final int DEFAULT_BG_COLOR = -1;  // -1=跟随系统
    private static final int DEFAULT_LINE_SPACING = 8; // dp

    /**
     * Indexes line up with PRESET_BG_NAMES, so a picker can show PRESET_BG_NAMES[i] and store
     * PRESET_BG_COLORS[i] through setBgColor.
     */
    public static final int[] PRESET_BG_COLORS = {
            0xFFF5F0E8,  // 米黄
            0xFFFFFFFF,  // 纯白
            0xFFDCE8D0,  // 浅绿
            0xFFE8E0D0,  // 羊皮纸
            0xFF1A1A2E,  // 深色
    };

    public static final String[] PRESET_BG_NAMES = {
            "米黄", "纯白", "浅绿", "羊皮纸", "深色"
    };

    /** 暗黑模式背景色 */
    public static final int SYSTEM_DARK_BG = 0xFF1A1A2E;
    /** 亮色模式背景色 */
    public static final int SYSTEM_LIGHT_BG = 0xFFF5F0E8;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SdxsReaderSettings instance;
    private final SharedPreferences prefs;

    public static SdxsReaderSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (SdxsReaderSettings.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton never holds on to an
                    // Activity passed in.
                    instance = new SdxsReaderSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SdxsReaderSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getFontSize() {
        return prefs.getInt(KEY_FONT_SIZE, DEFAULT_FONT_SIZE);
    }

    public void setFontSize(int sizeSp) {
        prefs.edit().putInt(KEY_FONT_SIZE, sizeSp).apply();
    }

    public int getBgColor() {
        return prefs.getInt(KEY_BG_COLOR, DEFAULT_BG_COLOR);
    }

    /** 获取实际要使用的背景色（-1=跟随系统则自动返回亮暗色） */
    public int getResolvedBgColor() {
        int raw = getBgColor();
        if (raw == BG_COLOR_FOLLOW_SYSTEM) {
            // Example: a stored color of -1 and a saved mode of UI_MODE_NIGHT_YES give
            // SYSTEM_DARK_BG; with no mode saved, it defaults to UI_MODE_NIGHT_NO and
            // SYSTEM_LIGHT_BG is returned.
            return isSystemDarkMode() ? SYSTEM_DARK_BG : SYSTEM_LIGHT_BG;
        }
        return raw;
    }

    /** 是否跟随系统 */
    public boolean isFollowSystem() {
        return getBgColor() == BG_COLOR_FOLLOW_SYSTEM;
    }

    /** 读取已保存的系统暗黑模式状态 */
    public boolean isSystemDarkMode() {
        // The match is exact, so only a stored value equal to UI_MODE_NIGHT_YES counts as dark;
        // callers should store the night bits alone (uiMode masked with UI_MODE_NIGHT_MASK),
        // because a full uiMode also carries UI type bits and compares unequal.
        return prefs.getInt("_ctx_night_mode", android.content.res.Configuration.UI_MODE_NIGHT_NO) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** 更新系统暗黑模式状态 */
    public void updateSystemMode(int uiMode) {
        prefs.edit().putInt("_ctx_night_mode", uiMode).apply();
    }

    public void setBgColor(int color) {
        prefs.edit().putInt(KEY_BG_COLOR, color).apply();
    }

    public int getLineSpacing() {
        return prefs.getInt(KEY_LINE_SPACING, DEFAULT_LINE_SPACING);
    }

    public void setLineSpacing(int spacingDp) {
        prefs.edit().putInt(KEY_LINE_SPACING, spacingDp).apply();
    }

    /**
     * 保存阅读进度
     * @param bookId 小说ID
     * @param chapterIndex 章节索引
     * @param chapterId 章节ID
     * @param chapterTitle 章节标题
     */
    public void saveHistory(String bookId, int chapterIndex, String chapterId, String chapterTitle) {
        // The three progress values share one editor, so they are applied together; for book 42
        // the keys are history_42_index, history_42_chapter_id and history_42_chapter_title.
        prefs.edit()
                .putInt(KEY_HISTORY_PREFIX + bookId + "_index", chapterIndex)
                .putString(KEY_HISTORY_PREFIX + bookId + "_chapter_id", chapterId)
                .putString(KEY_HISTORY_PREFIX + bookId + "_chapter_title", chapterTitle)
                .apply();
    }

    /**
     * 获取已保存的阅读进度章节索引
     */
    public int getHistoryIndex(String bookId) {
        // -1 is returned when nothing was saved for the book, which keeps it distinct from chapter
        // index 0.
        return prefs.getInt(KEY_HISTORY_PREFIX + bookId + "_index", -1);
    }

    /**
     * 获取已保存的阅读进度章节 ID
     */
    public String getHistoryChapterId(String bookId) {
        // Returns the empty string when no chapter id was saved for the book.
        return prefs.getString(KEY_HISTORY_PREFIX + bookId + "_chapter_id", "");
    }

    private static final String KEY_HISTORY_PREFIX = "history_";
}
