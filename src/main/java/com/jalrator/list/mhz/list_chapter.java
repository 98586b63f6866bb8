package com.jalrator.list.mhz;

/**
 * One row of the vwcomic chapter panel. position is the row index as shown (the server's last
 * chapter is row 0), the same index vwcomic.chapterposition holds.
 */
public class list_chapter {
    private String title;
    private String chapterID;
    private int position;

    public list_chapter(String title, String chapterID, int position) {
        this.title = title;
        this.chapterID = chapterID;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getChapterID() {
        return chapterID;
    }

    public int getPosition() {
        return position;
    }
}
