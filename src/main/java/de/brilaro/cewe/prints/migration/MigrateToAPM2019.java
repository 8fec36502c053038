/*
 * Rewrites the article id of prints in a project's prints model using a fixed table of from/to id
 * pairs. apply loads the model through PrintsEditor inside the given transaction, asks
 * getSubstitution for each print's current id and writes the replacement back, saving within the
 * same transaction only when at least one print changed. Failures from loading, saving or anything
 * else are caught and returned as an error Result rather than thrown.
 */
package de.brilaro.cewe.prints.migration;

import de.brilaro.cewe.prints.PrintsEditor;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.json.JSONObject;
import de.brilaro.projectmanager.ProjectProcessor;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * This is a migration, which replaces outdated print article ids with their successors (new ids in the 79xx range).
 */
public class MigrateToAPM2019 implements ProjectProcessor<None> {

    /**
     * Scanned linearly by getSubstitution, so the first entry with a matching from wins. Ids are
     * compared as strings, e.g. a print with "9008" becomes "7924". No to value in this table
     * appears as a from, so one pass is final and never needs chaining.
     */
    protected static ArticleSubstitution[] articleSubstitutions = {
            new ArticleSubstitution("9008","7924"),
            new ArticleSubstitution("8157","7930"),
            new ArticleSubstitution("9009","7918"),
            new ArticleSubstitution("8158","7932"),
            new ArticleSubstitution("9011","7926"),
            new ArticleSubstitution("9012","7934"),
            new ArticleSubstitution("9014","7928"),
            new ArticleSubstitution("8159","7936"),
            new ArticleSubstitution("9395","7925"),
            new ArticleSubstitution("8117","7931"),
            new ArticleSubstitution("9396","7919"),
            new ArticleSubstitution("8118","7933"),
            new ArticleSubstitution("9397","7927"),
            new ArticleSubstitution("9398","7935"),
            new ArticleSubstitution("9399","7929"),
            new ArticleSubstitution("8119","7937")
    };

    /**
     * Passed to PrintsEditor.load to read the prints model.
     */
    CWResources resources;

    public MigrateToAPM2019(CWResources resources){
        this.resources = resources;
    }

    /**
     * Returns the first entry whose from equals articleId, or null if none does; a null articleId
     * just matches nothing because equals is called on the table value.
     */
    protected static ArticleSubstitution getSubstitution(String articleId){
        for(ArticleSubstitution substitution : articleSubstitutions){
            if(substitution.from.equals(articleId)){
                return substitution;
            }
        }
        return null;
    }


    @Override
    public Result<None, DSErr> apply(DataSourceTransaction transaction) {
        try{
            // get() throws when loading fails; the catch below turns that into an error Result.
            PrintsEditor prints = PrintsEditor.load(resources, transaction).get();
            // Lets a project with no matching prints skip the save entirely.
            boolean hasChanged = false;
            for(Print print : prints.getModel().prints().get()){
                ArticleSubstitution substitution = getSubstitution(print.articleId().get());
                if(substitution!=null){
                    print.articleId().set(substitution.to);
                    hasChanged = true;
                }
            }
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
