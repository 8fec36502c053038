/*
 * Adapts a JavaFX action event into a call to ViewTree.saveSelectedItem, using the tree and Wiz
 * captured when the handler is created.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class ViewTreeActionHandler implements EventHandler {

    private final ViewTree tree;
    private final Wiz wiz;

    private ViewTreeActionHandler(ViewTree tree, Wiz wiz) {
        this.tree = tree;
        this.wiz = wiz;
    }

    public static EventHandler create(ViewTree tree, Wiz wiz) {
        return new ViewTreeActionHandler(tree, wiz);
    }

    @Override
    public void handle(Event event) {
        // The cast assumes the handler is registered for action events; any other event type fails
        // here with a ClassCastException.
        ViewTree.saveSelectedItem(tree, wiz, (ActionEvent) ((Object) event));
    }
}
