/*
 * Mutable JavaBean holding a repository bookmark's display name and .wiz folder path; the public
 * no-argument constructor and getter/setter pairs let the XMLEncoder persist it.
 */
package com.brilaro.wiz.app.fx.task.bookmark;

/**
 * A bookmarked repository: a display name and the absolute path of its .wiz folder. A bean for
 * the XMLEncoder.
 */
public class Bookmark {
    private String name;
    private String folder;

    public Bookmark() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
