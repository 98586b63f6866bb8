/*
 * Read-only record of xuhao, title and comicID, all kept as strings; xuhao is stored verbatim and
 * is never parsed as a number.
 */
package com.jalrator.list.mhz;

public class list_phb {
    private String xuhao;
    private String title;
    private String comicID;
    public list_phb(String xuhao, String title, String comicID) {
        this.xuhao = xuhao;
        this.title = title;
        this.comicID = comicID;
    }

    public String getTitle() {
        return title;
    }

    public String getComicID() {
        return comicID;
    }

    public String getXuhao() {
        return xuhao;
    }
}
