/*
 * Shows a working directory's delta as a list of check boxes, one per changed entry, each labelled
 * with the status symbol from Util.getActionSymbol and the entry path. refresh rebuilds the list
 * from workingDir.getDelta, and each entry's selected flag is observed to keep a running count in
 * the selected property, which callers can bind to. getItems exposes the same list so callers can
 * read which entries were ticked. getItems returns null until refresh has run.
 */
package com.brilaro.wiz.app.fx.task.workingdir;

import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.WorkingDirectory;
import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import std.Panic;

/**
 * Displays the delta as a checkbox list with a nice labeling
 */
public class ViewWorkingDelta extends VBox {
    private final WizApp app;
    private final Wiz wiz;

    private final ListView<WorkingEntry> deltaEntries;

    private List<WorkingEntry> items;
    /**
     * Number of currently ticked entries in the latest list; zeroed by refresh and changed by one
     * for each check box toggle.
     */
    private final SimpleIntegerProperty selected;

    public ViewWorkingDelta(WizApp app, Wiz wiz) {
        this.app = app;
        this.wiz = wiz;

        selected = new SimpleIntegerProperty();
        deltaEntries = new ListView<>();
        // Each cell's check box is bound two-way to the entry's selected property, so ticking in
        // the UI fires the counting listener set up in refresh.
        deltaEntries.setCellFactory(CheckBoxListCell.forListView(item -> item.selectedProperty(), new StringConverter<WorkingEntry>() {
            @Override
            public String toString(WorkingEntry object) {
                return Util.getActionSymbol(object.getEntry().get().getStatus()) + " " + object.getEntry().getValue().getPath().toString();
            }

            @Override
            public WorkingEntry fromString(String string) {
                return null;
            }
        }));

        getChildren().add(deltaEntries);

        VBox.setVgrow(deltaEntries, Priority.ALWAYS);
    }

    public void refresh(WorkingDirectory workingDir) {
        try {
            // Resetting to zero is correct because every new WorkingEntry starts unselected; for
            // example, ticking two entries and then unticking one leaves the count at 1.
            selected.set(0);

            ObservableList<WorkingEntry> list = FXCollections.observableArrayList();
            for (WorkingDirectory.FlatWorkingDirectoryEntry entry : workingDir.getDelta()) {
                WorkingEntry item = new WorkingEntry(entry);
                item.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        selected.set(selected.get() + 1);
                    } else {
                        selected.set(selected.get() - 1);
                    }
                });
                list.add(item);
            }
            deltaEntries.setItems(list);
            items = list;
        } catch (IOException e) {
            // An IOException from reading the delta is wrapped in Panic; the list shown before
            // stays in place because setItems is never reached.
            throw new Panic(e);
        }
    }

    public IntegerProperty selectedProperty() {
        return selected;
    }

    public List<WorkingEntry> getItems() {
        return items;
    }

    public static class WorkingEntry {
        private BooleanProperty selected = new SimpleBooleanProperty(false);
        private SimpleObjectProperty<WorkingDirectory.FlatWorkingDirectoryEntry> entry = new SimpleObjectProperty<>();

        public WorkingEntry(WorkingDirectory.FlatWorkingDirectoryEntry entry) {
            this.entry.set(entry);
        }

        public ReadOnlyObjectProperty<WorkingDirectory.FlatWorkingDirectoryEntry> getEntry() {
            return entry;
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        public boolean isSelected() {
            return selected.get();
        }

        public void setSelected(boolean selected) {
            this.selected.set(selected);
        }
    }
}
