package de.brilaro.android.fileselection;

import de.brilaro.android.filepicker.DTOContainer;

import java.util.List;
import java.util.Set;

import std.concurrent.Task;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * This interface models a filesystem selection.
 * <p>
 * It can be used to query for or to control a selection of a file system.
 */
public interface IFileSelection {
    /**
     * Registers for events
     *
     * @param listener the listener
     * @return the registered listener
     */
    FileSelectionListener registerListener(FileSelectionListener listener);

    /**
     * Unregisters from events
     *
     * @param listener the listener
     */
    void unregisterListener(FileSelectionListener listener);

    /**
     * Adds the given id to the selection and, in case it is a folder, all directly contained files.
     *
     * @param id the id
     * @return the {@link Task}
     */
    Task<List<DTOContainer>> select(Id id);

    /**
     * Deselects the given id and, in case it is a folder, all directly contained files.
     *
     * @param id the id
     * @return the {@link Task}
     */
    Task<List<DTOContainer>> deselect(Id id);

    /**
     * Returns, if the given id was selected.
     *
     * @param id id to be used
     * @return true, if contained, if not false
     * @throws NullPointerException if id is null
     */
    boolean has(Id id);

    /**
     * Allows further selecting into the pipe
     *
     * @param allow allow to pass events, if not blocking them
     */
    void allowFurtherSelection(boolean allow);

    /**
     * Deselects everything.
     */
    void deselectAll();

    /**
     * Returns the set of selected file ids.
     *
     * @return set of selected file ids
     */
    Set<Id> getSelectedFiles();

    /**
     * Returns the list of all sub contained files of a selected folder.
     *
     * @param folderId folder selected
     * @return the {@link Task}
     */
    Task<List<Id>> getSelectedFiles(Id folderId);

    /**
     * Returns the count of currently selected files.
     *
     * @return the count of currently selected files
     */
    int getCountSelectedFiles();

    /**
     * Returns {@code true} when no file is selected.
     *
     * @return {@code true} when no file is selected.
     */
    boolean isEmpty();

    /**
     * Sets the selection mode
     *
     * @param type see {@link SelectionType}
     */
    void setSelectionType(SelectionType type);

    /**
     * Returns the selection mode
     *
     * @return {@link SelectionType}
     */
    SelectionType getSelectionType();

    /**
     * Set a {@link DTMimeType.MimeType}-filter thus only {@link std.datasource.DTO}-items with this mime-type found through the DataSourcePool-query
     * will be added to the final list of {@link de.brilaro.android.filepicker.DTOContainer}.
     * The default {@link DTMimeType.MimeType}-filter is {@code null}.
     */
    void setFilterMimeType(DTMimeType.MimeType.Filter filter);

    /**
     * Destroys the object, also unregister any listeners
     */
    void destroy();

    /**
     * Single keeps each file at a count of one. Mutliple lets repeated selects of one file stack
     * up and be counted.
     */
    public static enum SelectionType {
        Single,
        Mutliple
    }

    public static interface FileSelectionListener {
        /**
         * Is called, in case when the selection has changed
         *
         * @param safeMetaList list of newly selected entries
         */
        void onFilesSelected(IFileSelection file, List<DTOContainer> safeMetaList);

        /**
         * Is called, in case when the selection has changed
         *
         * @param safeMetaList list of deselected entries
         */
        void onFilesDeselected(IFileSelection file, List<DTOContainer> safeMetaList);

        /**
         * Is called, in case when the selection has changed
         *
         * @param safeIdList list of deselected ids
         */
        void onAllFilesDeselected(IFileSelection selection, List<Id> safeIdList);

        /**
         * Is called right after a select or deselect request, before its background work is done.
         */
        void onPredictionChanged(IFileSelection selection);
    }
}
