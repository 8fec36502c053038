/*
 * Builds the explorer window as a vertical split. The upper half holds the commit list, commit
 * trees and a tree view. The lower half holds the pack-file list and the contents of the selected
 * pack. Selection listeners connect the panes: picking a pack loads its nodes, picking a node
 * shows it in the tree view, and picking a commit shows its tree and highlights the matching
 * commit in the commit tree.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;

import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class ViewTools extends SplitPane {

	private final Wiz wiz;

	public ViewTools(Wiz wiz) {
		this.wiz = wiz;

		setOrientation(Orientation.VERTICAL);

		HBox topCont = new HBox();

		SplitPane commitTreeSplit = new SplitPane();
		ViewCommitList viewCommitList = new ViewCommitList(wiz);
		commitTreeSplit.getItems().add(viewCommitList);
		ViewCommitTrees viewCommitTrees = new ViewCommitTrees(wiz);
		commitTreeSplit.getItems().add(viewCommitTrees);

		ViewTree viewTree = new ViewTree(wiz);
		commitTreeSplit.getItems().addAll(viewTree);

		commitTreeSplit.setDividerPositions(0.2f, 0.4f, 0.6f);

		SplitPane splitNodeViewer = new SplitPane();
		ViewPackFiles viewPackFiles = new ViewPackFiles(wiz);
		splitNodeViewer.getItems().add(viewPackFiles);
		ViewPackFile vp = new ViewPackFile(wiz);
		// Selection can become null when it is cleared, so the reload runs only for a real pack.
		viewPackFiles.getSelectionModel().selectedItemProperty().addListener((o, old, n) -> {
			if (n != null) {
				vp.reload(n.getFile());
			}
		});

		splitNodeViewer.getItems().addAll(vp);
		splitNodeViewer.setDividerPositions(0.5);

		getItems().addAll(commitTreeSplit, splitNodeViewer);

		// Loads the commit's node in the tree view first, then searches the commit tree for an
		// item with the same hash.
		viewCommitList.getSelectionModel().selectedItemProperty().addListener((o,old,n)->{
			if (n == null) {
				return;
			}
			viewTree.reload(n.getNode());

			selectIt(viewCommitTrees.getViewCommitTree(), viewCommitTrees.getViewCommitTree().getRoot(), n);

		});

		// Selecting a node row in the pack table shows that node's hash in the shared tree view,
		// replacing whatever commit was shown there.
		vp.getSelectionModel().selectedItemProperty().addListener((o,old,n) ->{
			if(n != null) {
				viewTree.reload(n.getEntry().getHash());
			}
		});
	}

	/**
	 * Searches depth-first, selecting each item whose commit hash equals that of n. It does not
	 * descend below a matching item.
	 */
	private void selectIt(ViewCommitTree viewCommitTree, TreeItem<CommitHolder> root, CommitHolder n) {
		if (root == null) {
			return;
		}

		if (root.getValue().getHash().equals(n.getHash())) {
			viewCommitTree.getSelectionModel().select(root);
		} else {
			for (TreeItem<CommitHolder> item : root.getChildren()) {
				selectIt(viewCommitTree,item,n);
			}
		}
	}

	/**
	 * Opens a new, independent 800x600 window each time it is called.
	 */
	public static void showExplorerTools(Wiz wiz) {
		Stage stage = new Stage();
		StackPane rootNode = new StackPane();
		rootNode.getChildren().add(new ViewTools(wiz));
		stage.setScene(new Scene(rootNode, 800, 600));
		stage.show();
	}
}
