package com.jalrator.util.mhz;

/**
 * Cuts the text between two markers, e.g. extract("id(7)chapterid(9)", "chapterid(", ")") = "9".
 */
public class StringExtractor {
    public StringExtractor() {
    }

    /**
     * The text between the first start and the next end after it, or null when either marker is
     * missing.
     */
    public static String extract(String text, String start, String end) {
        if (text == null || start == null || end == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }
}
