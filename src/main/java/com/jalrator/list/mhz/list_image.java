/*
 * Wraps one imgurl string, set in the constructor and read-only.
 */
package com.jalrator.list.mhz;

public class list_image {
    private String imgurl;
    public list_image(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImgurl() {
        return imgurl;
    }
}
