/*
 * Migration step that finds the double pages with the lowest and the highest logical page number.
 * It gives the first a Spawn plane with the right page cut bounds and the last one a Spawn plane
 * with the left page cut bounds. It then marks the first and last white page artwork as keep-out
 * zones and saves project.ppm. A book without double pages is left untouched.
 */
package de.brilaro.cewe.book.migration;

import de.brilaro.cewe.book.ProjectDocumentBook;
import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

/**
 * As for new books: the first and the last double page get a Spawn plane on their editable side
 * (first page: right page cut, last page: left page cut), and the white artwork of their
 * non-editable side becomes a keep-out zone.
 */
public class Migrate_AddSpawnPlanesSettingKeepOut extends BookMigration<None> {

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction txn) {
        try {
            ProjectDocumentBook doc = parseModel(txn);
            GroupId first = null;
            GroupId last = null;
            for (Group g : doc.getGroups()) {
                if (!GroupId.isDoublePage(g.getId())) {
                    continue;
                }
                // Both extremes come from one pass over the groups; with a single double page,
                // first and last refer to the same group and both putPlane calls target it.
                if (first == null || g.getId().getLogicalPageNumber() < first.getLogicalPageNumber()) {
                    first = g.getId();
                }
                if (last == null || g.getId().getLogicalPageNumber() > last.getLogicalPageNumber()) {
                    last = g.getId();
                }
            }
            // first and last are always set together, so checking first covers both.
            if (first == null) {
                return Result.none();
            }
            doc.putPlane(first, PlaneType.Spawn, new Plane(doc.getPlaneBounds(null, PlaneType.RightPageCut)));
            doc.putPlane(last, PlaneType.Spawn, new Plane(doc.getPlaneBounds(null, PlaneType.LeftPageCut)));
            for (String uid : new String[]{BookEditor.ARTWORK_IMAGE_WHITE_PAGE_FIRST, BookEditor.ARTWORK_IMAGE_WHITE_PAGE_LAST}) {
                if (doc.hasArea(uid)) {
                    doc.getArea(uid).getMarkerHelper().setKeepOutZone(true);
                }
            }
            // Unlike the flag-only migrations, this one always saves once double pages exist.
            saveProjectData(txn, Path.create("project.ppm"), doc);
            return Result.none();
        } catch (Throwable e) {
            return Result.err(DSErr.auto(e));
        }
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }
}
