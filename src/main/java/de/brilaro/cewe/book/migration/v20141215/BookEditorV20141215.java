/*
 * Editing helper for book documents of model 20141215. edit reads and unmarshals project.ppm from
 * a transaction, the instance methods change that document in memory, and save marshals it back to
 * the same path. Nothing is written until save is called, so callers run edit, then their changes,
 * then save on the transaction. addPages copies the plane set of the current last double page onto
 * each new page.
 */
package de.brilaro.cewe.book.migration.v20141215;

import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v20141215.AreaType;
import de.brilaro.cewe.wdyppm.v20141215.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.PlaneType;
import de.brilaro.cewe.wdyppm.v20141215.SubGroupId;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLMarshaller;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * The subset of the photo book editor the migrations of book model 20141215 need: load/save of
 * project.ppm, page count, appending a page step and the cover production background.
 *
 * <p>Appending pages only creates the new double pages (with all sub groups and the planes of the
 * previous last double page); it does not apply a design style to them.</p>
 */
public class BookEditorV20141215 {

    /**
     * Path of the project document that is both read and written here.
     */
    public static final String PROJECT_FILE = "project.ppm";
    /**
     * Fixed uid, so a later setProductionBackgroundCover call finds and replaces the earlier area.
     */
    public static final String UID_PRODUCTION_BACKGROUND_COVER = "cover_production_background";

    private final CWResources resources;
    private final ProjectDocumentBookV20141215 ppm;

    /**
     * Private, so instances only come from edit and always hold a parsed document.
     */
    private BookEditorV20141215(CWResources resources, ProjectDocumentBookV20141215 ppm) {
        this.resources = resources;
        this.ppm = ppm;
    }

    /**
     * Reads project.ppm of the transaction.
     */
    public static BookEditorV20141215 edit(CWResources resources, DataSourceTransaction txn) throws IOException {
        // The reader converts any parse failure into an error result, which is then rethrown as an
        // IOException with the original as its cause.
        Result<ProjectDocumentBookV20141215, DSErr> res = DS.read(txn, Path.create(PROJECT_FILE), in -> {
            try {
                Document doc = XMLHelper.load(in);
                return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProjectDocumentBookV20141215.class));
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
        });
        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }
        return new BookEditorV20141215(resources, res.get());
    }

    public ProjectDocumentBookV20141215 getDocument() {
        return ppm;
    }

    /**
     * Writes the document back to project.ppm.
     */
    public void save(DataSourceTransaction txn) throws IOException {
        Result<None, DSErr> res = DS.write(txn, Path.create(PROJECT_FILE), out -> {
            try {
                // Builds a fresh DOM with a document root, marshals the in-memory model into it
                // and streams it to the output.
                Document doc = XMLHelper.createDocument("document");
                new XMLMarshaller().marshal(doc.getDocumentElement(), ppm);
                XMLHelper.transform(doc, out);
                return Result.none();
            } catch (Throwable t) {
                return Result.err(DSErr.auto(t));
            }
        });
        if (res.hasErr()) {
            throw new IOException(res.getErr().asException());
        }
    }

    /**
     * @return the number of double pages, without the cover
     */
    public int getDoublePages() {
        // Every group but one counts, so 14 groups, the cover plus 13 others, give 13.
        return ppm.getGroups().size() - 1;
    }

    /**
     * @return the editable single pages: two per double page minus the two outer sides
     */
    public int getSinglePages() {
        // With 13 double pages this gives 24: 26 sides minus the two outer ones.
        return getDoublePages() * 2 - 2;
    }

    /**
     * Scans all groups for the double page with the highest logical page number; returns null when
     * there is none.
     */
    private GroupId getLastDoublePage() {
        GroupId last = null;
        for (Group g : ppm.getGroups()) {
            if (GroupId.isDoublePage(g.getId())
                    && (last == null || g.getId().getLogicalPageNumber() > last.getLogicalPageNumber())) {
                last = g.getId();
            }
        }
        return last;
    }

    /**
     * Appends one page step of the article (page step / 2 double pages).
     *
     * @param clearBackgrounds kept for the callers; new pages never have backgrounds
     * @return the new double pages
     */
    public List<GroupId> addPages(boolean clearBackgrounds) throws IOException {
        int pageStep;
        try {
            // Any failure while looking up the article or its page step is rewrapped as an
            // IOException naming the article id.
            pageStep = resources.getArticleProvider().getArticleById(ppm.getArticleIdAsInt()).getPageStep();
        } catch (Exception e) {
            throw new IOException("no page step for article " + ppm.getArticleId(), e);
        }
        GroupId last = getLastDoublePage();
        if (last == null) {
            throw new IOException("book has no double pages");
        }
        // Copied into a new list before any group is added, so the plane set stays fixed for the
        // whole loop.
        List<PlaneType> planes = new ArrayList<>(ppm.getGroup(last).getPlanes());
        List<GroupId> created = new ArrayList<>();
        // New pages are numbered after the current last double page; with last page 13 and page
        // step 4, pages 14 and 15 are created.
        int first = last.getLogicalPageNumber() + 1;
        // Integer division rounds an odd page step down, so step 5 also adds two double pages and
        // step 1 adds none.
        for (int i = first; i < first + pageStep / 2; i++) {
            GroupId id = GroupId.getDoublePage(i);
            ppm.addGroup(id);
            for (SubGroupId sub : SubGroupId.values()) {
                ppm.addSubGroup(id, sub);
            }
            for (PlaneType plane : planes) {
                ppm.connectPlane(id, plane);
            }
            created.add(id);
        }
        return created;
    }

    /**
     * Adds or replaces the production background of the cover; it fills the single page bleed.
     *
     * @return the id of the new area
     */
    public List<String> setProductionBackgroundCover(Id imgID) {
        // A null image is rejected before anything is removed, so the existing background
        // survives.
        if (imgID == null) {
            throw new IllegalArgumentException("no background");
        }
        // Removing first keeps at most one cover production background under the fixed uid.
        if (ppm.hasArea(UID_PRODUCTION_BACKGROUND_COVER)) {
            ppm.removeArea(UID_PRODUCTION_BACKGROUND_COVER);
        }
        Area area = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID_PRODUCTION_BACKGROUND_COVER, AreaType.ProductionBackground);
        AreaProductionBackground background = area.getAbstraction(AreaProductionBackground.class);
        background.setBackground(imgID);
        background.setAlignment(BackgroundAlignment.CENTER2);
        area.set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
        List<String> list = new ArrayList<>(1);
        list.add(area.getId());
        return list;
    }

    public CWResources getResources() {
        return resources;
    }
}
