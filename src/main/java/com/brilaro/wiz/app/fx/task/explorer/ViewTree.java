/*
 * Shows a wiz node as a lazily loaded JavaFX tree and saves the selected node to disk. reload
 * creates a root LazyTreeItem from a hash, and each item reads its own tree node and adds one
 * child per entry the first time its children or leaf state is asked for. The context menu action
 * resolves the selected item to a node. It then saves a tree recursively into a chosen folder
 * through saveTree and saveTreeEntry, or the stream of any other node into a chosen file through
 * saveNode. Visitor functions built by factory classes route tree visits and streams back to these
 * static methods.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.tree.TreeEntry;

import io.Files;
import io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.LoggerFactory;


/**
 * Browses the tree of a commit or of any node. The context menu saves the selected blob into a
 * file or the selected tree into a folder.
 */
public class ViewTree extends TreeView<TreeEntryHolder> {
    private final Wiz wiz;

    public ViewTree(Wiz wiz) {
        this.wiz = wiz;
        MenuItem save = new MenuItem("save node / save tree");
        save.setOnAction(ViewTreeActionHandler.create(this, wiz));
        setContextMenu(new ContextMenu(save));
    }

    /**
     * Shows the root tree of the commit.
     */
    public void reload(NodeCommit commit) {
        Hash tree = commit.getCommit().getTree();
        if (tree == null) {
            // A commit without a root tree leaves the view empty.
            setRoot(null);
            return;
        }
        reload(tree);
    }

    /**
     * Shows the node of the hash; a tree can be expanded, any other node is a leaf.
     */
    public void reload(Hash hash) {
        // The root holder has a hash and no entry; child holders are made the other way round,
        // with an entry and no hash.
        LazyTreeItem root = new LazyTreeItem(wiz, new TreeEntryHolder(hash, null));
        // Expanding the root makes the view load its first level at once.
        root.setExpanded(true);
        setRoot(root);
    }

