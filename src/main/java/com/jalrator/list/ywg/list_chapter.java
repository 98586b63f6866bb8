package com.jalrator.list.ywg;

/**
 * One chapter of a comic: title (bt), update time and the chapter id the page request needs.
 */
public class list_chapter {
    private String bt;
    private String time;
    private String id;
    public list_chapter(String bt, String time, String id) {
        this.bt = bt;
        this.time = time;
        this.id = id;
    }

    public String getBt() {
        return bt;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return id;
    }
}
