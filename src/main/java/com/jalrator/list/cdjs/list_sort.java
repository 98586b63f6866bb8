/*
 * Holds one list entry's cover, title, tip and link strings; all four are set once in the
 * constructor and are only read back through the getters.
 */
package com.jalrator.list.cdjs;

public class list_sort {
    private String cover;
    private String title;
    private String tip;
    private String link;
    public list_sort(String cover, String title, String tip, String link) {
        this.cover = cover;
        this.title = title;
        this.tip = tip;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getLink() {
        return link;
    }

    public String getTip() {
        return tip;
    }
}
