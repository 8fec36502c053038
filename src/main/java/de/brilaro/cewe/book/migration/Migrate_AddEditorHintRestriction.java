/*
 * Migration step that parses the project model and sets the editor hint marker on each listed
 * first-page and last-page hint area that exists. It saves project.ppm when at least one was
 * found; errors of any kind become an error result.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import de.brilaro.cewe.wdyppm.v1.Area;

/**
 * The "page is not printed" hints on the first and the last page (image and text boxes) are only
 * shown in the editor: sets EDITOR_HINT on them, as the book editor does for new books.
 */
public class Migrate_AddEditorHintRestriction extends BookMigration<None> {

    /**
     * Area uids looked up in the document; uids absent from a book are skipped without error.
     */
    static final String[] HINT_AREAS = {
            "ARTWORK_IMAGE_EMPTY_PAGE_FIRST", "ARTWORK_IMAGE_EMPTY_PAGE_LAST",
            "ARTWORK_EMPTY_PAGE_TEXT_1_first", "ARTWORK_EMPTY_PAGE_TEXT_2_first",
            "ARTWORK_EMPTY_PAGE_TEXT_1_last", "ARTWORK_EMPTY_PAGE_TEXT_2_last"};

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        try {
            ProjectDocumentBook doc = parseModel(txn);
            boolean changed = false;
            for (String uid : HINT_AREAS) {
                if (doc.hasArea(uid)) {
                    Area a = doc.getArea(uid);
                    // The flag is set without checking its current value, so a book that already
                    // has any of these areas is saved again even when the marker was already on.
                    a.getMarkerHelper().setEditorHint(true);
                    changed = true;
                }
            }
            if (changed) {
                saveProjectData(txn, Path.create("project.ppm"), doc);
            }
            return Result.none();
        } catch (Throwable e) {
            return Result.err(DSErr.auto(e));
        }
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }
}
