/*
 * Runs as one project migration step: it opens the postcard editor on the caller's transaction,
 * takes the address held by the address artwork area's HTML abstraction and sets it on the editor,
 * then saves. Any failure comes back as an error result instead of being thrown.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v20141215.UID;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * copies the address stored in the address area into the editor's address
 */
public class Migrate_1_2 implements ProjectProcessor<None> {

    /**
     * Resources needed to open the editor; each apply call uses them to load a fresh editor.
     */
    private CWResources mResources;

    public Migrate_1_2(CWResources resources) {
        this.mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {

        try {
            PostcardEditorV20141215 editor = PostcardEditorV20141215.edit(mResources, tx);
            // An exception anywhere in this chain skips the save and ends in the error result
            // below.
            editor.setAddress(editor.getDocument().getArea(UID.ARTWORK_ADDRESS).getAbstraction(AreaHtmlWithAddress.class).getAddress());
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
