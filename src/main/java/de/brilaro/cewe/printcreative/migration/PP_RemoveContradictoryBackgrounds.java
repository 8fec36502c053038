/*
 * Parses the project XML from the transaction and looks at every group that holds two or more
 * ProductionBackground areas. It keeps one of them and deletes the rest. It saves the document
 * only when at least one element was removed. Every failure, thrown or returned, ends up as a
 * DSErr result.
 */
package de.brilaro.cewe.printcreative.migration;

import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.List;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * Some creative print projects got several production backgrounds on one page: keeps per group
 * only the latest one (highest z; on equal z the last in the document) and removes the others.
 * Works on the XML of project.ppm.
 */
public class PP_RemoveContradictoryBackgrounds implements ProjectProcessor<None> {

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        try {
            final XMLDoc xmlDoc = XMLDoc.parse(tx);
            // No document means there is nothing to repair, so the project is reported as handled
            // without changes.
            if (xmlDoc == null) {
                return Result.none();
            }
            boolean dirty = false;
            for (XMLElement group : xmlDoc.match("//group")) {
                // The .// path matches areas at any depth below the group, not only direct
                // children.
                List<XMLElement> backgrounds = group.match(".//area[@type='ProductionBackground']");
                if (backgrounds.size() < 2) {
                    continue;
                }
                XMLElement keep = null;
                int keepZ = Integer.MIN_VALUE;
                for (XMLElement bg : backgrounds) {
                    int z = bg.getAttributeAsInt("z", 0);
                    // Using >= lets a later element with equal z replace the current keeper, so z
                    // values 3, 5, 5 keep the third; a missing z counts as 0.
                    if (keep == null || z >= keepZ) {
                        keep = bg;
                        keepZ = z;
                    }
                }
                // Deletion waits for a second pass because a later element could still have
                // replaced the keeper; elements are compared by identity.
                for (XMLElement bg : backgrounds) {
                    if (bg != keep) {
                        bg.delete();
                        dirty = true;
                    }
                }
            }
            // Unchanged projects are not rewritten.
            return dirty ? xmlDoc.save(tx) : Result.none();
        } catch (Throwable th) {
            // Catching Throwable also turns runtime errors from parsing, matching or saving into
            // an error result.
            return Result.err(DSErr.auto(th));
        }
    }

    @Override
    public JSONObject describe() {
        // The class holds no fields, so the description is an empty object.
        return new JSONObject();
    }
}
