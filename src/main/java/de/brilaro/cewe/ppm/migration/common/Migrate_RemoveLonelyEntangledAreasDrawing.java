/*
 * Deletes Drawing areas whose entanglement cannot be matched. apply first collects all Image and
 * Html areas as possible partners. For each Drawing area that has an "m" child, it reads the JSON
 * stored there. The drawing is deleted if that text is empty, if the JSON lacks the
 * AREA_SET_ENTANGLED array, or if any id in that array appears in no partner's array of the same
 * name. Drawings without an "m" child are kept, and the document is saved only if something was
 * deleted.
 */
package de.brilaro.cewe.ppm.migration.common;

import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.internal.XMLDoc;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.projectmanager.ProjectProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public class Migrate_RemoveLonelyEntangledAreasDrawing implements ProjectProcessor<None> {

    private final CWProject<?> mProjectManager;

    public Migrate_RemoveLonelyEntangledAreasDrawing(CWProject<?> projectManager) {
        mProjectManager = projectManager;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        final XMLDoc xmlDoc = XMLDoc.parse(tx);
        if (null == xmlDoc) {
            return Result.none();
        }

        // Partners are gathered once, before the drawing loop, so every hasEntangled call scans
        // the same Image-then-Html list.
        ArrayList<XMLElement> allEntangledAbleAreas = new ArrayList<>();
        allEntangledAbleAreas.addAll(xmlDoc.match("//area[@type='Image']"));
        allEntangledAbleAreas.addAll(xmlDoc.match("//area[@type='Html']"));

        boolean dirty = false;

        List<XMLElement> allDrawingList = xmlDoc.match("//area[@type='Drawing']");
        for (XMLElement tempDrawingElement : allDrawingList) {

            XMLElement metaElement = tempDrawingElement.getChildElement("m");
            // A drawing with no "m" child is left untouched, unlike a drawing whose "m" child is
            // empty.
            if (metaElement != null) {

                String metaTags = metaElement.getTextContent();
                if (metaTags != null && metaTags.length() >= 1) {
                    JSONObject json = new JSONObject(metaTags);
                    JSONArray entangledAbleAreasId = json.optJSONArray(Markers.Namespace.AREA_SET_ENTANGLED.getId());
                    if (entangledAbleAreasId != null) {

                        // Each id is checked on its own, so one unmatched id is enough to delete
                        // the drawing even when the other ids match.
                        for (int i = 0; i < entangledAbleAreasId.length(); i++) {
                            String tempEntangledAbleAreasId = entangledAbleAreasId.getString(i);

                            // Example: the drawing lists "a" and "b", one image lists "a", and no
                            // area lists "b". The check passes for "a" and fails for "b", so the
                            // drawing is deleted.
                            boolean hasEntangledAble = hasEntangled(allEntangledAbleAreas, tempEntangledAbleAreasId);
                            if (!hasEntangledAble) {

                                tempDrawingElement.delete();
                                LoggerFactory.getLogger(getClass())
                                             .debug("Entangled areas has been removed, coz entangled area could not be found: "
                                                     + tempEntangledAbleAreasId);
                                dirty = true;
                            }
                        }
                    } else {
                        // A marker without the entangled array means the drawing is linked to
                        // nothing, so it is removed.
                        tempDrawingElement.delete();
                        LoggerFactory.getLogger(getClass())
                                     .debug("Entangled areas has been removed, it does not have any entangled areas");
                        dirty = true;
                    }
                } else {
                    // Reached when the "m" child exists but its text is null or empty.
                    tempDrawingElement.delete();
                    LoggerFactory.getLogger(getClass())
                                 .debug("Entangled areas has been removed, coz it does not have xml meta tag");
                    dirty = true;
                }
            }
        }

        if (dirty) {
            return xmlDoc.save(tx);
        } else {
            return Result.none();
        }

    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }

    /**
     * Scans every partner's "m" JSON and returns true on the first entry in its AREA_SET_ENTANGLED
     * array that equals drawingId exactly. Partners that have no "m" child, empty text or no array
     * are skipped. The JSON is parsed again on every call, so the cost grows with the number of
     * partners times the number of ids checked.
     */
    private boolean hasEntangled(ArrayList<XMLElement> entangledAbles, String drawingId) {
        for (XMLElement entangledAble : entangledAbles) {
            XMLElement metaElement = entangledAble.getChildElement("m");
            if (metaElement != null) {

                String metaTags = metaElement.getTextContent();
                if (metaTags != null && metaTags.length() >= 1) {
                    JSONObject json = new JSONObject(metaTags);
                    JSONArray entangledAbleAreasId = json.optJSONArray(Markers.Namespace.AREA_SET_ENTANGLED.getId());
                    if (entangledAbleAreasId != null) {
                        for (int i = 0; i < entangledAbleAreasId.length(); i++) {
                            String tempEntangledAbleAreasId = entangledAbleAreasId.getString(i);

                            if (tempEntangledAbleAreasId.equals(drawingId)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }
}
