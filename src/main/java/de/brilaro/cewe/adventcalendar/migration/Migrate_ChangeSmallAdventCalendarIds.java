package de.brilaro.cewe.adventcalendar.migration;

import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.Collections;
import java.util.Map;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

/**
 * The small advent calendars got new article ids: rewrites the articleId attribute of the
 * document root from the old to the new id.
 *
 * <p>NOTE: the table of old -> new article ids was not in the tree; with the empty
 * {@link #ID_CHANGES} the migration changes nothing. Fill it from the article catalog.</p>
 */
public class Migrate_ChangeSmallAdventCalendarIds implements ProjectProcessor<None> {

    static final Map<String, String> ID_CHANGES = Collections.emptyMap();

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        if (ID_CHANGES.isEmpty()) {
            return Result.none();
        }
        try {
            final XMLDoc xmlDoc = XMLDoc.parse(tx);
            if (xmlDoc == null) {
                return Result.none();
            }
            XMLElement root = xmlDoc.getDocument().getDocumentElement();
            String newId = ID_CHANGES.get(root.getAttribute("articleId"));
            if (newId == null) {
                return Result.none();
            }
            root.setAttribute("articleId", newId);
            return xmlDoc.save(tx);
        } catch (Throwable th) {
            return Result.err(DSErr.auto(th));
        }
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }
}
