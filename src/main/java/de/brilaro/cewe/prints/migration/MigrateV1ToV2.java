/*
 * Moves print data from the legacy prints.xml into a freshly created PrintsEditor model within one
 * transaction. If XMLDoc.parse yields null, nothing is changed and success is returned. Errors
 * returned by save or delete are passed back unchanged, and anything thrown becomes an error
 * Result.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Migrate the print data model from the legacy prints.xml file to {@link PrintsEditor}
 */
public class MigrateV1ToV2 implements ProjectProcessor<None> {

    private final CWResources resources;

    public MigrateV1ToV2(final CWResources resources) {
        this.resources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        try {
            XMLDoc doc = XMLDoc.parse(transaction);
            if (doc == null) {
                return Result.none();
            }

            PrintsEditor newEditor = PrintsEditor.createNew(resources);

            for (XMLElement printElement : doc.getDocument().getDocumentElement().getChildElements("print")) {
                final String articleId = printElement.getAttribute("articleId");
                // Quantity falls back to 1 when the element gives none.
                final int quantity = printElement.getAttributeAsInt("quantity", 1);
                // asNullable leaves either an Id or null; a null is handled by the check below.
                final Id resource = Id.parse(printElement.getAttribute("uri")).asNullable();

                // Elements lacking a usable uri or an articleId are skipped rather than failing
                // the migration; each kept print gets the CLASSIC aspect ratio.
                if (resource != null && articleId != null) {
                    newEditor.addPrint(resource, articleId, quantity, PrintAspectRatio.CLASSIC);
                }
            }

            Result<None, DSErr> res = newEditor.save(transaction);
            if (res.hasErr()) {
                return res;
            }

            // Runs only after a successful save, so a failed save keeps prints.xml in place and
            // the legacy data is not lost.
            res = DS.delete(transaction, Path.create("prints.xml"));
            if (res.hasErr()) {
                return res;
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
