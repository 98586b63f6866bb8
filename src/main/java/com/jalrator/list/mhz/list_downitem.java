/*
 * Pairs a title with a fileuri string; both are set once and are exposed only through getters.
 */
package com.jalrator.list.mhz;

public class list_downitem {
    private String title;
    private String fileuri;
    public list_downitem(String title, String fileuri) {
        this.title = title;
        this.fileuri = fileuri;
    }

    public String getTitle() {
        return title;
    }

    public String getFileuri() {
        return fileuri;
    }
}
