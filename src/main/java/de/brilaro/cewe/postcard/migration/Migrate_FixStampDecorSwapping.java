/*
 * Migration step that resets the stamp background of a postcard through the editor and saves the
 * result in the caller's transaction. If any step fails, it returns an error result instead of
 * throwing.
 */
package de.brilaro.cewe.postcard.migration;

import de.brilaro.cewe.postcard.migration.v20141215.PostcardEditorV20141215;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_FixStampDecorSwapping implements ProjectProcessor<None> {
    private CWResources mResources;

    public Migrate_FixStampDecorSwapping(CWResources resources) {
        this.mResources = resources;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        try {
            PostcardEditorV20141215 editor = PostcardEditorV20141215.edit(mResources, tx);
            editor.getDocument();

            // The reset changes the freshly loaded editor and reaches the data source only through
            // the save call that follows.
            editor.resetStampBackground();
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
