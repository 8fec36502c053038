/*
 * Finds prints whose article id appears in a small substitution table, gives them the mapped
 * article id and sets their aspect ratio to ORIGINAL. apply loads the prints model through
 * PrintsEditor inside the given transaction, uses getSubstitution per print and saves once at the
 * end if anything changed. Any failure is caught and returned as an error Result.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.model.PrintAspectRatio;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * This migration replaces all prints with the widescreen article ids (72xx number range) by
 * setting their aspect ratio to ORIGINAL and changing the article to the new one (90xx/93xx number range).
 */
public class MigrateWidescreenFormats implements ProjectProcessor<None> {

    /**
     * Worked example: a print with "7230" becomes "9011". Since "9011" is a from entry in
     * MigrateToAPM2019's table, a print migrated here and then passed through that migration ends
     * up with "7926".
     */
    protected static ArticleSubstitution[] articleSubstitutions = {
            new MigrateWidescreenFormats.ArticleSubstitution("7230","9011"),
            new MigrateWidescreenFormats.ArticleSubstitution("7231","9014"),
            new MigrateWidescreenFormats.ArticleSubstitution("7232","9397"),
            new MigrateWidescreenFormats.ArticleSubstitution("7233","9399")

    };

    CWResources resources;

    public MigrateWidescreenFormats(CWResources resources){
        this.resources = resources;
    }

    /**
     * Returns the first entry whose from equals articleId, or null if none does; a null articleId
     * matches nothing.
     */
    protected static MigrateWidescreenFormats.ArticleSubstitution getSubstitution(String articleId){
        for(MigrateWidescreenFormats.ArticleSubstitution substitution : articleSubstitutions){
            if(substitution.from.equals(articleId)){
                return substitution;
            }
        }
        return null;
    }


    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        try{
            // get() throws if loading fails, which the catch below turns into an error Result.
            PrintsEditor prints = PrintsEditor.load(resources, transaction).get();
            boolean hasChanged = false;
            for(Print print : prints.getModel().prints().get()){
                MigrateWidescreenFormats.ArticleSubstitution substitution = getSubstitution(print.articleId().get());
                if(substitution!=null){
                    print.articleId().set(substitution.to);
                    // Only matched prints get ORIGINAL; every other print keeps its aspect ratio.
                    print.aspectRatio().set(PrintAspectRatio.ORIGINAL);
                    hasChanged = true;
                }
            }
            // The save is skipped when no print matched, leaving such projects unwritten.
            if(hasChanged){
                // assertOk throws on a failed save, which the catch converts into an error Result.
                prints.save(transaction).assertOk();
            }

            return Result.none();
        } catch (Throwable t){
            return Result.err(DSErr.auto(t));
        }

    }

    @Override
    public JSONObject describe() {
        return null;
    }

    protected static class ArticleSubstitution {
        String from;
        String to;
        public ArticleSubstitution(String from, String to){
            this.from = from;
            this.to = to;
        }
    }

}
