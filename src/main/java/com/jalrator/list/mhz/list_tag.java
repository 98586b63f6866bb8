/*
 * Holds a tag_name and a tag_id together with an int position supplied by the caller; nothing here
 * validates or renumbers that position.
 */
package com.jalrator.list.mhz;

public class list_tag {
    private String tag_name;
    private String tag_id;
    private int position;

    public list_tag(String tag_name, String tag_id, int position) {
        this.tag_name = tag_name;
        this.tag_id = tag_id;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getTag_id() {
        return tag_id;
    }

    public String getTag_name() {
        return tag_name;
    }
}
