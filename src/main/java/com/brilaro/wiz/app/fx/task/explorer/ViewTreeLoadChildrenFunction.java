/*
 * Wraps a LazyTreeItem as a std.Function, so each TreeEntry passed to apply is added as a child of
 * that item through LazyTreeItem.addChild, and addChild's result is returned.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.tree.TreeEntry;

import std.Function;

final class ViewTreeLoadChildrenFunction implements Function {

    private final ViewTree.LazyTreeItem item;

    private ViewTreeLoadChildrenFunction(ViewTree.LazyTreeItem item) {
        this.item = item;
    }

    public static Function create(ViewTree.LazyTreeItem item) {
        return new ViewTreeLoadChildrenFunction(item);
    }

    @Override
    public Object apply(Object entry) {
        return ViewTree.LazyTreeItem.addChild(item, (TreeEntry) entry);
    }
}
