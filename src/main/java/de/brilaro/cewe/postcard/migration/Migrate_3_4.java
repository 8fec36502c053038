/*
 * Migration step that removes from the address side of a postcard the extra areas that show the
 * separator logo SVG. It then resets the foreground masks and saves through the caller's
 * transaction. As in the other steps, each apply call opens a fresh editor, edits its document and
 * saves it, and any throwable becomes an error result.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.postcard.migration.v20141215.ProjectDocumentPostcardV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVG;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_3_4 implements ProjectProcessor<None> {
    /**
     * Resources used to open the editor on each apply call.
     */
    private CWResources mResources;

    public Migrate_3_4(CWResources resources) {
        this.mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        try {
            PostcardEditorV20141215 editor = PostcardEditorV20141215.edit(mResources, tx);
            ProjectDocumentPostcardV20141215 document = editor.getDocument();

            for (Area a : document.getGroup(GroupId.AddressSide).getSortedAreas()) {

                // Only areas that carry an SVG abstraction are checked, and all other address-side
                // areas stay untouched.
                if (a.hasAbstraction(AreaSVG.class)) {
                    AreaSVG area = a.getAbstraction(AreaSVG.class);
                    // keep the SEPARATOR_LOGO area itself, remove other areas showing the separator logo
                    if (!area.getArea().getId().equals("SEPARATOR_LOGO") && area.getSVG() != null && area.getSVG().toString().endsWith("separator_logo.svg")) {
                        // Removal is by area id: an area with id "LOGO_COPY" whose SVG reference
                        // ends with "separator_logo.svg" is deleted, while the one with id
                        // "SEPARATOR_LOGO" survives.
                        document.removeArea(area.getArea().getId());
                    }
                }
            }

            // Comes after all removals and before save, so the stored document includes the reset
            // masks.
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