    /**
     * The context menu action: a tree is saved into a chosen folder, anything else as a blob into a
     * chosen file.
     */
    static void saveSelectedItem(ViewTree tree, Wiz wiz, ActionEvent event) {
        TreeItem<TreeEntryHolder> item = tree.getSelectionModel().getSelectedItem();
        // Nothing happens without a selection.
        if (item == null || item.getValue() == null) {
            return;
        }
        TreeEntryHolder holder = item.getValue();
        try {
            // The root item holds a hash, while every other item holds an entry whose object hash
            // is used.
            Node node = wiz.getReader().readNode(holder.getEntry() == null ? holder.getHash() : holder.getEntry().getObject());
            if (node instanceof NodeTree) {
                DirectoryChooser chooser = new DirectoryChooser();
                chooser.setTitle("save tree into");
                // Without a scene, the dialog opens without an owner window.
                File dir = chooser.showDialog(tree.getScene() == null ? null : tree.getScene().getWindow());
                if (dir != null) {
                    tree.saveTree(wiz, (NodeTree) node, dir);
                }
            } else if (node != null) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("save node as");
                File file = chooser.showSaveDialog(tree.getScene() == null ? null : tree.getScene().getWindow());
                if (file != null) {
                    saveNode(wiz, node.getHash(), file);
                }
            }
        } catch (IOException e) {
            // Failures are only logged; the user sees no dialog.
            LoggerFactory.getLogger(ViewTree.class).error("failed to save", e);
        }
    }

    /**
     * Writes every blob of the tree into the folder, subtrees into subfolders.
     */
    void saveTree(Wiz wiz, NodeTree node, File dir) throws IOException {
        Files.mkdirs(dir);
        // A one-slot array lets the visitor callback hand the failing entry back to this method.
        TreeEntry[] failed = new TreeEntry[1];
        node.getTree().visit(ViewTreeSaveTreeFunction.create(this, wiz, failed, dir));
        if (failed[0] != null) {
            // Entries visited before the failure stay written in the folder.
            throw new IOException("failed to save " + failed[0] + " into " + dir);
        }
    }

    /**
     * Saves one entry of a tree below the folder; the first entry which fails is kept in
     * failed[0] and stops the visit.
     */
    static Boolean saveTreeEntry(ViewTree tree, Wiz wiz, TreeEntry[] failed, File dir, TreeEntry entry) {
        // The entry name becomes the file or folder name directly below dir.
        File dst = new File(dir, entry.getName().toString());
        try {
            switch (entry.getType()) {
                case Tree:
                    Node node = wiz.getReader().readNode(entry.getObject());
                    if (!(node instanceof NodeTree)) {
                        throw new IOException("not a tree: " + entry.getObject());
                    }
                    // A failure deep in a subtree is thrown by the inner saveTree and lands in the
                    // catch below, so the outer failed slot records this subtree's entry.
                    tree.saveTree(wiz, (NodeTree) node, dst);
                    break;
                case Blob:
                    saveNode(wiz, entry.getObject(), dst);
                    break;
                // Entries of other types are skipped without error.
                default:
                    break;
            }
            return true;
        } catch (IOException e) {
            LoggerFactory.getLogger(ViewTree.class).error("failed to save {}", dst, e);
            failed[0] = entry;
            // false stops the visit, so no later entry of this tree is saved.
            return false;
        }
    }

    /**
     * Writes the stream of a blob, hash list or block into the file.
     */
    static void saveNode(Wiz wiz, Hash hash, File file) throws IOException {
        // The repository reader supplies the node's content as a stream to a callback made for the
        // target file.
        wiz.getReader().readStream(hash, ViewTreeSaveNodeFunction.create(file));
    }

    static Long copyStreamToFile(File file, InputStream in) throws IOException {
        // The file is created or truncated and closed afterwards; the input stream is not closed
        // here.
        try (OutputStream out = new FileOutputStream(file)) {
            return Streams.transfer(in, out);
        }
    }

    /**
     * An item whose children (the entries of its tree node) are read on first use.
     */
    static class LazyTreeItem extends TreeItem<TreeEntryHolder> {
        private final Wiz wiz;
        /**
         * Set before loading, so each item reads its node at most once, even when loading fails.
         */
        private boolean loaded;

        LazyTreeItem(Wiz wiz, TreeEntryHolder holder) {
            super(holder);
            this.wiz = wiz;
        }

        @Override
        public ObservableList<TreeItem<TreeEntryHolder>> getChildren() {
            if (!loaded) {
                loadChildren();
            }
            return super.getChildren();
        }

        @Override
        public boolean isLeaf() {
            if (!loaded) {
                loadChildren();
            }
            // After loading, an item is a leaf exactly when no child was added: for a non-tree
            // node, a missing or damaged node, or an empty tree.
            return super.getChildren().isEmpty();
        }

        private void loadChildren() {
            loaded = true;
            // Without a hash from the holder there is nothing to read, and the item stays
            // childless.
            Hash hash = getValue().getHash();
            if (hash == null) {
                return;
            }
            try {
                Node node = wiz.getReader().readNode(hash);
                if (node instanceof NodeTree) {
                    ((NodeTree) node).getTree().visit(ViewTreeLoadChildrenFunction.create(this));
                } else if (node == null) {
                    // A missing node gets a status mark instead of children.
                    getValue().setStatus("missing: ");
                }
            } catch (IOException e) {
                // A read failure marks the item as damaged and is logged; the item stays a leaf.
                getValue().setStatus("damaged: ");
                LoggerFactory.getLogger(getClass()).error("failed to load {}", hash, e);
            }
        }

        static Boolean addChild(LazyTreeItem item, TreeEntry entry) {
            // Children are added through super.getChildren(), bypassing the overridden getChildren
            // so that adding does not trigger loading again.
            item.getChildrenInternal().add(new LazyTreeItem(item.wiz, new TreeEntryHolder(null, entry)));
            return true;
        }

        private ObservableList<TreeItem<TreeEntryHolder>> getChildrenInternal() {
            return super.getChildren();
        }
    }
}
