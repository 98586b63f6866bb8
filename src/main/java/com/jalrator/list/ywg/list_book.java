/*
 * Read-only record of six strings: title, pic, uptext, id, thisposition and count. thisposition
 * and count stay strings, so callers that compare them or do arithmetic must parse them first.
 */
package com.jalrator.list.ywg;

public class list_book {
    private String title;
    private String pic;
    private String uptext;
    private String id;
    private String thisposition;
    private String count;
    /**
     * All six parameters are String, so arguments passed in the wrong order still compile.
     */
    public list_book(String title, String pic, String uptext, String id, String thisposition, String count) {
        this.title = title;
        this.pic = pic;
        this.uptext = uptext;
        this.id = id;
        this.thisposition = thisposition;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getUptext() {
        return uptext;
    }

    public String getPic() {
        return pic;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public String getThisposition() {
        return thisposition;
    }
}
