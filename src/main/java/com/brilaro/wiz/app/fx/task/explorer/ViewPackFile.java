/*
 * Shows every node stored in one pack file as a read-only table, one row per index entry. Each
 * call to reload rebuilds the columns, opens the file with PackFileReader, reads the node for each
 * entry's hash, and wraps the entry and node together in a NodeHolder. The rows are then sorted by
 * hash and set as the table items. The reader is closed even if reading fails, and an IOException
 * surfaces as a Panic.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Node;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import std.Lang;
import std.Panic;

public class ViewPackFile extends TableView<NodeHolder> {

	private final Wiz wiz;

	public ViewPackFile(Wiz wiz) {
		this.wiz = wiz;
	}

	/**
	 * Replaces both the columns and the items, so it can be called again for another file. Node
	 * columns read from the Node, while the Offset and Deleted columns read from the index entry.
	 */
	public void reload(File file) {

		setEditable(false);

		TableColumn<NodeHolder, String> colHash = new TableColumn<>("Hash");
		colHash.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNode().getHash().toString()));

		TableColumn<NodeHolder, String> colContentLen = new TableColumn<>("Bytes");
		colContentLen.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNode().getSize() + ""));

		TableColumn<NodeHolder, String> colContentSize = new TableColumn<>("Size");
		// Integer division truncates, so 1536 shows as "1 KiB" and 3000000 as "2 MiB" (3000000 /
		// 1024 = 2929, then 2929 / 1024 = 2).
		colContentSize.setCellValueFactory(p -> {
			long k = p.getValue().getNode().getSize();
			String str = null;
			if (k < 1024) {
				str = k + " Byte";
			} else if (k < 1024 * 1024) {
				str = k / 1024 + " KiB";
			} else {
				str = k / 1024 / 1024 + " MiB";
			}

			return new SimpleStringProperty(str);
		});

		TableColumn<NodeHolder, String> colType = new TableColumn<>("Type");
		colType.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNode().getType() + ""));

		TableColumn<NodeHolder, String> colCompression = new TableColumn<>("Compression");
		colCompression.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNode().getCompression() + ""));

		TableColumn<NodeHolder, String> colOffset = new TableColumn<>("Offset");
		colOffset.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getEntry().getOffset() + ""));

		TableColumn<NodeHolder, String> colDeleted = new TableColumn<>("Deleted");
		colDeleted.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getEntry().isDeleted() ? "yes" : "no"));

		// Clearing first keeps repeated reloads from stacking duplicate columns.
		getColumns().clear();
		getColumns().addAll(colHash, colType, colCompression, colContentSize, colDeleted, colOffset, colContentLen);

		ObservableList<NodeHolder> data = FXCollections.observableArrayList();

		try {
			PackFileReader packFileReader = PackFileReader.open(wiz.getOptions(), file);
			try {
				packFileReader.forEach(entry -> {
					NodeIndex.IndexEntry indexEntry = entry;
					Node n = packFileReader.readNode(indexEntry.getHash());
					data.add(new NodeHolder(indexEntry, n));
					// Continue keeps the visit going, so every entry in the index becomes a row.
					return VisitResult.Continue;
				});
			} finally {
				// Runs even when readNode throws, so the file is released on every path.
				packFileReader.close();
			}

		} catch (IOException e) {
			// Panic is unchecked here, since reload declares no exceptions, so an open or read
			// failure propagates to the caller, such as a selection listener.
			throw new Panic(e);
		}

		// Orders rows by comparing the entries' hashes with Lang.memcmp, so the table order does
		// not depend on the order of entries in the pack.
		Collections.sort(data, (h0, h1) -> Lang.memcmp(h0.getEntry().getHash(), h1.getEntry().getHash()));

		setItems(data);
	}

}
