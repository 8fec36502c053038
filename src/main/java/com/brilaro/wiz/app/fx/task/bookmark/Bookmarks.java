/*
 * Bean wrapping the bookmark list for persistence by the XMLEncoder.
 */
package com.brilaro.wiz.app.fx.task.bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * All bookmarks, as stored in bookmarks.xml by the XMLEncoder.
 */
public class Bookmarks {
    private List<Bookmark> bookmarks = new ArrayList<>();

    public Bookmarks() {
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(List<Bookmark> bookmarks) {
        // Null is replaced by an empty list, so getBookmarks never returns null.
        this.bookmarks = bookmarks == null ? new ArrayList<>() : bookmarks;
    }
}
