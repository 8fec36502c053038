/*
 * Migration step that parses the project model from the transaction and turns on fixed auto
 * rotation for the spine text and spine logo areas. It only touches an area that is present and
 * not already set, and it writes project.ppm back only if something changed. Any failure,
 * including parse errors, is returned as an error result instead of being thrown.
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
import de.brilaro.cewe.wdyppm.v1.UID;

/**
 * The spine text and the spine logo must not be rotated automatically (their rotation follows the
 * spine): sets FIXED_AUTO_ROTATION on both areas, as the book editor does for new books.
 */
public class Migrate_5_6_DisableAutoRotForSpine extends BookMigration<None> {

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        try {
            ProjectDocumentBook doc = parseModel(txn);
            // Records whether any area changed, so a book that is already migrated is not
            // rewritten.
            boolean changed = false;
            // Missing areas are skipped, so books without these spine areas pass through
            // unchanged.
            for (String uid : new String[]{UID.SPINE_TEXT, UID.SPINE_LOGO}) {
                if (doc.hasArea(uid)) {
                    Area a = doc.getArea(uid);
                    if (!a.getMarkerHelper().isFixedAutoRotation()) {
                        a.getMarkerHelper().setFixedAutoRotation(true);
                        changed = true;
                    }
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
