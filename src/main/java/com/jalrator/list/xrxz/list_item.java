/*
 * Read-only record of imageurl, gid, title and views. views is kept as a String, so any numeric
 * parsing or formatting is left to callers; the constructor takes its arguments in that same
 * order.
 */
package com.jalrator.list.xrxz;

public class list_item {
    private String imageurl;
    private String gid;
    private String title;
    private String views;

    public list_item(String imageurl, String gid, String title,String views) {
        this.imageurl = imageurl;
        this.gid = gid;
        this.title = title;
        this.views = views;
    }

    public String getTitle() {
        return this.title;
    }

    public String getImageurl() {
        return this.imageurl;
    }

    public String getGid() {
        return this.gid;
    }

    public String getViews() {
        return this.views;
    }
}
