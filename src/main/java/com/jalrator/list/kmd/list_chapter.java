/*
 * Holds a chapter's title and id plus a mutable selection flag.
 */
package com.jalrator.list.kmd;

/**
 * 章节：标题、章节ID，以及缓存选择模式下的选中标记（默认未选中）
 */
public class list_chapter {
    private String title;
    private String id;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;

    public list_chapter(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
