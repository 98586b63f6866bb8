/*
 * Holds a comic's cover, title and id, plus a completion flag. Unlike the other three values, the
 * flag can be changed after construction through setCompleted, so the same instance can be updated
 * in place when completion becomes known.
 */
package com.jalrator.list.kmd;

public class list_comic {
    private String cover;
    private String title;
    private String id;
    private boolean completed; // 是否完结

    /**
     * This form is for callers that have no completion data, so the flag starts false.
     */
    public list_comic(String cover, String title, String id) {
        this.cover = cover;
        this.title = title;
        this.id = id;
        this.completed = false;
    }
    
    public list_comic(String cover, String title, String id, boolean completed) {
        this.cover = cover;
        this.title = title;
        this.id = id;
        this.completed = completed;
    }

    public String getCover() {
        return this.cover;
    }

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }
    
    public boolean isCompleted() {
        return this.completed;
    }
    
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
