/*
 * Loads six icon images from the classpath once, in the constructor, and hands out those same
 * Image instances through its getters.
 */
package com.brilaro.wiz.app.fx;

import javafx.scene.image.Image;

/**
 * This class declares some global resources.
 */
public class Resources {
    /**
     * A question
     */
    private final Image iconQuestion;

    /**
     * Add a new thing.
     */
    private final Image iconAdd;

    /**
     * edit
     */
    private final Image iconEdit;

    /**
     * delete
     */
    private final Image iconDelete;

    private final Image iconAccount;

    private final Image iconHistory;

    public Resources() {
        super();
        // Each path is resolved on the classpath; if a file is missing, getResource returns null
        // and the toString call makes the constructor fail.
        iconQuestion = new Image(getClass().getResource("/com/brilaro/wiz/ic_help_black_24dp.png").toString());
        iconAdd = new Image(getClass().getResource("/com/brilaro/wiz/ic_note_add_black_24dp.png").toString());
        iconDelete = new Image(getClass().getResource("/com/brilaro/wiz/ic_delete_black_24dp.png").toString());
        iconEdit = new Image(getClass().getResource("/com/brilaro/wiz/ic_mode_edit_black_24dp.png").toString());
        iconHistory = new Image(getClass().getResource("/com/brilaro/wiz/ic_history_black_24dp.png").toString());
        iconAccount = new Image(getClass().getResource("/com/brilaro/wiz/ic_account_box_black_24dp.png").toString());
    }

    /**
     * Each getter returns the instance created in the constructor, so no image is loaded twice.
     */
    public Image getIconQuestion() {
        return iconQuestion;
    }

    public Image getIconAdd() {
        return iconAdd;
    }

    public Image getIconDelete() {
        return iconDelete;
    }

    public Image getIconEdit() {
        return iconEdit;
    }

    public Image getIconAccount() {
        return iconAccount;
    }

    public Image getIconHistory() {
        return iconHistory;
    }
}
