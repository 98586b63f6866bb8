/*
 * Wraps one imageurl string, set at construction and exposed read-only.
 */
package com.jalrator.list.ywg;

public class list_comicimage {
    private String imageurl;
    public list_comicimage(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageurl() {
        return imageurl;
    }
}
