/*
 * Imports a legacy book project from a data source transaction into the given book project. apply
 * finds the .mcf file and project.xml at the root and checks from project.xml that the project is
 * a photo book. It then reads the .mcf into a ProductConfiguration and lets Converter build a new
 * book document, which replaces the project's model and is saved. Converter creates the book
 * through BookEditor for the configuration's article and normal page count, then copies the legacy
 * areas onto the cover and the double pages. Any failure comes back as an error result.
 */
package de.brilaro.cewe.book;

import de.brilaro.cewe.mcfwdyV47.Area;
import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.mcfwdyV47.WDYConverter;
import de.brilaro.cewe.ppm.migration.mcf47.ProjectProcessorLegacy;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;

import org.w3c.dom.Document;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Imports a legacy photo book project (an .mcf plus project.xml at the root, MCF 4.7) into a
 * {@link CWProjectBook}: a new book of the same article and page count is created (without a
 * design style), then the image and free text areas of every MCF page are placed on the matching
 * page (single page n lies on double page n / 2, odd pages on the right side; the cover layers
 * on the cover).
 */
public class BookLegacyImporter extends ProjectProcessorLegacy {

    private final CWProjectBook mProject;

    public BookLegacyImporter(CWProjectBook project) {
        super(project.getCWResources());
        mProject = project;
    }

    @Override
    public Result<None, DSErr> apply(DataSourceTransaction tx) {
        try {
            // Only the first root child ending in each suffix is used; if either is missing, the
            // import fails.
            Path mcf = getFirstChildEndsWith(tx, Path.getRoot(), ".mcf");
            Path pxml = getFirstChildEndsWith(tx, Path.getRoot(), "project.xml");
            if (mcf == null || pxml == null) {
                throw new IOException("no legacy book project (mcf/project.xml missing)");
            }
            LegacyPhotoProject legacy = parseLegacyProjectXML(tx, pxml);
            // Any project type other than photo book is refused before the .mcf is parsed.
            if (legacy.getProjectType() != LegacyPhotoProject.PROJECT_TYPE_PHOTOBOOK) {
                throw new IOException("legacy project is no photo book: type " + legacy.getProjectType());
            }
            ProductConfiguration conf = parseMCF(tx, mcf);
            ProjectDocumentBook doc = new Converter(getCWResources(), mProject).convert(conf);
            // The converted document replaces the project's model and is stored with a maintenance
            // save.
            mProject.setModel(doc);
            mProject.save(CWProject.SafeKind.Maintenance);
            return Result.none();
        } catch (Throwable e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private ProductConfiguration parseMCF(DataSourceTransaction tx, Path mcf) throws IOException {
        // Inside the read callback the stream is parsed into a DOM and unmarshalled into
        // ProductConfiguration; failures there become an error result.
        Result<ProductConfiguration, DSErr> res = DS.read(tx, mcf, is -> {
            try {
                Document doc = XMLHelper.load(is);
                return Result.ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), ProductConfiguration.class));
            } catch (Throwable e) {
                return Result.err(DSErr.auto(e));
            }
        });
        if (res.hasErr()) {
            // An error result is turned back into an IOException, which apply then catches and
            // returns as an error result again.
            throw new IOException(res.getErr().asException());
        }
        return res.get();
    }

    @Override
    public JSONObject describe() {
        // Describes nothing and returns an empty object.
        return new JSONObject();
    }

    /**
     * MCF 4.7 book -> book document.
     */
    static class Converter extends WDYConverter {
        private final CWProjectBook project;

        Converter(CWResources resources, CWProjectBook project) {
            super(resources, project);
            this.project = project;
        }

        @Override
        public ProjectDocumentBook convert(ProductConfiguration conf)
                throws IllegalArgumentException, ProjectDocument.ValidationException, EntityNotFoundException, IOException {
            // The article id is looked up by the legacy product name, and the book is created with
            // the legacy count of normal pages.
            int articleId = getCWResources().getArticleProvider().getArticleByType(conf.getProductname());
            BookEditor editor;
            try {
                editor = BookEditor.create(getCWResources(), articleId, conf.getNormalpages(), null, project);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the interruption as an IOException,
                // which convert declares.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            ProjectDocumentBook doc = editor.getDocument();
            if (conf.getDesignStyle() != null) {
                doc.setDesignStyle(conf.getDesignStyle());
            }
            // The cover's user areas are removed first, so only the legacy cover areas end up
            // there; other subgroups are kept.
            doc.clearGroup(GroupId.Cover, SubGroupId.USER());
            for (PageLayer layer : conf.getCoverLayers()) {
                // Cover areas keep their x positions, with an offset of 0.
                convertAreas(doc, GroupId.Cover, layer, 0f);
            }
            for (PageLayer layer : conf.getPageLayers()) {
                int page = layer.getPagenr();
                // Page numbers of 0 and below are skipped.
                if (page <= 0) {
                    continue;
                }
                // e.g. page 5 goes to double page 2 on the right, page 4 to double page 2 on the
                // left, and page 1 to double page 0 on the right.
                GroupId group = GroupId.getDoublePage(page / 2);
                // Pages beyond the new book's double pages are skipped with a warning rather than
                // failing the import.
                if (!doc.hasGroup(group)) {
                    logger.warn("legacy page {} has no double page in the book, skipped", page);
                    continue;
                }
                boolean right = page % 2 == 1;
                // The left edge of that side's bleed plane becomes the x offset added to every
                // area of this page.
                float offset = doc.getPlaneBounds(group, right ? PlaneType.RightPageBleed : PlaneType.LeftPageBleed).left;
                convertAreas(doc, group, layer, offset);
            }
            return doc;
        }

        private void convertAreas(ProjectDocumentBook doc, GroupId group, PageLayer layer, float offsetX)
                throws ProjectDocument.ValidationException, IOException {
            // A layer without areas adds nothing.
            if (layer.getAreas() == null) {
                return;
            }
            for (Area area : layer.getAreas()) {
                de.brilaro.cewe.wdyppm.v1.Area created = null;
                if ("IMAGEAREA".equals(area.getAreaType())) {
                    // An image area without an image still becomes an empty image area, with the
                    // legacy area's properties copied onto it.
                    if (area.getImage() == null) {
                        created = doc.addArea(group, SubGroupId.USER(), AreaType.Image);
                        copy(doc, area, created);
                    } else if (area.getImage().isSamsungImage()) {
                        created = convertSammsungImage(doc, area, group);
                    } else {
                        created = convertImage(doc, area, group);
                    }
                } else if ("FREETEXTAREA".equals(area.getAreaType())) {
                    created = convertTextHtml(doc, area, group);
                } else {
                    // Other area types are logged and skipped, and the rest of the layer is still
                    // converted.
                    logger.warn("area unsupported " + area.getAreaType());
                }
                // Shifts the created area's left edge by the offset; e.g. left 10 with offset 300
                // becomes 310. A skipped area or a zero offset leaves nothing to shift.
                if (created != null && offsetX != 0f) {
                    created.setLeft(created.getLeft() + offsetX);
                }
            }
        }
    }
}
