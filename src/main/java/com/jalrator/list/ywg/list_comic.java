package com.jalrator.list.ywg;

/**
 * One search result. Constructor order is name, serialize, pic, id, content; content must not be
 * null, because the adapter tests it with isEmpty().
 */
public class list_comic {
    private String title;
    private String update;
    private String pic;
    private String id;
    private String content;
    public list_comic(String title, String update, String pic, String id, String content) {
        this.title = title;
        this.update = update;
        this.pic = pic;
        this.id = id;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdate() {
        return update;
    }

    public String getPic() {
        return pic;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
