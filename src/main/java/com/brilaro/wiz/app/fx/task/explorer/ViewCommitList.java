/*
 * Shows a read-only table of every commit node in the repository, newest first. The constructor
 * first collects the commits reachable from each branch head, then reload defines the columns and
 * visits all nodes. The map must be filled before reload runs, because both the status column and
 * the "orphaned: " row prefix look commits up in it.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import org.slf4j.LoggerFactory;

import std.Panic;

public class ViewCommitList extends TableView<CommitHolder> {
    private final Wiz wiz;
    /**
     * Maps the hash of each commit reachable from some head to its node; filled by
     * determineReachables and read by reload and by the status column.
     */
    private Map<Hash,NodeCommit> reachableNodes;
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss:SSS");
    public ViewCommitList(Wiz wiz) {
        this.wiz = wiz;
        determineReachables();
        reload();
    }

    /**
     * The map is created before any reading, so if an IOException occurs it keeps what was added
     * so far, and the commits not yet added show as orphans.
     */
    private void determineReachables(){
        try{
            reachableNodes = new HashMap<>();
            Iterable<String> heads = wiz.getHeads();
            for(String branch : heads){
                // A head that cannot be read is only logged; commits are still requested for that
                // branch.
                if(wiz.getHead(branch)== null){
                    LoggerFactory.getLogger(getClass()).error("failed to parse {}",branch);
                }
                Iterable<NodeCommit> commits = wiz.getCommits(branch);
                for(NodeCommit c : commits){
                    reachableNodes.put(c.getHash(),c);
                }
            }


        }catch (IOException e){
            LoggerFactory.getLogger(getClass()).error("failed to get reachables ",e);
        }
    }

    private void reload() {

        setEditable(false);

        TableColumn descriptionCol = new TableColumn("Description");
        descriptionCol.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<CommitHolder, String>, ObservableValue<String>>) features -> {
                    CommitHolder commitHolder = features.getValue();
                    NodeCommit.CommitMessage msg = NodeCommit.CommitMessage.parse(commitHolder.getNode().getCommit().getMessage());
                    return new SimpleStringProperty(msg.getDescription());
                });

        TableColumn commitCol = new TableColumn("Commit");
        commitCol.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<CommitHolder, String>, ObservableValue<String>>) features -> {
                    CommitHolder commitHolder = features.getValue();
                    // The short column shows the first seven hash characters, and the full column
                    // shows the whole hash.
                    return new SimpleStringProperty(commitHolder.getHash().toString().substring(0, 7));
                });

        TableColumn dateCol = new TableColumn("Date");
        dateCol.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<CommitHolder, String>, ObservableValue<String>>) features -> {
                    CommitHolder commitHolder = features.getValue();
                    return new SimpleStringProperty(sdf.format(new Date(commitHolder.getNode().getCommit().getTime())));
                });

        TableColumn statusCol = new TableColumn("Status");
        statusCol.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<CommitHolder, String>, ObservableValue<String>>) features -> {
                    CommitHolder commitHolder = features.getValue();
                    // Uses the same reachability map as the row prefix: a hash found in it shows
                    // "Ok", and any other shows "orphan".
                    if(reachableNodes.containsKey(commitHolder.getNode().getHash())){
                        return new SimpleStringProperty("Ok");
                    } else{
                        return new SimpleStringProperty("orphan");
                    }
                });

        TableColumn commitFullCol = new TableColumn("Commit Full");
        commitFullCol.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<CommitHolder, String>, ObservableValue<String>>) features -> {
                    CommitHolder commitHolder = features.getValue();
                    return new SimpleStringProperty(commitHolder.getHash().toString());
                });


        // Clearing first stops the five columns from being added a second time if reload runs
        // again.
        getColumns().clear();
        getColumns().addAll(descriptionCol,commitCol, dateCol, statusCol, commitFullCol);

        ObservableList<CommitHolder> data = FXCollections.observableArrayList();
        try {
            // Visits every node but keeps only commits, and returns Continue so the walk never
            // stops early.
            wiz.forEach(node -> {
                if (node.getType() == NodeType.Commit) {
                    //commits not reachable from any head are marked as orphaned
                    if(reachableNodes.containsKey(node.getHash())){
                        data.add(new CommitHolder(node.getHash(), (NodeCommit) node, null));
                    } else {
                        data.add(new CommitHolder(node.getHash(), (NodeCommit) node, "orphaned: "));
                    }
                }
                return VisitResult.Continue;
            });
        } catch (IOException e) {
            // A failure while walking all nodes is rethrown as Panic, whereas failures while
            // finding reachable commits are only logged.
            throw new Panic(e);
        }
        // Sorts by commit time in descending order by comparing t2 with t1; times 100 and 200 put
        // 200 first. A missing node counts as time 0, so it sorts last.
        Collections.sort(data, (o1, o2) -> {
            long t1 = o1.getNode() == null ? 0 : o1.getNode().getCommit().getTime();
            long t2 = o2.getNode() != null ? o2.getNode().getCommit().getTime() : 0;
            return Long.compare(t2, t1);
        });
        setItems(data);

    }

}
