/*
 * Shows the commits of one branch in a table stacked above a tree-delta view, and selecting a row
 * hands that commit to the delta view. refresh rebuilds the columns and reloads the list; it runs
 * once from the constructor and again whenever the owning tab is selected. Each column computes
 * its text from the NodeCommit on demand, and a failure to read commits becomes a Panic.
 */
package com.brilaro.wiz.app.fx.task.commits;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.node.NodeCommit;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import std.Panic;

public class ViewCommits extends VBox {
    private final Wiz wiz;
    private final String branch;
    private final TableView<NodeCommit> table;
    /**
     * Formats day.month.year, then hours, minutes, seconds and milliseconds separated by colons;
     * it is used from cell factories on the FX thread.
     */
    private final SimpleDateFormat sdf;
    private final ViewTreeDelta viewTreeDelta;

    public ViewCommits(WizApp app, Wiz wiz, String branch) {
        this.wiz = wiz;
        this.branch = branch;
        table = new TableView<>();
        sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss:SSS");
        viewTreeDelta = new ViewTreeDelta(app, wiz);
        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(Orientation.VERTICAL);
        splitPane.getItems().add(table);
        splitPane.getItems().add(viewTreeDelta);
        getChildren().add(splitPane);
        // Must come last, because refresh needs both the table and the delta view.
        refresh();
    }

    public void refresh() {
        table.setEditable(false);
        // Reads the selected item rather than the index; it is null when the selection is cleared,
        // and then the delta view keeps its contents.
        table.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            NodeCommit commit = table.getSelectionModel().getSelectedItem();
            if (commit != null) {
                viewTreeDelta.update(commit);
            }
        });


        TableColumn colDescription = new TableColumn("Description");
        colDescription.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<NodeCommit, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<NodeCommit, String> p) {
                // Parses the raw commit message again each time a cell asks for its value.
                NodeCommit.CommitMessage msg = NodeCommit.CommitMessage.parse(p.getValue().getCommit().getMessage());
                return new SimpleStringProperty(msg.getDescription());
            }
        });
        TableColumn<NodeCommit, String> colHash = new TableColumn("Commit");
        // Shows only the first seven characters of the hash; the last column holds the full value.
        colHash.setCellValueFactory((p) -> new SimpleStringProperty(p.getValue().getHash().toString().substring(0, 7)));
        TableColumn<NodeCommit, String> colDate = new TableColumn("Date");
        // The commit time is taken as milliseconds since the epoch, as Date expects.
        colDate.setCellValueFactory(cdf -> new SimpleStringProperty(sdf.format(new Date(cdf.getValue().getCommit().getTime()))));
        TableColumn<NodeCommit, String> colAuthor = new TableColumn("Author");
        // Name N and email E give "N <E>"; if only one is present, it alone is shown; if neither
        // is, the cell is empty.
        colAuthor.setCellValueFactory(cdf -> {
            NodeCommit.CommitMessage msg = NodeCommit.CommitMessage.parse(cdf.getValue().getCommit().getMessage());
            String value = "";
            if (msg.getEmail().isEmpty() && msg.getName().isEmpty()) {
                value = "";
            } else if (msg.getEmail().isEmpty()) {
                value = msg.getName();
            } else if (msg.getName().isEmpty()) {
                value = msg.getEmail();
            } else {
                value = msg.getName() + " <" + msg.getEmail() + ">";
            }

            return new SimpleStringProperty(value);
        });

        TableColumn<NodeCommit, String> colFullHash = new TableColumn("Commit Full");
        colFullHash.setCellValueFactory((p) -> new SimpleStringProperty(p.getValue().getHash().toString()));


        // Clearing first keeps repeated refresh calls from stacking duplicate columns.
        table.getColumns().clear();
        table.getColumns().addAll(colDescription, colHash, colDate, colAuthor, colFullHash);

        ObservableList<NodeCommit> data = FXCollections.observableArrayList();
        try {
            Map<Hash, NodeCommit> visible = new HashMap<>();
            // Rows keep the order in which getCommits returns them.
            data.addAll(wiz.getCommits(branch));
            data.addAll(visible.values());
        } catch (IOException e) {
            throw new Panic(e);
        }
        table.setItems(data);
    }
}
