/*
 * A JavaFX panel for working on the repository's working directory, with a checkout menu and a
 * refresh button above a vertical split of the working delta list and the commit message editor.
 * The constructor opens a WorkingDirectory on the parent folder of the Wiz folder and then wires
 * the buttons. refresh() reloads the delta list from that working directory and rebuilds the
 * checkout menu from the current commits, heads, tags and tag lists. Committing takes the selected
 * delta entries, writes them to "master" and then refreshes. Each IOException is rethrown as a
 * Panic.
 */
package com.brilaro.wiz.app.fx.task.workingdir;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.WorkingDirectory;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.root.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import std.Panic;

public class ViewWorkingDirectory extends VBox {
    private final Wiz wiz;
    private final MenuButton btnCheckout;
    private final WorkingDirectory workingDirectory;
    private final ViewWorkingDelta viewDelta;
    private final ViewCommitMessage commitMessage;


    public ViewWorkingDirectory(WizApp app, Wiz wiz) {
        HBox headerBox = new HBox();
        this.wiz = wiz;


        // The menu button must exist before the try block, because refreshCheckoutBtn() fills its
        // items.
        this.btnCheckout = new MenuButton("\u2193 checkout");


        try {
            // The working tree is the parent of the Wiz folder, so the repository folder sits
            // inside the tree it tracks.
            workingDirectory = new WorkingDirectory(wiz, wiz.getFolder().getParentFile());
            refreshCheckoutBtn();
        } catch (IOException e) {
            throw new Panic(e);
        }


        headerBox.getChildren().add(btnCheckout);
        Button btnRefresh = new Button("\u27F3 refresh");
        headerBox.getChildren().add(btnRefresh);
        getChildren().add(headerBox);

        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        getChildren().add(splitPane);
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        viewDelta = new ViewWorkingDelta(app, wiz);
        splitPane.getItems().add(viewDelta);
        commitMessage = new ViewCommitMessage(app);
        splitPane.getItems().add(commitMessage);
        // The delta list gets about 80% of the height and the commit message editor the rest.
        splitPane.setDividerPositions(0.8f, 0.2f);

        btnRefresh.setOnAction(event -> {
            refresh();
        });

        commitMessage.getButtonCommit().setOnAction(event -> {
            // A null item list means refresh() has never run, so the list is loaded before the
            // selection is read.
            if (viewDelta.getItems() == null) {
                refresh();
            }

            List nodeRefs = new ArrayList<>();

            for (ViewWorkingDelta.WorkingEntry entry : viewDelta.getItems()) {
                if (entry.isSelected()) {
                    nodeRefs.add(entry.getEntry().get());
                }
            }
            // With nothing selected, an information alert is shown and no commit is made.
            if (nodeRefs.size() == 0) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Cannot commit");
                alert.setHeaderText("Nothing to commit");
                alert.setContentText("Do some changes and select them for committing");
                alert.showAndWait();
                return;
            }

            try {
                workingDirectory.commit("master", commitMessage.getCommitMessage().toString(), nodeRefs);
                // The message is cleared only after the commit succeeds, so it is kept if commit()
                // throws.
                commitMessage.clearAndRememberCommitMessage();
            } catch (IOException e) {
                throw new Panic(e);
            }
            // Reloading afterwards drops the committed entries from the delta and adds the new
            // commit to the checkout menu.
            refresh();
        });

        // The commit button stays disabled while the selected count is zero.
        viewDelta.selectedProperty().addListener((observable, oldValue, newValue) -> {
            commitMessage.getButtonCommit().setDisable(newValue.intValue() == 0);
        });

    }

    /**
     * Rebuilds the whole menu on each call; clearing first keeps entries from repeating. Commits
     * on "master" are labelled by their commit time formatted with Date.toString(). Each branch,
     * tag and tag-list entry reads its commit node through the reader and casts it to NodeCommit.
     */
    private void refreshCheckoutBtn() {
        try {
            btnCheckout.getItems().clear();
            Menu commits = new Menu("Commits");
            for (NodeCommit nc : wiz.getCommits("master")) {
                commits.getItems().add(createCheckoutBtn(new Date(nc.getCommit().getTime()).toString(), nc));
            }
            btnCheckout.getItems().add(commits);
            Menu branches = new Menu("Branches");
            for (String s : wiz.getHeads()) {
                NodeCommit nc = (NodeCommit) wiz.getReader().readNode(wiz.getHead(s).getCommit());
                branches.getItems().add(createCheckoutBtn(s, nc));
            }
            btnCheckout.getItems().add(branches);


            Menu tags = new Menu("Tags");
            for (String s : wiz.getTags()) {
                NodeCommit nc = (NodeCommit) wiz.getReader().readNode(wiz.getTag(s).getCommit());
                tags.getItems().add(createCheckoutBtn(s, nc));
            }
            btnCheckout.getItems().add(tags);

            Menu tagLists = new Menu("Lists");
            for (String tagListName : wiz.getTagLists()) {
                // Each tag list becomes its own submenu under "Lists", holding one item per tag.
                Menu tagList = new Menu(tagListName);
                for (Tag tag : wiz.getTagList(tagListName).getTags()) {
                    NodeCommit nc = (NodeCommit) wiz.getReader().readNode(tag.getCommit());
                    tagList.getItems().add(createCheckoutBtn(tag.getName(), nc));
                }
                tagLists.getItems().add(tagList);
            }

            btnCheckout.getItems().add(tagLists);
        } catch (IOException e) {
            throw new Panic(e);

        }

    }

    /**
     * Reloads each time the stage gains focus, so the view follows changes to the working tree.
     */
    public void onStageFocusChanged(boolean isFocused) {
        if (isFocused) {
            refresh();
        }
    }

    public void refresh() {
        viewDelta.refresh(workingDirectory);

        refreshCheckoutBtn();
    }

    /**
     * Uses the same null-items test as the commit handler to tell whether a refresh has happened.
     */
    public boolean hasEverRefreshed() {
        return viewDelta.getItems() != null;
    }


    /**
     * Each item keeps its own NodeCommit. Whatever its label, it force-checks out that commit onto
     * "master".
     */
    private MenuItem createCheckoutBtn(String commitName, NodeCommit commit) {
        MenuItem splitMenuItem = new MenuItem(commitName);
        splitMenuItem.setOnAction(event -> {
            try {
                workingDirectory.checkoutForced("master", commit);
            } catch (IOException e) {
                throw new Panic(e);
            }
        });
        return splitMenuItem;

    }
}
