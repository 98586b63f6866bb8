/*
 * Wraps a single img string, fixed at construction and read-only.
 */
package com.jalrator.list.kmd;

public class list_img {
    private String img;

    public list_img(String img) {
        this.img = img;
    }

    public String getImg() {
        return this.img;
    }
}
