/*
 * Migration step that deletes from the address side of a postcard each image area whose image
 * reference ends in "white.png". It then resets the foreground masks and saves the document
 * through the caller's transaction. Each apply call opens a fresh editor from the stored
 * resources, and any throwable is returned as an error result rather than propagated.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.postcard.migration.v20141215.ProjectDocumentPostcardV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaImage;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_2_3 implements ProjectProcessor<None> {
    private CWResources mResources;

    public Migrate_2_3(CWResources resources) {
        this.mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        try {
            PostcardEditorV20141215 editor = PostcardEditorV20141215.edit(mResources, tx);
            ProjectDocumentPostcardV20141215 document = editor.getDocument();

            // Areas are visited in the group's sorted order, and only those that have an image
            // abstraction are looked at.
            for (Area a : document.getGroup(GroupId.AddressSide).getSortedAreas()) {

                if (a.hasAbstraction(AreaImage.class)) {
                    AreaImage area = a.getAbstraction(AreaImage.class);

                    // The null check leaves image areas without an image in place, and the match
                    // is a plain suffix test on the reference's string form, so "x/white.png" is
                    // removed.
                    if (area.getImage() != null && area.getImage().toString().endsWith("white.png")) {
                        document.removeArea(area.getArea().getId());
                    }
                }
            }


            // Runs after the removals so the reset sees the document without the deleted areas,
            // and before save so the reset is stored too.
            editor.resetForegroundMasks();
            editor.save(tx);
            return Result.none();
        } catch (Throwable th) {
            return Result.err(DSErr.auto(th));
        }
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();

    }
}
