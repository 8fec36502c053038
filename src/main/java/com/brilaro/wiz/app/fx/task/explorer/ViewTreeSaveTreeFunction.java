/*
 * Binds a tree, Wiz, an entry array and a target file, so that each TreeEntry applied is saved
 * through ViewTree.saveTreeEntry with those same four values.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.tree.TreeEntry;

import java.io.File;

import std.Function;

final class ViewTreeSaveTreeFunction implements Function {

    private final ViewTree tree;
    private final Wiz wiz;
    /**
     * The array is stored as given, and every apply call passes this same array along.
     */
    private final TreeEntry[] entries;
    private final File file;

    private ViewTreeSaveTreeFunction(ViewTree tree, Wiz wiz, TreeEntry[] entries, File file) {
        this.tree = tree;
        this.wiz = wiz;
        this.entries = entries;
        this.file = file;
    }

    public static Function create(ViewTree tree, Wiz wiz, TreeEntry[] entries, File file) {
        return new ViewTreeSaveTreeFunction(tree, wiz, entries, file);
    }

    @Override
    public Object apply(Object entry) {
        return ViewTree.saveTreeEntry(tree, wiz, entries, file, (TreeEntry) entry);
    }
}
