/*
 * Read-only record of a comic's title, pic and comicID; the constructor takes title first, pic
 * second and comicID last.
 */
package com.jalrator.list.mhz;

public class list_comic {
    private String title;
    private String pic;
    private String comicID;
    public list_comic(String title, String pic, String comicID) {
        this.title = title;
        this.pic = pic;
        this.comicID = comicID;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getComicID() {
        return comicID;
    }
}
