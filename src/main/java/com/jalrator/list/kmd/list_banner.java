/*
 * A banner entry takes the cover, title and id unchanged from list_comic.
 */
package com.jalrator.list.kmd;

/**
 * 首页轮播图：与 list_comic 相同的封面、标题、ID
 */
public class list_banner extends list_comic {
    public list_banner(String cover, String title, String id) {
        super(cover, title, id);
    }
}
