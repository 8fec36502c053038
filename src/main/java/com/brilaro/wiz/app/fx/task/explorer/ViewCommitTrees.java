/*
 * Stacks a branch selector above a commit tree; choosing a branch name rebuilds the tree from that
 * branch's head. The tree takes up the vertical space left below the selector.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;

import java.io.IOException;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import std.Panic;

public class ViewCommitTrees extends javafx.scene.layout.VBox {
    private final Wiz wiz;
    private final ViewCommitTree tree;

    public ViewCommitTrees(Wiz wiz) {
        this.wiz = wiz;
        tree = new ViewCommitTree(wiz);
        ComboBox<String> comboBox = new ComboBox<>();
        try {
            for (String s : wiz.getHeads()) {
                comboBox.getItems().add(s);
            }

        } catch (IOException e) {
            // Failing to list the heads stops construction with Panic.
            throw new Panic(e);
        }

        // Nothing is selected at first, so the tree stays empty until a branch is chosen.
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            tree.reload(newValue);
        });

        getChildren().addAll(comboBox, tree);
        VBox.setVgrow(tree, Priority.ALWAYS);
    }

    ViewCommitTree getViewCommitTree() {
        return tree;
    }
}
