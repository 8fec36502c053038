/*
 * Migration step that parses the project model and wraps it in a BookEditor built from the
 * injected resources and project. The editor places the barcode again, and project.ppm is always
 * saved afterwards. Failures from parsing, the editor or saving are reported as an error result.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.CWResources;

/**
 * The barcode image got a new size and matrix: places the barcode of the article's construction
 * manual again (BookEditor.updateBarcode).
 */
public class Migrate_Photobook_Barcode_Change extends BookMigration<None> {
    /**
     * Held for building the editor, since apply only receives a transaction.
     */
    private final CWResources resources;
    private final CWProjectBook project;

    public Migrate_Photobook_Barcode_Change(CWResources resources, CWProjectBook project) {
        this.resources = resources;
        this.project = project;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        try {
            ProjectDocumentBook doc = parseModel(txn);
            BookEditor editor = BookEditor.edit(resources, doc, project);
            editor.updateBarcode();
            saveProjectData(txn, Path.create("project.ppm"), doc);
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
