/*
 * Pairs the bt and js strings; both are fixed in the constructor and only read back.
 */
package com.jalrator.list.ywg;

public class list_down_item {
    private String bt;
    private String js;
    public list_down_item(String bt, String js) {
        this.bt = bt;
        this.js = js;
    }

    public String getBt() {
        return bt;
    }

    public String getJs() {
        return js;
    }
}
