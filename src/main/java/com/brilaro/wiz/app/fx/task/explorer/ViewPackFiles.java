/*
 * Lists all pack files that wiz reports in a read-only table, built once by the constructor. Each
 * WizPackFile is wrapped in a PackFileHolder, which supplies the node count and status columns.
 * Rows are sorted by pack id.
 */
package com.brilaro.wiz.app.fx.task.explorer;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.remote.WizPackFile;

import java.util.Collections;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class ViewPackFiles extends TableView<PackFileHolder> {

	private final Wiz wiz;

	public ViewPackFiles(Wiz wiz) {
		this.wiz = wiz;
		reload();
	}

	/**
	 * Runs only from the constructor, so packs added later do not appear until a new view is
	 * built. It clears the columns first, so a second run would not duplicate them.
	 */
	private void reload() {
		setEditable(false);
		TableColumn<PackFileHolder, String> colId = new TableColumn<>("Pack Id");
		colId.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getPack().getId()));

		TableColumn<PackFileHolder, String> colSizeBytes = new TableColumn<>("Bytes");
		colSizeBytes.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getPack().getSize() + ""));

		TableColumn<PackFileHolder, String> colSizeText = new TableColumn<>("Size");
		// Uses the same truncating scale as the Size column of ViewPackFile: 1048575 shows as
		// "1023 KiB" and 1048576 as "1 MiB".
		colSizeText.setCellValueFactory(p -> {
			long k = p.getValue().getPack().getSize();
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

		TableColumn<PackFileHolder, String> colSizeNodeCount = new TableColumn<>("Nodes");
		colSizeNodeCount.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getNodeCount() + ""));

		TableColumn<PackFileHolder, String> colStatus = new TableColumn<>("Status");
		colStatus.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getStatus() + ""));

		getColumns().clear();
		getColumns().addAll(colId, colSizeNodeCount, colStatus, colSizeText, colSizeBytes);

		ObservableList<PackFileHolder> data = FXCollections.observableArrayList();

		for (WizPackFile p : wiz.getPackFiles()) {
			data.add(new PackFileHolder(wiz, p));
		}
		// String.compareTo sorts ids by character, so "10" comes before "9".
		Collections.sort(data, (h0, h1) -> h0.getPack().getId().compareTo(h1.getPack().getId()));

		setItems(data);
	}

}
