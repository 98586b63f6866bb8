/*
 * Records one reading position: which comic it belongs to, which chapter (by both index and id),
 * and the image position inside that chapter. The read time is kept twice, as a long and as a
 * preformatted string, alongside a source string. All ten values are set once in the constructor
 * and are only read back through getters.
 */
package com.jalrator.list.kmd;

public class list_history {
    private String comicID;
    private String comicTitle;
    private String comicCover;
    private int chapterIndex;
    private String chapterID;
    private String chapterName;
    /**
     * This value is stored as given; nothing here checks it against the chapter's image count.
     */
    private int imagePosition;
    private long lastReadTime;
    private String lastReadTimeStr;
    private String source;

    /**
     * Nothing here checks that lastReadTime and lastReadTimeStr describe the same moment, so
     * callers must pass matching values.
     */
    public list_history(String comicID, String comicTitle, String comicCover,
                       int chapterIndex, String chapterID, String chapterName,
                       int imagePosition, long lastReadTime, String lastReadTimeStr,
                       String source) {
        this.comicID = comicID;
        this.comicTitle = comicTitle;
        this.comicCover = comicCover;
        this.chapterIndex = chapterIndex;
        this.chapterID = chapterID;
        this.chapterName = chapterName;
        this.imagePosition = imagePosition;
        this.lastReadTime = lastReadTime;
        this.lastReadTimeStr = lastReadTimeStr;
        this.source = source;
    }

    public String getComicID() {
        return this.comicID;
    }

    public String getComicTitle() {
        return this.comicTitle;
    }

    public String getComicCover() {
        return this.comicCover;
    }

    public int getChapterIndex() {
        return this.chapterIndex;
    }

    public String getChapterID() {
        return this.chapterID;
    }

    public String getChapterName() {
        return this.chapterName;
    }

    public int getImagePosition() {
        return this.imagePosition;
    }

    public long getLastReadTime() {
        return this.lastReadTime;
    }

    public String getLastReadTimeStr() {
        return this.lastReadTimeStr;
    }

    public String getSource() {
        return this.source;
    }
}
