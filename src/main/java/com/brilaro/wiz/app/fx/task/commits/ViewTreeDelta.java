/*
 * Lists the changed entries of one commit relative to its parents, each with a status icon. update
 * loads the commit's hierarchical tree and the tree of each parent it can find. A commit without
 * usable parents has every entry marked Added; otherwise the diffs against each parent are joined.
 * Directories that still have children are dropped before the list is shown, and MyCell draws each
 * row from the app's shared icon resources.
 */
package com.brilaro.wiz.app.fx.task.commits;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.slf4j.LoggerFactory;

import std.Panic;

public class ViewTreeDelta extends VBox {
    private final WizApp app;
    private final Wiz wiz;
    private final ListView<MergeTree.FlatEntry> deltaEntries;

    public ViewTreeDelta(WizApp app, Wiz wiz) {
        this.app = app;
        this.wiz = wiz;
        deltaEntries = new ListView<>();
        deltaEntries.setCellFactory(view -> new MyCell());

        getChildren().add(deltaEntries);
    }

    /**
     * Each cell owns one ImageView and reuses it for whatever item the ListView recycles into it.
     */
    private class MyCell extends ListCell<MergeTree.FlatEntry> {
        private ImageView imageView;

        public MyCell() {
            imageView = new ImageView();
        }

        @Override
        protected void updateItem(MergeTree.FlatEntry item, boolean empty) {
            super.updateItem(item, empty);
            // Recycled cells must drop their old icon and text, or a blank row would show a stale
            // entry.
            if (empty || item == null) {
                imageView.setImage(null);
                setGraphic(null);
                setText(null);
                return;
            }

            // Icons are scaled to 24 pixels high, and preserving the ratio derives the width.
            imageView.fitHeightProperty().set(24);
            imageView.preserveRatioProperty().setValue(true);

            // Only the Modified, Removed and Added statuses set an icon here.
            switch (item.getStatus()) {
                case Modified:
                    imageView.setImage(app.getResources().getIconEdit());
                    break;
                case Removed:
                    imageView.setImage(app.getResources().getIconDelete());
                    break;
                case Added:
                    imageView.setImage(app.getResources().getIconAdd());
                    break;
                default:
                    break;
            }

            // The row text is the entry's path from the tree root.
            setText(item.getPath().toString());
            setGraphic(imageView);
        }
    }

    public void update(NodeCommit c) {
        try {
            LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
            MergeTree mergeTree = MergeTree.load(wiz.getReader(), c.getCommit(), NodeCommit.TreeKind.HIERARCHICAL);


            List<MergeTree> relationalLeafs = new ArrayList<>();
            // A parent missing from the reader is logged and skipped, so a commit whose parents
            // are all missing is treated like a root commit.
            for (Hash parentNodeID : c.getCommit().getParents()) {
                NodeCommit.Commit parent = wiz.getReader().getCommit(parentNodeID);
                if (parent == null) {
                    LoggerFactory.getLogger(getClass()).error("commit node is missing {}", parentNodeID);
                    continue;
                }
                LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
                relationalLeafs.add(MergeTree.load(wiz.getReader(), parent, NodeCommit.TreeKind.HIERARCHICAL));
            }

            List<MergeTree.FlatEntry> entries = new ArrayList<>();

            // without parents everything in the tree counts as added
            if (relationalLeafs.size() == 0) {
                entries = mergeTree.getRoot().flatten(NamePath.getRoot(), TreeEntryStatus.Added);
            }  else {
                // With two parents the diffs are joined, so a path that differs from both parents
                // appears twice.
                for (MergeTree rl : relationalLeafs) {
                    entries.addAll(mergeTree.getRoot().diff(NamePath.getRoot(), rl.getRoot()));
                }
            }

            ObservableList<MergeTree.FlatEntry> data = FXCollections.observableArrayList();

            for (MergeTree.FlatEntry entry : entries) {
                // Files and empty directories are kept; a directory with children is skipped,
                // since its children carry the changes.
                if (entry.getEntry() instanceof MergeTree.TreeNodeDir && ((MergeTree.TreeNodeDir) entry.getEntry()).getChildren().size() > 0) {
                    continue;
                }
                data.add(entry);
            }

            // Replaces the whole list, so rows from the previously selected commit disappear.
            deltaEntries.setItems(data);
        } catch (IOException e) {
            // Read failures escalate to a Panic instead of leaving a partial list.
            throw new Panic(e);
        }
    }
}
