/*
 * Migration step that gives books with a null or empty design style the fixed PURE_DESIGN_STYLE_ID
 * and then saves project.ppm. Books that already name a style are neither touched nor rewritten,
 * and errors become an error result.
 */
package de.brilaro.cewe.book.migration.pure;

import de.brilaro.cewe.book.migration.BookMigration;
import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Old pure books were created without a design style: sets the design style used for them.
 *
 * <p>NOTE: the id of that design style was not in the tree; while {@link #PURE_DESIGN_STYLE_ID}
 * is null the migration changes nothing.</p>
 */
public class Migrate_SetPureDesignStyle extends BookMigration<None> {

    static final String PURE_DESIGN_STYLE_ID = null;

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        // Checked before parsing, so while no id is set the project is never read.
        if (PURE_DESIGN_STYLE_ID == null) {
            return Result.none();
        }
        try {
            ProjectDocumentBook doc = parseModel(txn);
            // A style made only of spaces is not empty and is kept.
            if (doc.getDesignStyle() == null || doc.getDesignStyle().isEmpty()) {
                doc.setDesignStyle(PURE_DESIGN_STYLE_ID);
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
