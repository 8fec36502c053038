/*
 * Shows the ancestry of one branch as a tree. The root is the head commit, and each item's
 * children are the parents of its commit, which are read from the repository only when the view
 * first asks for them. reload replaces the root; for a branch without a head the current tree is
 * left unchanged.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.root.Head;

import java.io.IOException;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.slf4j.LoggerFactory;

public class ViewCommitTree extends TreeView<CommitHolder> {
    private final Wiz wiz;

    public ViewCommitTree(Wiz wiz) {
        this.wiz = wiz;
    }

    public void reload(String branch) {
        try {
            Head head = wiz.getHead(branch);
            if (head != null) {
                // The head's commit hash is read as a node and cast to a commit.
                NodeCommit commit = (NodeCommit) wiz.getReader().readNode(head.getCommit());
                TreeItem<CommitHolder> root = new LazyTreeItem(new CommitHolder(head.getCommit(), commit, null));
                root.setExpanded(true);
                setRoot(root);
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).error("failed: ", e);
        }
    }

    private class LazyTreeItem extends TreeItem<CommitHolder> {
        /**
         * Set before any parent is read, so each item loads its children at most once, whether
         * getChildren or isLeaf asks first.
         */
        private boolean hasLoadedChildren = false;

        public LazyTreeItem(CommitHolder t) {
            super(t);
        }

        @Override
        public ObservableList<TreeItem<CommitHolder>> getChildren() {
            if (!hasLoadedChildren) {
                loadChildren();
            }
            return super.getChildren();
        }

        @Override
        public boolean isLeaf() {
            if (!hasLoadedChildren) {
                loadChildren();
            }
            // An item is a leaf when loading added nothing: its holder had no node, its commit has
            // no parents, or none of its parents could be read.
            return super.getChildren().isEmpty();
        }

        private void loadChildren() {
            hasLoadedChildren = true;
            CommitHolder commitHolder = getValue();
            if (commitHolder.getNode() != null) {
                // A parent that fails to read is logged and skipped, so the remaining parents
                // still appear.
                for (Hash hash : commitHolder.getNode().getCommit().getParents()) {
                    try {
                        NodeCommit child = (NodeCommit) wiz.getReader().readNode(hash);
                        LazyTreeItem c = new LazyTreeItem(new CommitHolder(hash, child, null));
                        // Adds through super.getChildren so the overridden getChildren, which
                        // would load again, is not entered.
                        super.getChildren().add(c);
                    } catch (IOException e) {
                        LoggerFactory.getLogger(getClass()).error("failed: ", e);
                    }
                }
            }
        }
    }

}
