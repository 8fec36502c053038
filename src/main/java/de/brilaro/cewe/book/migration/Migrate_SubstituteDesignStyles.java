/*
 * Migration step that maps the book's design style id through the SUBSTITUTES table. When a
 * successor is found it stores it and saves project.ppm. Books whose style is null or has no entry
 * are left unchanged and not rewritten.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

import java.util.Collections;
import java.util.Map;

/**
 * Replaces the ids of withdrawn design styles by their successors.
 *
 * <p>NOTE: the table of withdrawn -> successor design style ids was not in the tree; with the
 * empty {@link #SUBSTITUTES} the migration changes nothing. Fill it from the design style catalog.</p>
 */
public class Migrate_SubstituteDesignStyles extends BookMigration<None> {

    static final Map<String, String> SUBSTITUTES = Collections.emptyMap();

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        // Returns before parsing, so an empty table never reads the project.
        if (SUBSTITUTES.isEmpty()) {
            return Result.none();
        }
        try {
            ProjectDocumentBook doc = parseModel(txn);
            // The null guard keeps a missing design style from being used as a map key.
            String successor = doc.getDesignStyle() != null ? SUBSTITUTES.get(doc.getDesignStyle()) : null;
            if (successor != null) {
                doc.setDesignStyle(successor);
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
