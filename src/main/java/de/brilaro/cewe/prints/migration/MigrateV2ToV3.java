/*
 * Sets the aspect ratio of every print, and the default aspect ratio in the last-used settings, to
 * the ratio passed to the constructor, then saves the prints model. Existing ratios are
 * overwritten unconditionally, and the model is saved even when it holds no prints.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.LastUsedSettings;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class MigrateV2ToV3 implements ProjectProcessor<None> {

    private final CWResources resources;
    private final PrintAspectRatio defaultAspectRatio;

    public MigrateV2ToV3(final CWResources resources, PrintAspectRatio defaultAspectRatio) {
        this.resources = resources;
        this.defaultAspectRatio = defaultAspectRatio;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        // ifOk runs the lambda only when loading succeeded; otherwise the load error is returned
        // unchanged, and on success the save result becomes the migration's result.
        return PrintsEditor.load(resources, transaction).ifOk(editor -> {
            for (Print p : editor.getModel().prints().get()) {
                p.aspectRatio().set(defaultAspectRatio);
            }
            LastUsedSettings lastUsedSettings = editor.getModel().lastUsedSettings().get();
            lastUsedSettings.defaultAspectRatio().set(defaultAspectRatio);

            return editor.save(transaction);
        });
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }

}
