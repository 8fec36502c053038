/*
 * Builds and edits a photobook project document: one cover group plus double-page groups, each
 * with planes taken from the construction manual and subgroups for artwork, user and background
 * areas. create and edit construct the editor; create then runs initEmpty, which lays out the
 * minimum pages, cover artwork, the non-editable first and last half-pages and the spine, and then
 * applies the design style. The design style is loaded on a background thread and shared through
 * atomic fields, with mDesignStyleLoaded as the monitor that getDesignStyle waits on. Page-count
 * changes follow one order: groups change, then updateEmptyPages rebuilds the non-editable halves,
 * updateCoverAreas adapts the spine and front cover, and applyDesignStyle styles the new range.
 * applyDesignStyle advances a CounterState step by step on one thread and styles each area in a
 * forked job that gets its own snapshot of that state.
 */
package de.brilaro.cewe.book;

import com.caverock.androidsvg.SVG;
import com.brilaro.wdg.Color;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RectPointsF;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.Matrix;
import com.brilaro.wdg.skia.SkiaGraphics;
import com.brilaro.wiz.Profiler;
import com.brilaro.wiz.profiler.ProfilerFactory;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.CounterState;
import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.designstyle.DesignStyle;
import de.brilaro.cewe.resources.designstyle.V2.model.DesignStyleV2;
import de.brilaro.cewe.resources.designstyle.V2.model.Orientation;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.designstyle.V2.model.Ruleset;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.Barcode;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.ConstructionManualPhotobook;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.book.CoverPages;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.SubGroup;
import de.brilaro.cewe.wdyppm.v1.SubGroupCategory;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.Predicate;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Iterates the document's groups in logical page order, cover first. As a ModelEditor it accepts a
 * replacement document through setModel. Most mutating methods act on the shared ppm document and
 * read geometry from prodParam, so replacing either one changes what every later call sees.
 */
public class BookEditor implements Iterable<Group>, ModelEditor<ProjectDocumentBook> {

    /**
     * Ids of the stretched white images laid over the left half of the first double page and the
     * right half of the last. updateEmptyPages removes and rebuilds them on every page-count
     * change.
     */
    public static final String ARTWORK_IMAGE_WHITE_PAGE_FIRST = "ARTWORK_IMAGE_WHITE_PAGE_FIRST";
    public static final String ARTWORK_IMAGE_WHITE_PAGE_LAST = "ARTWORK_IMAGE_WHITE_PAGE_LAST";
    /**
     * Ids of the "not editable" picture areas on the same two halves. The text boxes below them
     * are positioned from the bottom edge of these areas.
     */
    private static String ARTWORK_IMAGE_EMPTY_PAGE_FIRST = "ARTWORK_IMAGE_EMPTY_PAGE_FIRST";
    private static String ARTWORK_IMAGE_EMPTY_PAGE_LAST = "ARTWORK_IMAGE_EMPTY_PAGE_LAST";
    /**
     * Prefix of the four empty-page text area ids. Suffixes 1_first and 1_last hold the headline,
     * 2_first and 2_last the description.
     */
    private static final String ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE = "ARTWORK_EMPTY_PAGE_TEXT_";
    /**
     * Fixed id of the cover's production background area in the USER subgroup. updateCoverAreas
     * leaves it out of the front-cover shift and rebuilds it after the spine width changes.
     */
    public static final String UID_PRODUCTION_BACKGROUND_COVER = "cover_production_background";
    public static final String UID_SPINE_TEXT = UID.SPINE_TEXT;

    private CWResources resources;
    private ProjectDocumentBook ppm;
    private ConstructionManualPhotobook prodParam;
    private CWProjectBook project;
    /**
     * Headline and description for the non-editable halves, kept here so they can be written again
     * after updateEmptyPages recreates the text areas. The "-" placeholders stay until
     * setTextNonEditablePageDisclaimer or readEmptyPageTexts supplies real text.
     */
    private String emptyPageTitle = "-";
    private String emptyPageDesc = "-";
    /**
     * Point sizes for description and headline. addEmptyPageTextBoxes overwrites both from the
     * page width each time the boxes are rebuilt, so 12 and 16 only hold before that happens.
     */
    private int emptyPageTextSizeSmall = 12;
    private int emptyPageTextSizeBig = 16;
    /**
     * Lazily filled cache for getDesignTextColor, where null means not yet computed. Once set,
     * every later call returns it as is.
     */
    private Integer designTextColor;

    /**
     * Stays null until setOrientation finds an orientation category. It is passed to
     * gatherRequiredLayoutCollections whenever a design style is published.
     */
    private OrientationEnum mOrientation;                                       // Orientation of the book (Portrait/Landscape/Square)

    /**
     * Links the editor to the document and, when a project is given, points that project at the
     * same document. Orientation must be set before loadDesignStyle, because the loader thread
     * reads mOrientation when it gathers layout collections. An interrupt while stopping an
     * earlier loader is rethrown as the unchecked BookEditorException.
     */
    public BookEditor(CWResources resources, ProjectDocumentBook ppm, ConstructionManualPhotobook prodParam,
                      CWProjectBook project, List<ArticleCategory> articleCategories) throws EntityNotFoundException {
        this.resources = resources;
        this.ppm = ppm;
        this.prodParam = prodParam;
        this.project = project;
        // A null project is accepted here. Methods that use project.getDSPool or project.getModel
        // still need one.
        if (project != null) {
            this.project.setModel(this.ppm);
        }

        setOrientation(articleCategories);

        try {
            loadDesignStyle();
        } catch (InterruptedException e) {
            throw new BookEditorException(e);
        }
    }

    /**
     * Scans every category. If several orientation categories appear, the last one wins. With
     * none, mOrientation keeps its previous value, which is null on a new editor.
     */
    protected void setOrientation(List<ArticleCategory> articleCategories) {
        ArticleCategory orientationCategory = null;

        // Find Orientation for book
        for (ArticleCategory category : articleCategories) {
            switch (category) {
                case Portrait:
                case Landscape:
                case Quadratic:
                    orientationCategory = category;
                    break;
                default:
                    break;
            }
        }

        if (orientationCategory == null) {
            return;
        }

        // Translate into relevant type
        mOrientation = OrientationEnum.fromArticleCategory(orientationCategory);
    }

    public OrientationEnum getOrientation() {
        return mOrientation;
    }

    /**
     * Creates a new instance which edits the given document.
     */
    public static BookEditor edit(CWResources resources, ProjectDocumentBook doc, CWProjectBook project)
            throws BookEditorException {
        // Loads the construction manual and the categories of the document's article; a missing
        // article surfaces as BookEditorException. readEmptyPageTexts then expects the document to
        // already contain the 1_first and 2_first empty-page text areas, as initEmpty and
        // updateEmptyPages create them.
        try {
            int articleId = doc.getArticleIdAsInt();
            ConstructionManualPhotobook prod = resources.getConstructionManualsProvider()
                    .getConstructionManualPhotobook(articleId);

            BookEditor bookEditor = new BookEditor(resources, doc, prod, project, resources.getArticleProvider()
                    .getArticleCategories(articleId));

            bookEditor.readEmptyPageTexts();

            return bookEditor;
        } catch (EntityNotFoundException e) {
            throw new BookEditorException(e);
        }

    }

    /**
     * Creates a new instance from the given article id.
     *
     * @throws InterruptedException
     */
    public static BookEditor create(CWResources resources, int articleId, int pages, DesignStyleV2 designStyle,
                                    CWProjectBook project) throws BookEditorException, InterruptedException {
        // Passes no progress callback.
        return create(resources, articleId, pages, designStyle, project, null);
    }

    public static BookEditor create(CWResources resources, int articleId, int singlePages, DesignStyleV2 designStyle,
                                    CWProjectBook project, ProgressCallback callback) throws BookEditorException,
            InterruptedException {
        // Both layout options default to 2.
        return create(resources, articleId, singlePages, designStyle, project, callback, 2, 2);
    }

    /**
     * Builds a new photobook document from scratch. It checks that the article is a photobook,
     * fetches its construction manual, and creates an empty model stamped with the design style
     * id, the article id, model version 1 and the manual's version. That model is then handed to
     * initEmpty. The project must be non-null, since its model is set directly. A non-photobook
     * article gives IllegalArgumentException; EntityNotFoundException and ApplicationException are
     * wrapped in BookEditorException.
     */
    public static BookEditor create(CWResources resources, int articleId, int singlePages, DesignStyleV2 designStyle,
                                    CWProjectBook project, ProgressCallback callback, int pageLayoutOption, int coverLayoutOption)
            throws BookEditorException, InterruptedException {

        List<ArticleCategory> categories;
        try {
            categories = resources.getArticleProvider().getArticleCategories(articleId);
        } catch (EntityNotFoundException e) {
            throw new BookEditorException(e);
        }

        if (!categories.contains(ArticleCategory.Photobook)) {
            throw new IllegalArgumentException("can only create photobooks");
        }

        ConstructionManualPhotobook prod;
        try {
            prod = resources.getConstructionManualsProvider().getConstructionManualPhotobook(articleId);
        } catch (EntityNotFoundException e) {
            throw new BookEditorException(e);
        }
        ProjectDocumentBook doc = ProjectDocumentBook.createEmpty();
        // Only the id is stored. The constructor starts loading the style by this id in the
        // background, and initEmpty later gets the loaded style through getDesignStyle.
        doc.setDesignStyle(designStyle != null ? designStyle.getDesignElementId() : null);
        doc.setArticleId("" + articleId);
        doc.setVersionModel(1);
        doc.setVersionSpecification(prod.getVersion());
        project.setModel(doc);
        BookEditor bookEditor;
        try {
            bookEditor = new BookEditor(resources, doc, prod, project, categories);
        } catch (EntityNotFoundException e) {
            throw new BookEditorException(e);
        }

        try {
            bookEditor.initEmpty(singlePages, designStyle, callback, pageLayoutOption, coverLayoutOption);
        } catch (ApplicationException e) {
            throw new BookEditorException(e);
        }

        return bookEditor;
    }

    @Override
    public Iterator<Group> iterator() {
        // Includes the cover, which sorts first.
        return getGroups(true).iterator();
    }

    /**
     * Returns all groups sorted by their logical page number, beginning with the cover first.
     */
    public List<Group> getGroups(boolean includeCover) {
        // Sorts a new list ascending by logical page number, so the document's own group list
        // keeps its order.
        List<Group> list = new ArrayList<Group>(ppm.getGroups());

        Collections.sort(list, new Comparator<Group>() {

            @Override
            public int compare(Group lhs, Group rhs) {
                return lhs.getId().getLogicalPageNumber() - rhs.getId().getLogicalPageNumber();
            }
        });

        // remove cover pages, this depends on the above sorting!
        if (!includeCover) {
            // Drops whatever sorts first, so this relies on the cover having the lowest logical
            // page number. On a document with no groups, remove(0) throws
            // IndexOutOfBoundsException.
            list.remove(0);
        }

        return list;
    }

    public boolean hasTextOnSpine() {
        // Returns the manual's logo-on-spine flag; it does not check whether a spine text area
        // exists.
        return prodParam.getProduction().getCover().isLogoOnSpine();
    }

    /**
     * Sets the headline and the description which are shown on the non editable pages.
     */
    public void setTextNonEditablePageDisclaimer(String headline, String text) {
        // Stores both texts so rebuilt boxes get them again. It then writes the headline to both
        // 1_ areas and the description to both 2_ areas; setEmptyPageText skips any area that does
        // not exist yet.
        this.emptyPageTitle = headline;
        this.emptyPageDesc = text;

        setEmptyPageText(emptyPageTitle, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_first", true);
        setEmptyPageText(emptyPageTitle, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_last", true);
        setEmptyPageText(emptyPageDesc, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_first", false);
        setEmptyPageText(emptyPageDesc, ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_last", false);

    }

    /**
     * Restores headline, description and their point sizes from an existing document. The area
     * with suffix 1_first supplies the headline and the big size, 2_first supplies the description
     * and the small size; the _last areas are not read.
     */
    private void readEmptyPageTexts() {
        Area txt2 = ppm.getArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_first");
        Area txt1 = ppm.getArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_first");
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(txt2.getAbstraction(AreaHtml.class));
        emptyPageTitle = editor.getText();
        emptyPageTextSizeBig = (int) editor.getTextSize(Unit.POINT);
        editor = HtmlTextEditorPPM.editHTML(txt1.getAbstraction(AreaHtml.class));
        emptyPageDesc = editor.getText();
        emptyPageTextSizeSmall = (int) editor.getTextSize(Unit.POINT);
    }

    /**
     * Rewrites one empty-page text area. Headline boxes (firstOrSecondLine true) get the big size
     * in bold Arial; description boxes get the small size in regular Arial. Both get a fixed
     * colour and centred alignment, and invalidate is called only after all of these edits.
     */
    private void setEmptyPageText(String txt, String targetArea, boolean firstOrSecondLine) {

        // area may not exist
        if (!ppm.hasArea(targetArea)) {
            return;
        }

        Area area = ppm.getArea(targetArea);
        AreaHtml html = area.getAbstraction(AreaHtml.class);
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(html);
        editor.setText(txt);

        if (firstOrSecondLine) {
            editor.setTextSize(emptyPageTextSizeBig, Unit.POINT);
            editor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
                    .getTypeface(FontStyle.Weight.BOLD_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
        }
        else {
            editor.setTextSize(emptyPageTextSizeSmall, Unit.POINT);
            editor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily("Arial")
                    .getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
        }
        editor.setColor(0xFF666666);
        editor.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
        editor.invalidate();
    }

    /**
     * Returns the underlying model.
     */
    public ProjectDocumentBook getDocument() {
        return ppm;
    }

    public void setDocument(ProjectDocumentBook doc) {
        this.ppm = doc;
    }

    /**
     * Returns the used ConstructionManual.
     */
    public ConstructionManualPhotobook getConstructionManual() {
        return prodParam;
    }

    /**
     * Returns the underlying and referenced context.
     */
    public CWResources getResources() {
        return resources;
    }

    /**
     * Updates the artwork with the barcode from the given ProdParam.
     */
    public void updateBarcode() throws BookEditorException {
        // Replaces any existing barcode area with a new one on the cover's artwork foreground. The
        // new area takes its position and size from the manual's barcode rectangle and is marked
        // SOLID. The bitmap's own size is decoded so the image matrix can stretch it exactly onto
        // the area. Any failure, including one while decoding, ends up as BookEditorException.
        Profiler profiler = ProfilerFactory.getThreadLocalProfiler();
        profiler.start(getClass(), "updateBarcode");
        try {

            Barcode barcode = prodParam.getProduction().getCover().getBarcode();
            if (barcode == null) {
                // has no barcode
                return;
            }

            // Removing first keeps a single barcode area under the fixed id, since addArea uses
            // the same id right after.
            if (ppm.hasArea(UID.ARTWORK_IMAGE_BARCODE)) {
                ppm.removeArea(UID.ARTWORK_IMAGE_BARCODE);
            }

            Area area = ppm.addArea(GroupId.Cover, SubGroupId.ARTWORK_FOREGROUND(), UID.ARTWORK_IMAGE_BARCODE,
                    AreaType.Image);

            // barcode.png is read from the application resources; the manual only supplies its
            // rectangle.
            DTO barcodeDTO = DS.get(resources.getResources(), Path.create("raw", "barcode.png")).get();
            area.getAbstraction(AreaImage.class).setImage(barcodeDTO.get(DTId.class).get());
            area.setLeft(barcode.getLeft());
            area.setTop(barcode.getTop());
            area.setWidth(barcode.getWidth());
            area.setHeight(barcode.getHeight());
            area.getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.SOLID);
            UtilWDYPPM.setArtwork(area);

            ImageInfo info;
            try {
                info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getResources(),
                        barcodeDTO.get(DTId.class).get(), new BitmapLookAndFeel.LoadFlag[0]).get();
            }
            catch (Throwable e) {
                throw new BookEditorException(e);
            }

            // lets assume the barcodes are stretched correctly
            float[] matrix = UtilWDYPPM.scaleMatrix_stretch(info.getSize().getWidth(), info.getSize().getHeight(),
                    area.getWidth(),
                    area.getHeight(), false);
            // This is a stretch, not an aspect fit. A 300 x 100 bitmap on a 600 x 150 area is
            // scaled by 2 horizontally and 1.5 vertically.
            area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
            area.getAbstraction(AreaImage.class).setImage(barcodeDTO.get(DTId.class).get());
        }
        catch (Throwable e) {
            throw new BookEditorException(e);
        }
        profiler.stop();
    }

    /**
     * Adds a logo and a text area on a predefined position on the spine.
     */
    void updateSpineLogoAndText(boolean deleteCurrentText) {
        // Rebuilds the spine decoration from scratch by first deleting logo and text. If the
        // manual asks for a logo or a text-only spine, and the spine is at least 60 units wide, it
        // adds a rotated SVG logo and a rotated HTML text area along the spine. The old text goes
        // back in unless deleteCurrentText is set. Every failure is wrapped as
        // BookEditorException.
        try {
            boolean isOnlySpineText = prodParam.getProduction().getCover().isOnlyTextOnSpine();

            if (ppm.hasArea(UID.SPINE_LOGO)) {
                ppm.removeArea(UID.SPINE_LOGO);
            }

            // try to preserve text
            String oldText = null;
            // The text is read before the area is removed so it can be restored below. If the area
            // is missing, oldText stays null and setTextOnSpine receives null.
            if (ppm.hasArea(UID.SPINE_TEXT)) {
                HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(ppm.getArea(UID_SPINE_TEXT).getAbstraction(
                        AreaHtml.class));
                oldText = editor.getText();
                ppm.removeArea(UID.SPINE_TEXT);
            }

            // Returning here still leaves the old logo and text deleted.
            if (!prodParam.getProduction().getCover().isLogoOnSpine() && !isOnlySpineText) {
                return;
            }

            // Spine width for the current single-page count. getSinglePages throws for productions
            // that are not simple, and the catch below wraps that.
            float backbone = prodParam.getPPMManual().getSpineCoverDeclaration(getSinglePages()).getWidth();
            Plane backPlane = ppm.getPlane(GroupId.Cover, PlaneType.LeftPageCut);

            if (backbone < 60) {
                // do not place logo on spine if it is really small
                return;
            }

            // Text height shrinks with the spine. A 100-wide spine gives min(80, 60) = 60, a
            // 300-wide spine gives min(240, 260) = 240, and the two limits cross at a width of
            // 200.
            float fontSize = Math.min(backbone * 0.8f, backbone - 40);

            Area surf;
            Area textArea;
            float xOffset = 0;
            if (!isOnlySpineText) {
                // The logo file name is fixed. Its aspect ratio is read from the SVG document view
                // box.
                DTO barcodeDTO = DS.get(getResources().getResources(), Path.create("raw", "spinelogo.svg")).get();

                // determine aspect ratio
                float aspectRatio = 1;
                try {
                    // DS.read hands the stream to the lambda, which returns either the ratio or a
                    // wrapped error. An error result is turned back into an exception and then
                    // wrapped as BookEditorException.
                    Result<Float, DSErr> ratioResult = DS.read(getResources().getResources(), barcodeDTO.get(DTId.class).get(),
                            in -> {
                                try {
                                    SVG svg = SVG.getFromInputStream(in);
                                    android.graphics.RectF vb2 = svg.getDocumentViewBox();
                                    RectF vb = new RectF(vb2.left, vb2.top, vb2.right, vb2.bottom);
                                    // A view box 200 wide and 50 high gives 4, so the logo is four
                                    // times as long as it is tall before rotation.
                                    float ratio = vb.width() / vb.height();
                                    return Result.ok(ratio);
                                }
                                catch (Throwable e) {
                                    return Result.err(DSErr.auto(e));
                                }
                            });

                    if (!ratioResult.isOk()) {
                        throw ratioResult.getErr().asException();
                    }

                    aspectRatio = ratioResult.get();
                }
                catch (Exception e) {
                    throw new BookEditorException(e);
                }

                surf = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID.SPINE_LOGO, AreaType.SVG);
                // After a 270 degree rotation the logo's width runs along the spine, so its height
                // (0.7 of the spine width) is what spans across the spine.
                surf.setRotation(270);
                surf.setHeight(0.7f * backbone);
                surf.setWidth(surf.getHeight() * aspectRatio);
                // Puts the box centre, left + width / 2, at backPlane.getWidth() + backbone / 2,
                // which is half a spine width to the right of the left cover plane's edge.
                surf.setLeft(backPlane.getWidth() - surf.getWidth() / 2f + backbone / 2f);
                surf.setTop(backPlane.getHeight() - 50f - surf.getWidth() / 2f);
                surf.getAbstraction(AreaSVG.class).setSVG(barcodeDTO.get(DTId.class).get());
                // Locks the logo: content swap, rotation, position, size and z order are all fixed
                // markers.
                surf.getMarkerHelper().setFixedContentSwappable(true);
                surf.getMarkerHelper().setFixedRotation(true);
                surf.getMarkerHelper().setFixedTopLeft(true);
                surf.getMarkerHelper().setFixedWidthHeight(true);
                surf.getMarkerHelper().setFixedZ(true);

                // if logo exists, place x offset below so that text is below
                xOffset = 100 + surf.getWidth();
            }

            // The text area is created in both cases. With a logo, xOffset = 100 + logo length
            // shortens the text by that amount and raises its centre by half of it, leaving the
            // logo's end of the spine free. Example: cover height 3000 and logo length 400 give
            // xOffset 500 and text length 2500.
            textArea = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID_SPINE_TEXT, AreaType.Html);
            textArea.getMarkerHelper().setFixedWidthHeight(true);
            textArea.setRotation(270);

            textArea.setHeight(fontSize);

            textArea.setWidth(backPlane.getHeight() - xOffset);

            // Uses the same centring rule as the logo, so logo and text share one axis along the
            // spine.
            textArea.setLeft(backPlane.getWidth() - textArea.getWidth() / 2f + backbone / 2f);
            textArea.setTop(backPlane.getHeight() / 2f - textArea.getHeight() / 2f - xOffset / 2f);
            textArea.getMarkerHelper().setFixedAutoRotation(true);

            textArea.getAbstraction(AreaHtml.class).setCeweTag("spine");

            // the text size is managed automatically
            textArea.getAbstraction(AreaHtml.class).setAutomaticallyManagedTextSize(true);

            // When deleteCurrentText is set, "" empties the spine. Otherwise the saved text,
            // possibly null, goes back in, and the design style text properties are applied again.
            setTextOnSpine(deleteCurrentText ? "" : oldText, null, BlockElement.InlineElementLayouter.Mode.LEFT);
        }
        catch (Throwable e1) {
            throw new BookEditorException(e1);
        }
    }

    /**
     * Applies the design style to the given range of pages.
     */
    public void applyDesignStyle(int fromZeroIncluding, int toZeroExcluding, int totalPages, int photoCount,
                                 int coverPhotos) throws InterruptedException {
        // Runs with no progress reporting and the default layout chooser.
        applyDesignStyle(fromZeroIncluding, toZeroExcluding, totalPages, photoCount, coverPhotos, null, null);
    }

    /**
     * Lays out the single pages from fromZeroIncluding up to toZeroExcluding with the design
     * style. For each page it picks a layout and a ruleset, applies page properties, then styles
     * every editable area on that plane in parallel jobs. A CounterState tracks what each ruleset
     * has styled so far. It is first counted up to the start page, so a partial run continues the
     * sequence a full run would produce. Returns at once when the document has no design style.
     */
    public void applyDesignStyle(int fromZeroIncluding, int toZeroExcluding, int totalPages, int photoCount,
                                 int coverPhotos, ProgressCallback<Float> progressCallback,
                                 PageProperties.LayoutChooser layoutChooser) throws InterruptedException {

        if (layoutChooser == null) {
            layoutChooser = PageProperties.randomLayoutChooser;
        }

        // This may block until the background loader has published the style, and throws if
        // loading failed.
        DesignStyleV2 ds = getDesignStyle();
        if (ds == null) {
            // this is ok, we have no design style
            return;
        }

        // Rulesets last applied to a left and to a right page. After each right page, the page
        // counter advances with the left one, or with the right one if no left page was styled
        // yet.
        Ruleset lastEvenRuleset = null;
        Ruleset lastOddRuleset = null;
        // kept across iterations, a skipped page still counts with the ruleset of the page before
        Ruleset matchingPageRuleset = null;

        CounterState pageCounterState = new CounterState();
        PageProperties.PagePropertiesRuntimeData oRuntimeData = new PageProperties.PagePropertiesRuntimeData();
        AreaProperties.AreaPropertiesRuntimeData oAPRD = new AreaProperties.AreaPropertiesRuntimeData(project.getDSPool());

        // One-element arrays act as out-parameters for computeWdyFromPageNumber, which turns a
        // single-page number into the group and plane type that hold that page.
        GroupId[] wdyPageNumberHolder = new GroupId[1];
        PlaneType[] wdyPlaneTypeHolder = new PlaneType[1];
        PageProperties.computeWdyFromPageNumber(fromZeroIncluding, wdyPageNumberHolder, wdyPlaneTypeHolder);

        try {
            // Counts everything before the start page. Styling pages 10 to 14 therefore sees the
            // same counters at page 10 as styling pages 0 to 14 would.
            pageCounterState.countTo(ds, PageProperties.getOrientationEnum(resources, getDocument()), ppm,
                    wdyPageNumberHolder[0], wdyPlaneTypeHolder[0],
                    null);
        }
        catch (ApplicationException e) {
            throw new BookEditorException(e);
        }

        final AtomicInteger progress = new AtomicInteger();
        final AtomicInteger totalProgress = new AtomicInteger();

        int numPages = toZeroExcluding - fromZeroIncluding;

        for (int i = fromZeroIncluding; i < toZeroExcluding; i++) {

            // for progress int the loop
            ProgressCallback<Float> oProgress;
            if (progressCallback != null) {
                // determine progress interval for the current iteration
                float start = (i - fromZeroIncluding) / (float) numPages;
                float end = (1 + i - fromZeroIncluding) / (float) numPages;
                oProgress = ComposedProgress.interval(progressCallback, start, end);
                oProgress.notifyProgress(0.0f);
            }
            else {
                oProgress = null;
            }

            // New holders are made on each pass; the finally block below reads them for the page
            // just processed.
            wdyPageNumberHolder = new GroupId[1];
            wdyPlaneTypeHolder = new PlaneType[1];
            PageProperties.computeWdyFromPageNumber(i, wdyPageNumberHolder, wdyPlaneTypeHolder);
            try {

                // no layout is applied to page 3
                if (i == 3) {
                    continue;
                }

                // applyLayout puts a layout on this plane and returns the ruleset that matched. It
                // is remembered per side for the page counter below.
                matchingPageRuleset = PageProperties.applyLayout(oRuntimeData, ds, ppm, wdyPageNumberHolder[0],
                        wdyPlaneTypeHolder[0], getResources(), totalPages, photoCount, coverPhotos, layoutChooser);
                switch (wdyPlaneTypeHolder[0]) {

                    case LeftPageBleed:
                        lastEvenRuleset = matchingPageRuleset;
                        break;
                    case RightPageBleed:
                        lastOddRuleset = matchingPageRuleset;
                        break;
                    default:
                        break;
                }

                // Page properties see the counter as it stands before any of this page's areas are
                // counted.
                PageProperties.applyPageProperties(oRuntimeData, project, matchingPageRuleset, pageCounterState,
                        wdyPageNumberHolder[0], wdyPlaneTypeHolder[0]);
                /*
                 * Now we want to color the areas, because we know which number of theme colors have been used on this
                 * page and we know the effective rule set, but this is a problem do high cpu cost during the rendering
                 * pipeline (each word in each text is expensive), so fork this out - this is all about scheduling!
                 */
                AtomicReference<ApplicationException> exception = new AtomicReference<>();
                List<Forked.Job> jobList = new ArrayList<>(16);
                // Skips areas on the other half of the double page, areas outside editable
                // subgroups, and the spine logo.
                for (Area area : ppm.getGroup(wdyPageNumberHolder[0]).getSortedAreas()) {
                    if (AreaProperties.getAreaPlaneType(area) != wdyPlaneTypeHolder[0]) {
                        continue;
                    }
                    if (ignoreAreaForStyleOperations(area)) {
                        continue;
                    }
                    if (!area.getParentSubGroup().getId().is(SubGroupCategory.EDITABLE)) {
                        continue;
                    }
                    // Effectively-final copies for the lambda. Each job gets its own CounterState
                    // snapshot, taken before its area is counted. The shared counter is advanced
                    // in sorted area order on this thread, so every area's counters match a
                    // sequential run, however the jobs are scheduled.
                    final AreaProperties.AreaPropertiesRuntimeData fzAPRD = oAPRD;
                    final Ruleset fzRuleset = matchingPageRuleset;
                    final CounterState fpcs = new CounterState(pageCounterState);
                    totalProgress.incrementAndGet();
                    // A job records only the first ApplicationException and then throws
                    // InterruptedException. Progress is counted in finally, so failed jobs still
                    // advance it.
                    jobList.add(() -> {
                        try {

                            /*
                             * we track the even/odd/primary/secondary theme state for each page (only 2 format!).
                             * This state is forwarded to all its sub elements. If we wouldn't do, we would have
                             * different results, which depend on the execution order, because if several areas
                             * increment the count concurrently, the commutative law does not apply.
                             */

                            AreaProperties.applyAreaProperties(fzAPRD, project, fzRuleset, fpcs, area);

                        }
                        catch (ApplicationException e) {
                            exception.compareAndSet(null, e);
                            throw new InterruptedException();
                        }
                        finally {
                            // The increment and the notification happen under one lock, so
                            // callbacks see finished counts in increasing order.
                            synchronized (progress) {
                                int finished = progress.incrementAndGet();
                                if (oProgress != null) {
                                    oProgress.notifyProgress(finished * 1f / totalProgress.get());
                                }
                            }
                        }
                    });
                    pageCounterState.incrementByArea(matchingPageRuleset, area);

                }

                // run the jobs with up to 4 threads
                Forked.forked(jobList, 4);
                // The first recorded job error is rethrown as BookEditorException once the forked
                // run returns.
                if (exception.get() != null) {
                    throw new BookEditorException(exception.get());
                }
            }
            catch (ApplicationException e1) {
                throw new BookEditorException(e1);
            }
            finally {
                // Runs for every page, including skipped page 3 and failed pages. When no ruleset
                // exists yet, for example when page 3 is the first page of the range, nothing is
                // counted.
                if (matchingPageRuleset != null) {
                    pageCounterState.incrementByPlane(matchingPageRuleset, wdyPageNumberHolder[0],
                            wdyPlaneTypeHolder[0]);
                }

                // we track the theme per page state, which is used in the above forked jobs
                if (wdyPlaneTypeHolder[0] == PlaneType.RightPageBleed) {
                    if (lastEvenRuleset == null) {
                        if (lastOddRuleset != null) {
                            pageCounterState.incrementByPage(lastOddRuleset, wdyPageNumberHolder[0]);
                        }
                    }
                    else {
                        pageCounterState.incrementByPage(lastEvenRuleset, wdyPageNumberHolder[0]);
                    }
                }
            }
        }

    }

    private void initEmpty(int singlePages, DesignStyleV2 ds, ProgressCallback<Float> progressCallback)
            throws InterruptedException, ApplicationException {
        initEmpty(singlePages, ds, progressCallback, 2, 2);
    }

    /**
     * Builds a new document in a fixed order: the cover with planes and all subgroups, the minimum
     * number of double pages, the barcode, the non-editable page artwork, the spine, the design
     * style, then extra page steps up to singlePages. It throws if the document already has
     * groups. Example: a minimum of 24 single pages gives (24 + 2) / 2 = 13 double pages, which
     * matches getSinglePages = 13 * 2 - 2.
     */
    private void initEmpty(int singlePages, DesignStyleV2 ds, ProgressCallback<Float> progressCallback,
                           int pageFormat, int coverFormat)
            throws InterruptedException, ApplicationException {
        Profiler profiler = ProfilerFactory.getThreadLocalProfiler();
        profiler.start(getClass(), "initEmpty");
        if (ppm.getGroups().size() != 0) {
            throw new BookEditorException("only works on empty doc");
        }

        int producedCoverSinglePages = getConstructionManual().getProduction().getPages().getMinSinglePages();
        int doubleSidedPages = (producedCoverSinglePages + 2) / 2;

        Group cover = ppm.addGroup(GroupId.Cover);
        // Cover planes are sized for the minimum page count, since that is what the document holds
        // at this point.
        updatePlanes(producedCoverSinglePages, cover, true);

        for (int i = 0; i < doubleSidedPages; i++) {
            Group g = ppm.addGroup(GroupId.getDoublePage(i));
            // add subgroups
            for (SubGroupId id : SubGroupId.values()) {
                ppm.addSubGroup(g.getId(), id);
            }

            for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesDoublePage()) {
                ppm.connectPlane(g.getId(), plane);
            }
        }

        // Barcode, empty-page artwork and spine areas are placed before the design style is
        // applied. updateEmptyPages also runs checkPages, so a minimum count that the manual
        // rejects fails here.
        updateBarcode();

        // add eventually empty pages
        updateEmptyPages();

        // Passes true, so the spine text starts empty.
        updateSpineLogoAndText(true);

        // now build up the document
        if (ppm.getDesignStyle() != null) {
            // Styles every single page from 0 up to, but not including, the right page of the last
            // double page, which is the half covered by the non-editable artwork.
            applyDesignStyle(
                    0,
                    PageProperties.computeCewePageNumber(getLastDoublePage(), PlaneType.RightPageBleed),
                    pageFormat, coverFormat, 9, progressCallback, null);
        }

        // ensure lets send spine logo/text to front. it might be hidden otherwise
        bringSpineLogoAndTextToFront();

        // Extra pages are added in whole page steps after styling. Example: 32 requested, minimum
        // 24 and step 4 give 8 / 4 = 2 calls to addPages(), each adding and styling 4 single
        // pages. A remainder smaller than one step is dropped by the integer division.
        int addPages = singlePages - producedCoverSinglePages;

        try {
            int pageStep = getResources().getArticleProvider().getArticleById(ppm.getArticleIdAsInt()).getPageStep();
            addPages(addPages / pageStep);
        }
        catch (Exception e) {
            throw new BookEditorException(e);
        }

        profiler.stop();
    }

    /*
     * Ensure to send logo/text to front
     */
    private void bringSpineLogoAndTextToFront() {
        // The logo is sent to the front first and the text second.
        if (ppm.hasArea(UID.SPINE_LOGO)) {
            ppm.areaSendToFront(UID.SPINE_LOGO);
        }
        if (ppm.hasArea(UID.SPINE_TEXT)) {
            ppm.areaSendToFront(UID.SPINE_TEXT);
        }
    }

    /**
     * Updates planes to let them reflect the given format for the cover.
     */
    public void updatePlanes(int singlePages, Group cover, boolean clearSubGroups) {
        // Cover plane bounds are taken from the manual for the given singlePages. Double-page
        // planes are stored with a null group id, the form in which getPlaneBounds(null, ...)
        // reads them back elsewhere.
        for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesCover()) {
            RectF result = prodParam.getPPMManual().getBoundsCover(plane, singlePages);

            ppm.putPlane(cover.getId(), plane, new Plane(result));
        }

        // With the flag set, every subgroup id is added to the cover. applyNewParams passes false
        // because the cover already has its subgroups.
        if (clearSubGroups) {
            for (SubGroupId id : SubGroupId.values()) {
                ppm.addSubGroup(cover.getId(), id);
            }
        }

        for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesDoublePage()) {
            RectF result = prodParam.getPPMManual().getBoundsDoublePage(plane);
            ppm.putPlane(null, plane, new Plane(result));
        }
    }

    // Loads the design style asynchronously
    private Thread mDesignStyleLoader;
    /**
     * Layout filters for the current style's layout collections. They are replaced under the
     * mDesignStyleLoaded lock whenever a style is published.
     */
    private LayoutProvider.LayoutFilterRef layoutFilterRef;
    /**
     * Shared between the loader thread and callers: the loaded style, whether loading finished
     * successfully, the last load error, and the style id the current load was started for.
     * mDesignStyleLoaded is also the monitor that getDesignStyle waits on.
     */
    private AtomicReference<DesignStyleV2> mDesignStyle = new AtomicReference<>();
    private AtomicBoolean mDesignStyleLoaded = new AtomicBoolean(false);
    private AtomicReference<Exception> mDesignStyleLoadError = new AtomicReference<>();
    private AtomicReference<String> mLastRequestedDesignStyle = new AtomicReference<>();

    /**
     * Starts an asynchronous load of the document's design style, and does nothing when the
     * document has none. It is synchronized on the editor so loaders are started one at a time. A
     * running loader is interrupted and joined first, which is where InterruptedException can
     * arise. State is reset under the mDesignStyleLoaded lock before the new thread starts, so
     * waiters never see an old style marked as loaded.
     */
    public synchronized void loadDesignStyle() throws InterruptedException {
        if (ppm.getDesignStyle() == null) {
            return;
        }

        if (mDesignStyleLoader != null) {
            mDesignStyleLoader.interrupt();
            mDesignStyleLoader.join();
            mDesignStyleLoader = null;
        }

        mLastRequestedDesignStyle.set(ppm.getDesignStyle());

        synchronized (mDesignStyleLoaded) {
            mDesignStyle.set(null);
            mDesignStyleLoaded.set(false);
            mDesignStyleLoadError.set(null);

            mDesignStyleLoader = new Thread(() -> {
                try {
                    // Reads the id from the document when the thread runs, not the id recorded
                    // above.
                    DesignStyleV2 ds = getResources().getDlcManager().getDesignStyle(ppm.getDesignStyle());

                    // If an interrupt from a newer load or from setDesignStyle arrives before this
                    // check, the thread exits without touching shared state.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    synchronized (mDesignStyleLoaded) {
                        mDesignStyle.set(ds);
                        // design style have changed -> there are probably also new layout collections to be used
                        layoutFilterRef = resources.getLayoutProvider().loadLayoutFilters(
                                ds.gatherRequiredLayoutCollections(mOrientation));

                        // Setting the flag and notifying under the lock wakes every getDesignStyle
                        // waiter.
                        mDesignStyleLoaded.set(true);
                        mDesignStyleLoaded.notifyAll();
                    }
                }
                catch (DLCManager.DLCManagerException | RuntimeException e) {
                    // The error is stored before notifying, so a woken waiter finds it and throws
                    // instead of waiting again.
                    mDesignStyleLoadError.set(e);
                    synchronized (mDesignStyleLoaded) {
                        mDesignStyleLoaded.notifyAll();
                    }
                }
                catch (InterruptedException e) {
                    // we have detected interruption, this is ok
                }
            });

            mDesignStyleLoader.start();
        }

    }

    /**
     * Sets the given DesignStyle immediately.
     */
    public void setDesignStyle(DesignStyleV2 ds) {

        // Installs an already loaded style synchronously and marks it loaded. getDesignStyle then
        // returns it without starting a loader, as long as the document keeps this id. A running
        // loader is interrupted but not joined.
        if (mDesignStyleLoader != null) {
            mDesignStyleLoader.interrupt();
        }
        synchronized (mDesignStyleLoaded) {

            ppm.setDesignStyle(ds.getDesignElementId());

            mLastRequestedDesignStyle.set(ds.getDesignElementId());
            mDesignStyleLoadError.set(null);

            mDesignStyle.set(ds);
            // design style have changed -> there are probably also new layout collections to be used
            layoutFilterRef = resources.getLayoutProvider().loadLayoutFilters(
                    ds.gatherRequiredLayoutCollections(mOrientation));

            mDesignStyleLoaded.set(true);
            mDesignStyleLoaded.notifyAll();
        }
    }

    public DesignStyleV2 getDesignStyle() throws BookEditorException, InterruptedException {

        // Returns null, without locking, when the document has no style. Otherwise a load is
        // started if none has run yet, or if the document's style id differs from the last
        // request. The caller then waits on mDesignStyleLoaded until the style is published or an
        // error is stored, and a stored error is rethrown as BookEditorException.
        if (ppm.getDesignStyle() == null) {
            return null;
        }

        synchronized (this) {

            if ((mDesignStyleLoader == null && mDesignStyle.get() == null)
                    || !ppm.getDesignStyle().equals(mLastRequestedDesignStyle.get())) {
                // Nothing loaded yet or the requested DesignStyle changed. Reload DesignStyle

                loadDesignStyle();
            }

            // The DesignStyle is currently loading. Wait for it
            synchronized (mDesignStyleLoaded) {
                // Looping on the flag guards against spurious wake-ups and checks the error again
                // after every notify.
                while (!mDesignStyleLoaded.get()) {
                    if (mDesignStyleLoadError.get() != null) {
                        throw new BookEditorException(mDesignStyleLoadError.get());
                    }

                    // Will be notified as soon as the load task ends
                    mDesignStyleLoaded.wait();
                }
            }

            return mDesignStyle.get();

        }
    }

    public int getDesignTextColor() throws BookEditorException {

        // The value is cached after the first call. Without a design style, or when the style's
        // font colour fails to parse, the result is 0xFF000000; only a failure to look up the
        // style throws.
        if (designTextColor != null) {
            return designTextColor;
        }

        if (ppm.getDesignStyle() == null) {
            designTextColor = 0xFF000000;
            return designTextColor;
        }

        try {
            // The colour comes from the style provider's photobook style, not from the
            // DesignStyleV2 held in mDesignStyle.
            DesignStyle ds = getResources().getStyleProvider().getDesignStylePhotobook(ppm.getDesignStyle());

            try {
                designTextColor = Color.parseColor(ds.getFonts().getColor());
                return designTextColor;
            }
            catch (Exception e) {
                designTextColor = 0xFF000000;
                return designTextColor;
            }
        }
        catch (Exception e) {
            throw new BookEditorException(e);
        }
    }

    /**
     * Sets the given text as the spine text.
     */
    public void setTextOnSpine(String text, ITypeface fallbackFont,
                               BlockElement.InlineElementLayouter.Mode fallbackTextAlignmentFromDesignStyle)
            throws InterruptedException {

        // Does nothing when there is no spine text area. Otherwise it sets the text as a
        // single-line paragraph with automatic sizing. When the document has a design style, it
        // also applies the text properties of the ruleset that matches the cover spine bleed
        // plane.
        if (!ppm.hasArea(UID_SPINE_TEXT)) {
            // no spine text exists
            return;
        }

        // Fetched first, so the call may block on the loader before any edit is made.
        DesignStyleV2 ds = getDesignStyle();

        Area spineArea = ppm.getArea(UID_SPINE_TEXT);

        AreaHtml areaHTML = spineArea.getAbstraction(AreaHtml.class);
        areaHTML.setAutomaticallyManagedTextSize(true);
        spineArea.getMarkerHelper().getRestrictions().put(Markers.AreaRestrictionFlag.TEXT_SINGLE_LINE);
        HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(areaHTML);
        editor.setText(text);
        editor.invalidate();

        if (ppm.getDesignStyle() != null) {
            try {
                AreaProperties.AreaPropertiesRuntimeData oAPRD =
                        new AreaProperties.AreaPropertiesRuntimeData(project.getDSPool());

                Orientation orientation = PageProperties.findMatchingOrientation(ds, ppm, resources, GroupId.Cover,
                        PlaneType.CoverSpineBleed);

                AreaProperties.applyTextProperties(oAPRD, ppm, orientation.getEffectiveRuleset(), areaHTML);
            }
            catch (ApplicationException e) {
                throw new BookEditorException(e);
            }
        }

    }

    /**
     * Sets the given text on all cover text areas with the CeWe tag "title". If there is none, the text is set on the
     * first html area of the cover.
     */
    public void setTextOnCover(String text)
            throws InterruptedException {
        // Makes up to two passes over the cover's sorted areas. The first collects every HTML area
        // except the spine text whose tag equals "title", ignoring case. Only when none is found
        // does a second pass take the first HTML area other than the spine text. Each target gets
        // the text, automatic sizing and the text properties of the cover's right-page ruleset.
        // Style errors are printed and skipped, so one failing area does not stop the others.
        List<Area> searchList = ppm.getGroup(GroupId.Cover).getSortedAreas();
        DesignStyleV2 designStyle = getDesignStyle();

        List<Area> targetAreas = new ArrayList<>(4);

        boolean searched = false;
        do {
            for (Area a : searchList) {
                if (a.getType() != AreaType.Html) {
                    continue;
                }

                if (a.getId().equals(UID.SPINE_TEXT)) {
                    // skip spine text
                    continue;
                }

                if (a.getAbstraction(AreaHtml.class)
                        .getCeweTag()
                        .equalsIgnoreCase("title")) {
                    targetAreas.add(a);
                }

                // Only reached in the second pass, where the tag check has already failed for
                // every area, so this takes the first candidate.
                if (searched) {
                    // we don't have found anything
                    // fallback
                    targetAreas.add(a);
                    break;
                }
            }

            if (searched) {
                break;
            }

            // With matches, searched stays false and the do-while ends after one pass.
            if (targetAreas.isEmpty()) {
                // second assault
                searched = true;
            }

        } while (searched);

        for (Area a : targetAreas) {

            AreaHtml areaHTML = a.getAbstraction(AreaHtml.class);
            areaHTML.setAutomaticallyManagedTextSize(true);
            HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(areaHTML);
            editor.setText(text);
            editor.invalidate();
            try {
                AreaProperties.AreaPropertiesRuntimeData oAPRD =
                        new AreaProperties.AreaPropertiesRuntimeData(project.getDSPool());

                Orientation orientation = PageProperties.findMatchingOrientation(designStyle, ppm, resources,
                        GroupId.Cover, PlaneType.RightPageBleed);
                Ruleset ruleset = orientation.getEffectiveRuleset();
                AreaProperties.applyTextProperties(oAPRD, ppm, ruleset, areaHTML);
            }
            catch (ApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    private UtilEditor.MatrixOperations matrixOperations(final ImgDimProvider imgDimProvider) {
        UtilEditor.MatrixOperations matrixOperations = new UtilEditor.MatrixOperations() {
            @Override
            public void resetMatrix(Area a) {
                if (a.hasAbstraction(AreaImage.class)) {
                    UtilWDYPPM.resetMatrixSafely(a.getAbstraction(AreaImage.class), imgDimProvider);
                }
            }
        };
        return matrixOperations;
    }

    private static List<String> getTemplateIdsByFilter(
            List<LayoutProvider.Filter> required, final LayoutProvider layoutProvider)
            throws EntityNotFoundException {

        Profiler profiler = ProfilerFactory.getThreadLocalProfiler();
        profiler.start(BookEditor.class, "getTemplateIdsByFilter");
        try {
            return layoutProvider.getTemplateIdsByFilter(required);
        }
        finally {
            profiler.stop();
        }
    }

    /**
     * Delegates to the two-argument form.
     */
    public static Template randomlyPickTemplate(CWResources resources, String[] ids, final LayoutProvider layoutProvider)
            throws EntityNotFoundException {
        return randomlyPickTemplate(ids, layoutProvider);
    }

    public static Template randomlyPickTemplate(String[] ids, final LayoutProvider layoutProvider)
            throws EntityNotFoundException {
        // An empty candidate array throws. Otherwise each id has the same chance, since
        // Math.random() * length floors to an index from 0 to length - 1.
        if (ids.length == 0) {
            throw new BookEditorException("no candidates given");
        }

        return getTemplateById(ids[(int) (Math.random() * ids.length)], layoutProvider);
    }

    private static Template getTemplateById(String random, final LayoutProvider layoutProvider)
            throws EntityNotFoundException {
        // Times the template lookup; finally stops the profiler even when the lookup throws.
        Profiler profiler = ProfilerFactory.getThreadLocalProfiler();
        profiler.start(BookEditor.class, "getTemplateById");
        try {
            return layoutProvider.getTemplateById(random);
        }
        finally {
            profiler.stop();
        }

    }

    public static boolean isAreaInMarkedPlane(Area area, RectF markedPlane) {

        // Tests only the horizontal centre. A plane starting at x = 0 is treated as the left page,
        // so an area is inside when its centre lies left of plane.right; for any other plane it
        // must lie right of plane.left. Example: an area at left 2900 and width 400 has centre
        // 3100, outside plane 0..3000 and inside plane 3000..6000.
        float areaCenterX = area.getLeft() + area.getWidth() / 2f;

        if (markedPlane.left == 0) {
            return areaCenterX < markedPlane.right;
        }
        else {
            return areaCenterX > markedPlane.left;
        }
    }

    /**
     * Updates the artwork of the non editable first and last pages.
     *
     * @throws BookEditorException
     */
    void updateEmptyPages() throws BookEditorException {
        // Recreates the non-editable page decoration after the page count changes. It validates
        // the count and removes all eight artwork areas wherever they are. Then it adds a white
        // image, a notice image and two text boxes to the first page's left half and to the last
        // page's right half, rewrites the disclaimer texts and sets the spawn planes. The order
        // matters: the text boxes are placed under the notice image and compute the sizes that
        // setTextNonEditablePageDisclaimer then uses.
        checkPages();

        // Areas are removed by id, so the decoration of the old last page is cleared even after
        // the last page has changed.
        if (ppm.hasArea(ARTWORK_IMAGE_WHITE_PAGE_FIRST)) {
            ppm.removeArea(ARTWORK_IMAGE_WHITE_PAGE_FIRST);
        }
        if (ppm.hasArea(ARTWORK_IMAGE_WHITE_PAGE_LAST)) {
            ppm.removeArea(ARTWORK_IMAGE_WHITE_PAGE_LAST);
        }

        if (ppm.hasArea(ARTWORK_IMAGE_EMPTY_PAGE_FIRST)) {
            ppm.removeArea(ARTWORK_IMAGE_EMPTY_PAGE_FIRST);
        }
        if (ppm.hasArea(ARTWORK_IMAGE_EMPTY_PAGE_LAST)) {
            ppm.removeArea(ARTWORK_IMAGE_EMPTY_PAGE_LAST);
        }
        if (ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_first")) {
            ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_first");
        }
        if (ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_first")) {
            ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_first");
        }
        if (ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_last")) {
            ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_last");
        }
        if (ppm.hasArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_last")) {
            ppm.removeArea(ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_last");
        }

        try {
            // add white pages for the first and the last non editable page
            addWhite(getFirstDoublePage(), ARTWORK_IMAGE_WHITE_PAGE_FIRST,
                    ppm.getPlaneBounds(null, PlaneType.LeftPageCut)).getMarkerHelper().setKeepOutZone(true);

            addEmptyImageFirst(getFirstDoublePage(), ARTWORK_IMAGE_EMPTY_PAGE_FIRST,
                    ppm.getPlaneBounds(null, PlaneType.LeftPageCut));
            addEmptyPageTextBoxes(getFirstDoublePage(), ppm.getPlaneBounds(null, PlaneType.LeftPageCut),
                    ARTWORK_IMAGE_EMPTY_PAGE_FIRST, true);

            // Only the last page is cleared of editable areas on its non-editable half. On the
            // first page, the left half just gets the white keep-out image.
            ensureEmptyPage(getLastDoublePage(), ppm.getPlaneBounds(null, PlaneType.RightPageCut));
            addWhite(getLastDoublePage(), ARTWORK_IMAGE_WHITE_PAGE_LAST,
                    ppm.getPlaneBounds(null, PlaneType.RightPageCut)).getMarkerHelper().setKeepOutZone(true);
            addEmptyImageLast(getLastDoublePage(), ARTWORK_IMAGE_EMPTY_PAGE_LAST,
                    ppm.getPlaneBounds(null, PlaneType.RightPageCut));
            addEmptyPageTextBoxes(getLastDoublePage(), ppm.getPlaneBounds(null, PlaneType.RightPageCut),
                    ARTWORK_IMAGE_EMPTY_PAGE_LAST, false);
            setTextNonEditablePageDisclaimer(emptyPageTitle, emptyPageDesc);

            // Spawn planes are the editable halves. The first page spawns on its right cut plane
            // and the last on its left cut plane, the opposite halves from the decoration.
            Plane spawnPlane = new Plane(ppm.getPlaneBounds(null, PlaneType.RightPageCut));
            ppm.putPlane(getFirstDoublePage(), PlaneType.Spawn, spawnPlane);

            spawnPlane = new Plane(ppm.getPlaneBounds(null, PlaneType.LeftPageCut));
            ppm.putPlane(getLastDoublePage(), PlaneType.Spawn, spawnPlane);

        }
        catch (Exception e) {
            throw new BookEditorException(e);
        }
    }

    /**
     * Makes sure there are no (user) areas which overlap with the given non editable plane on the current page.
     */
    private void ensureEmptyPage(GroupId currentWDYGroup, RectF lastPageBounds) {
        // we have to look within the page even when it's not marked
        for (SubGroup sg : ppm.getGroup(currentWDYGroup).filterSubgroups(new Predicate<SubGroupId>() {

            @Override
            public boolean apply(SubGroupId value) {
                return value.is(SubGroupCategory.EDITABLE);
            }

        })) {

            List<Area> areas = ppm.getGroup(currentWDYGroup).getSubGroup(sg.getId()).getSortedAreas();
            for (Area a : areas) {
                // An area counts as on the non-editable half when its horizontal centre lies
                // strictly inside the plane, so areas that only overlap the edge stay.
                if (isAreaInPlane(a, lastPageBounds)) {
                    // the page is not empty, because there is already an area.
                    // we ensure that the empty page only contains the artwork
                    ppm.removeArea(a.getId());

                }
            }
        }
    }

    public static boolean isAreaInPlane(Area area, RectF marked) {

        // Strict on both sides and ignores vertical position, so an area centred exactly on a
        // plane edge is outside.
        float areaCenterX = area.getLeft() + area.getWidth() / 2f;

        return marked.left < areaCenterX && areaCenterX < marked.right;
    }

    /**
     * Adds a white image onto the plane on the given page
     */
    private Area addWhite(GroupId group, String uid, RectF plane) {
        // Covers the whole plane with white.png stretched to fit, on the artwork foreground; the
        // caller marks the area as a keep-out zone. Any failure becomes BookEditorException.
        try {
            Area area = ppm.addArea(group, SubGroupId.ARTWORK_FOREGROUND(), uid, AreaType.Image);
            area.set(plane);
            UtilWDYPPM.setArtwork(area);

            Id imgID = Id.create(resources.getResources().getId(), Path.create("raw", "white.png"));

            ImageInfo info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getResources(),
                    imgID, new BitmapLookAndFeel.LoadFlag[0]).get();
            Dimension imgDim = info.getRotatedSize();

            float[] matrix = UtilWDYPPM.scaleMatrix_stretch(imgDim.getWidth(), imgDim.getHeight(), area.getWidth(),
                    area.getHeight(), false);
            area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
            area.getAbstraction(AreaImage.class).setImage(imgID);

            return area;
        }
        catch (Throwable e) {
            throw new BookEditorException(e);
        }
    }

    /**
     * Adds a "page will not be printed" picture to the page
     *
     * @throws IOException
     */
    private void addEmptyImageLast(GroupId groupId, String uid, RectF plane) throws IOException {
        // Places page_not_editable.png centred horizontally, one fifth of the plane height tall,
        // keeping the bitmap's aspect ratio, with its top at half its own height. Example: a plane
        // 3000 high and a 2:1 bitmap give an image 600 high and 1200 wide, with top 300. Failures
        // become IOException, which updateEmptyPages wraps.
        try {
            Id imgID = Id.create(resources.getResources().getId(), Path.create("raw", "page_not_editable.png"));
            ImageInfo info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getResources(),
                    imgID, new BitmapLookAndFeel.LoadFlag[0]).get();
            Dimension imgDim = info.getRotatedSize();

            float ratio = imgDim.getWidth() / (float) imgDim.getHeight();
            float height = (plane.height() / 5);
            float width = height * ratio;
            float left = plane.left + (plane.width() / 2) - (width / 2);
            float top = height / 2;

            Area area = ppm.addArea(groupId, SubGroupId.ARTWORK_FOREGROUND(), uid, AreaType.Image);
            area.setLeft(left);
            area.setTop(top);
            area.setWidth(width);
            area.setHeight(height);
            area.getMarkerHelper().setEditorHint(true);
            UtilWDYPPM.setArtwork(area);

            float[] matrix = UtilWDYPPM.scaleMatrix_stretch(imgDim.getWidth(), imgDim.getHeight(), area.getWidth(),
                    area.getHeight(), false);
            area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
            area.getAbstraction(AreaImage.class).setImage(imgID);
        }
        catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds a "page will not be printed" picture to the page
     *
     * @throws IOException
     */
    private void addEmptyImageFirst(GroupId groupId, String uid, RectF plane) throws IOException {
        // Same size rule as addEmptyImageLast, but placed nearer the vertical middle: top = plane
        // height / 2 - height / 1.33. With a plane 3000 high, the image is 600 high and its top
        // lands at about 1500 - 451 = 1049.
        try {
            Id imgID = Id.create(resources.getResources().getId(), Path.create("raw", "page_not_editable.png"));
            ImageInfo info = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), resources.getResources(),
                    imgID, new BitmapLookAndFeel.LoadFlag[0]).get();

            Dimension imgDim = info.getRotatedSize();

            float ratio = imgDim.getWidth() / (float) imgDim.getHeight();
            float height = (plane.height() / 5);
            float width = height * ratio;
            float left = plane.left + (plane.width() / 2) - (width / 2);
            float top = (plane.height() / 2) - (height / (float) 1.33);

            Area area = ppm.addArea(groupId, SubGroupId.ARTWORK_FOREGROUND(), uid, AreaType.Image);
            area.setLeft(left);
            area.setTop(top);
            area.setWidth(width);
            area.setHeight(height);
            area.getMarkerHelper().setEditorHint(true);
            UtilWDYPPM.setArtwork(area);

            float[] matrix = UtilWDYPPM.scaleMatrix_stretch(imgDim.getWidth(), imgDim.getHeight(), area.getWidth(),
                    area.getHeight(), false);
            area.getAbstraction(AreaImage.class).setImageMatrix(matrix);
            area.getAbstraction(AreaImage.class).setImage(imgID);
        }
        catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds a headline and a description to the page, below the image with the given id.
     */
    private void addEmptyPageTextBoxes(GroupId group, RectF plane, String artworkImageempty, boolean first) {

        // Adds a headline box (1_) and a description box (2_) across the full plane width, stacked
        // under the notice image. Box height is plane width / 15, with a gap of a third of that
        // height below the image. The point sizes are derived from the same height and stored in
        // the fields. Example: width 3000 gives height 200, a gap of about 66, headline size 44
        // and description size 33.
        String uuid = first ? "first" : "last";
        Area title = ppm.addArea(group, SubGroupId.ARTWORK_FOREGROUND(), ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "1_" + uuid,
                AreaType.Html);
        UtilWDYPPM.setArtwork(title);

        Area description = ppm.addArea(group, SubGroupId.ARTWORK_FOREGROUND(), ARTWORK_EMPTY_PAGE_TEXT_TEMPLATE + "2_"
                + uuid, AreaType.Html);
        UtilWDYPPM.setArtwork(description);

        // need offset, so they will not appear upon the empty pages image
        Area imgArea = ppm.getArea(artworkImageempty);
        // The notice image must already exist here, so updateEmptyPages adds the images before the
        // text boxes.
        float offset = imgArea.getTop() + imgArea.getHeight();

        float height = getEmptyPageTextHeight(plane);
        offset += height / 3;
        title.setLeft(plane.left);
        title.setWidth(plane.width());
        title.setTop(offset);
        title.setHeight(height);
        title.getMarkerHelper().setEditorHint(true);
        emptyPageTextSizeBig = (int) (height / 4.5);

        description.setLeft(plane.left);
        description.setWidth(plane.width());
        description.setTop(offset + height);
        description.setHeight(height);
        description.getMarkerHelper().setEditorHint(true);
        emptyPageTextSizeSmall = (int) (height / 6f);

    }

    private float getEmptyPageTextHeight(RectF plane) {
        return plane.width() / 15;
    }

    /**
     * Returns the number of double pages, without the cover.
     */
    public int getDoublePages() {
        // Every group except one, the cover.
        return ppm.getGroupsInternal().size() - 1;
    }

    public int getSinglePages() {
        // Only defined for production type simple; any other type throws InternalError. The first
        // and last double pages each have one non-editable half, hence doublePages * 2 - 2, so 13
        // double pages give 24 single pages.
        if (!prodParam.getProduction().getType().equals("simple")) {
            throw new InternalError("fix me");
        }

        return getDoublePages() * 2 - 2;

    }

    /**
     * Returns the first double page.
     */
    public GroupId getFirstDoublePage() {
        // assume first page has ID = 0
        return GroupId.DoublePage0;
    }

    /**
     * Returns the last added double page.
     */
    public GroupId getLastDoublePage() {
        // Scans all groups, cover included, and keeps the one with the highest logical page
        // number. With no groups it returns null.
        int size = ppm.getGroupsInternal().size();
        GroupId lastId = null;
        for (int i = 0; i < size; i++) {
            Group g = ppm.getGroupsInternal().get(i);
            if (lastId == null || lastId.getLogicalPageNumber() < g.getId().getLogicalPageNumber()) {
                lastId = g.getId();
            }
        }

        return lastId;
    }

    /**
     * Returns true if the given group is the first double page, whose left page is not editable.
     */
    public boolean isLeftPageEmpty(GroupId group) {
        // Compares ids by reference against getFirstDoublePage, which returns GroupId.DoublePage0.
        return group == getFirstDoublePage();
    }

    public boolean isRightPageEmpty(GroupId group) {
        return group == getLastDoublePage();
    }

    public boolean canAddPages() {
        // One more step is allowed when the manual accepts the count after that step and the
        // article's maximum is not exceeded. If the article cannot be found, there is no article
        // limit. Example: at 24 pages with step 4 and maximum 96, the manual must accept 28.
        int singlePages = getSinglePages();

        int maxPagesOfArticle;

        try {
            maxPagesOfArticle = getResources().getArticleProvider().getArticleById(prodParam.getArticleId())
                    .getMaxPages();
        }
        catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(getClass()).info("Could not find maxPages for Article: " + prodParam.getArticleId());
            // Could not find maxpages -> value up to be infinite
            maxPagesOfArticle = Integer.MAX_VALUE;
        }

        boolean ok = prodParam.getPPMManual().isValidQuantity(
                singlePages + prodParam.getProduction().getPages().getStepsSinglePages())
                && (singlePages + prodParam.getProduction().getPages().getStepsSinglePages()) <= maxPagesOfArticle;

        return ok;
    }

    /**
     * Returns the max pages, known by the ConstructionManuals or the {@link de.brilaro.cewe.xtci.model.Article}
     * (whichever is smaller)
     */
    public static int getMaxSinglePages(CWResources resources, ConstructionManualPhotobook manual) {
        // If the article lookup fails, the fallback is Integer.MAX_VALUE, so the manual's maximum
        // decides.
        int maxPagesOfArticle;

        try {
            maxPagesOfArticle = resources.getArticleProvider().getArticleById(manual.getArticleId()).getMaxPages();
        }
        catch (EntityNotFoundException e) {
            LoggerFactory.getLogger(BookEditor.class).info("Could not find maxPages for Article: " +
                    manual.getArticleId());
            // Could not find maxpages -> value up to be infinite
            maxPagesOfArticle = Integer.MAX_VALUE;
        }

        return Math.min(maxPagesOfArticle, manual.getProduction().getPages().getMaxSinglePages());
    }

    public boolean canRemovePages() {
        int singlePages = getSinglePages();

        // Only the manual's quantity check applies here; the article minimum is not consulted.
        return prodParam.getPPMManual().isValidQuantity(
                singlePages - prodParam.getProduction().getPages().getStepsSinglePages());
    }

    /**
     * Adds the given number of page steps. See {@link #addPages(boolean)}
     */
    public void addPages(int numberOfStepsToAdd) throws BookEditorException, InterruptedException {
        // Each step runs the full addPages() cycle, including the empty-page rebuild and design
        // styling, and throws once the maximum is reached.
        for (int i = 0; i < numberOfStepsToAdd; i++) {
            addPages();
        }
    }

    /**
     * Adds one page step. See {@link #addPages(boolean)}
     *
     * @return a list of new group ids which have been added
     * @throws InterruptedException
     */
    public List<GroupId> addPages() throws BookEditorException, InterruptedException {
        return addPages(false);
    }

    public int getPageStep() {
        try {
            // Page step of the document's article; lookup failures become BookEditorException.
            return getResources().getArticleProvider().getArticleById(ppm.getArticleIdAsInt()).getPageStep();

        }
        catch (Exception e) {
            throw new BookEditorException(e);
        }
    }

    /**
     * Appends the appropriate number of pages and automatically applies the design style to the pages and fills the
     * covers areas correctly - if any.
     *
     * @param clearBackgrounds passed on to the update of the cover areas
     * @return a list of new group ids which have been added
     * @throws InterruptedException
     */
    public List<GroupId> addPages(boolean clearBackgrounds) throws BookEditorException, InterruptedException {
        // Throws before anything changes when no further step fits.
        if (!canAddPages()) {
            throw new BookEditorException("cannot add any pages anymore, maximum reached");
        }

        GroupId maxPage = getLastDoublePage();
        int maxPageId = getSinglePages();
        // A page step counts single pages, so half as many double pages are appended; a step of 4
        // adds 2 groups.
        int delta = getPageStep() / 2;

        // Only the current last page holds the spawn plane. It is removed here so updateEmptyPages
        // can assign a new one to the new last page.
        Plane pl = ppm.getPlane(maxPage, PlaneType.Spawn);
        if (pl != null) {
            ppm.removePlane(pl);
        }

        List<GroupId> created = new ArrayList<GroupId>();
        // New ids come from GroupId.getDoublePage, starting at the current last page's logical
        // number. Each new page gets every subgroup and every double-page plane type.
        for (int i = maxPage.getLogicalPageNumber(); i < maxPage.getLogicalPageNumber() + delta; i++) {
            GroupId newPage = GroupId.getDoublePage(i);
            Group g = ppm.addGroup(newPage);
            created.add(newPage);
            // add subgroups
            for (SubGroupId id : SubGroupId.values()) {
                ppm.addSubGroup(g.getId(), id);

            }

            for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesDoublePage()) {
                ppm.connectPlane(newPage, plane);
            }

        }

        updateEmptyPages();
        // BEFORE a design style can be applied, we have to fix the cover
        updateCoverAreas(maxPageId, getSinglePages(), clearBackgrounds);

        // Restyles from the old last page's right half, which was non-editable until now, up to
        // but excluding the new last page's right half.
        applyDesignStyle(PageProperties.computeCewePageNumber(maxPage, PlaneType.RightPageBleed),
                PageProperties.computeCewePageNumber(getLastDoublePage(), PlaneType.RightPageBleed), 0,
                5, 9);

        return created;
    }

    /**
     * Changes the article and applies the new manufacturing parameters to the document.
     */
    public void changeArticleId(int newArticleId, boolean clearBackgrounds) {
        // Switches the document to another article. Both manuals are looked up before anything
        // changes, so an unknown id leaves the document untouched. Geometry is then rescaled by
        // applyNewParams, orientation is taken from the new article's categories, and the design
        // style is reloaded because its layout filters depend on the orientation.
        try {
            LoggerFactory.getLogger(getClass()).info("trying to change Poster Size");
            ConstructionManualPhotobook newManualPhotobook = resources.getConstructionManualsProvider()
                    .getConstructionManualPhotobook(newArticleId);
            ConstructionManualPhotobook oldPhotobook = resources.getConstructionManualsProvider()
                    .getConstructionManualPhotobook(ppm.getArticleIdAsInt());
            ppm.setArticleId("" + newArticleId);
            applyNewParams(newManualPhotobook, oldPhotobook, clearBackgrounds);

            setOrientation(
                    resources.getArticleProvider().getArticleCategories(newArticleId));

            loadDesignStyle();


        }
        catch (de.brilaro.cewe.xtci.EntityNotFoundException e) {
            throw new BookEditorException(e);
        }
        catch (InterruptedException e) {
            throw new BookEditorException(e);
        }
    }

    private void applyNewParams(ConstructionManualPhotobook prodParam, ConstructionManualPhotobook oldPhotobook,
                                boolean clearOldBackgrounds) {
        // Swaps in the new manual first, since every later step reads prodParam. The page count is
        // fixed to the new article's rules, with an interrupt only logged. Planes are recomputed
        // and areas are scaled by the ratio of new to old cover and page sizes. Barcode, empty
        // pages and spine are then rebuilt, keeping the spine text.
        this.prodParam = prodParam;
        try {
            fixPageCount();
        }
        catch (InterruptedException e) {
            LoggerFactory.getLogger(getClass()).error("Could not fix page count", e);
        }
        updatePlanes(getSinglePages(), ppm.getGroup(GroupId.Cover), false);

        float oldCoverWidth = oldPhotobook.getProduction().getCover().getBaseWidth();
        float oldCoverHeight = oldPhotobook.getProduction().getCover().getCutHeight();
        // Example: an old cover base width of 6000 and a new one of 6600 give scaleX 1.1.
        scaleAndFixAreas(clearOldBackgrounds,
                prodParam.getProduction().getCover().getBaseWidth() / oldCoverWidth,
                prodParam.getProduction().getCover().getCutHeight() / oldCoverHeight,
                GroupId.Cover);

        for (Group g : ppm.getGroups()) {
            if (g.getId() == GroupId.Cover) {
                continue;
            }

            // Page sizes are read inside the loop but are the same for every page.
            float oldPageWidth = oldPhotobook.getProduction().getPages().getCutWidth();
            float oldPageHeight = oldPhotobook.getProduction().getPages().getCutHeight();

            scaleAndFixAreas(clearOldBackgrounds,
                    prodParam.getProduction().getPages().getCutWidth() / oldPageWidth,
                    prodParam.getProduction().getPages().getCutHeight() / oldPageHeight, g.getId());
        }

        updateBarcode();

        updateEmptyPages();

        updateSpineLogoAndText(
                false);
    }

    private void scaleAndFixAreas(boolean clearBackgrounds, float scaleX, float scaleY, GroupId groupId) {
        // With clearBackgrounds, every area is scaled by scaleX and scaleY, and image matrices get
        // the same post-scale so images grow with their frames: left 100 and width 500 at 1.1
        // become 110 and 550. Without it, geometry stays as it is and only production backgrounds
        // are set again, so they take the new plane bounds.
        for (Area a : ppm.getGroup(groupId).getSortedAreas()) {
            if (clearBackgrounds) {
                RectF rectF = new RectF();
                a.get(rectF);
                a.setTop(rectF.top * scaleY);
                a.setHeight(rectF.height() * scaleY);
                a.setLeft(rectF.left * scaleX);
                a.setWidth(rectF.width() * scaleX);
                if (a.hasAbstraction(AreaImage.class)) {
                    // image out scaled and became invisible, lets fix it
                    AreaImage abstraction = a.getAbstraction(AreaImage.class);
                    float[] matrix = new float[9];
                    abstraction.getImageMatrix(matrix);
                    Matrix skiaMatrix = new Matrix(matrix);
                    skiaMatrix.postScale(scaleX, scaleY);
                    skiaMatrix.getValues(matrix);
                    abstraction.setImageMatrix(matrix);
                }
            }
            else {
                if (a.hasAbstraction(AreaProductionBackground.class)) {
                    if (groupId == GroupId.Cover) {
                        Id bgId = a.getAbstraction(AreaProductionBackground.class).getBackground();
                        if (bgId != null) {
                            setProductionBackgroundCover(bgId);
                        }
                    }
                    else {
                        // Double pages keep separate left and right background areas. The getters
                        // create them when missing and reset their bounds on each lookup.
                        Id bgId = getLeftBackgroundArea(groupId).getBackground();
                        if (bgId != null) {
                            setProductionBackgroundLeft(groupId, bgId);
                        }
                        bgId = getRightBackgroundArea(groupId).getBackground();
                        if (bgId != null) {
                            setProductionBackgroundRight(groupId, bgId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Will try to fix up any errors of the pageCount
     *
     * @return a list of the newly created pages (if any)
     * @throws BookEditorException
     * @throws InterruptedException
     */
    public List<GroupId> fixPageCount() throws BookEditorException, InterruptedException {
        // Rounds the single-page count up so that the pages above the article minimum form a whole
        // number of page steps. Example: minimum 26, current 28 and step 4 give an excess of 2, so
        // (2 + 4) / 4 * 4 - 2 = 2 pages are added, one double page. Going past the article maximum
        // throws. Otherwise pages are appended and processed as in addPages.
        Log.d(getClass(), "Fixing page count");

        List<GroupId> result = new ArrayList<GroupId>();

        int minPageCount;
        int maxPageCount;
        Article article;
        try {
            article = getResources().getArticleProvider().getArticleById(ppm.getArticleIdAsInt());
            minPageCount = article.getMinPages();
            maxPageCount = article.getMaxPages();

        }
        catch (de.brilaro.cewe.xtci.EntityNotFoundException e) {
            throw new BookEditorException(e);
        }

        int pageStep = getPageStep();
        int currentPageCount = getSinglePages();
        int applicationCurrentPageCount = currentPageCount - minPageCount;

        if (applicationCurrentPageCount % pageStep == 0) {
            Log.d(getClass(), "Page count is okay - no fix needed");
            return result;
        }

        // number of pages up to the next valid page count
        int addPages = (applicationCurrentPageCount + pageStep) / pageStep * pageStep - applicationCurrentPageCount;

        Log.d(getClass(), "Adding pages: " + addPages);

        if (currentPageCount + addPages > maxPageCount) {
            throw new BookEditorException("Max pagecount exceeded whiling fixing up!");
        }

        // Single pages become double pages here, and an odd count rounds down.
        addPages /= 2;
        GroupId maxPage = getLastDoublePage();

        Plane pl = ppm.getPlane(maxPage, PlaneType.Spawn);
        if (pl != null) {
            ppm.removePlane(pl);
        }

        for (int i = maxPage.getLogicalPageNumber(); i < maxPage.getLogicalPageNumber() + addPages; i++) {
            GroupId newPage = GroupId.getDoublePage(i);
            Group g = ppm.addGroup(newPage);
            result.add(newPage);
            // add subgroups
            for (SubGroupId id : SubGroupId.values()) {
                ppm.addSubGroup(g.getId(), id);
            }

            for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesDoublePage()) {
                ppm.connectPlane(newPage, plane);
            }

        }

        updateEmptyPages();
        // Unlike addPages(), which passes false, this updates the cover areas with
        // clearBackgrounds set to true.
        updateCoverAreas(currentPageCount, getSinglePages(), true);
        applyDesignStyle(PageProperties.computeCewePageNumber(maxPage, PlaneType.RightPageBleed),
                PageProperties.computeCewePageNumber(getLastDoublePage(), PlaneType.RightPageBleed), 1,
                4, 9);

        return result;
    }

    public List<GroupId> removePages() throws BookEditorException {
        if (!canRemovePages()) {
            throw new RuntimeException("cannot remove any pages anymore, minimum reached");
        }

        // Removes one page step from the end: steps / 2 groups, passing getDoublePage(i - 1) for
        // each i from the last logical number downward. Empty pages and cover are then rebuilt for
        // the smaller count, which also clears editable areas on the new last page's right half;
        // no design style is applied.
        GroupId currMaxPage = getLastDoublePage();
        int singlePages = getSinglePages();
        int numDoublePageToDelete = prodParam.getProduction().getPages().getStepsSinglePages() / 2;

        List<GroupId> removed = new ArrayList<GroupId>();

        for (int i = currMaxPage.getLogicalPageNumber(); i > currMaxPage.getLogicalPageNumber()
                - numDoublePageToDelete; i--) {
            GroupId pageToRemove = GroupId.getDoublePage(i - 1);

            ppm.removeGroup(pageToRemove);
            removed.add(pageToRemove);

        }

        updateEmptyPages();
        updateCoverAreas(singlePages, getSinglePages(), false);

        return removed;
    }

    public synchronized void movePage(GroupId id1, GroupId id2) {
        // Moves double page id1 to position id2 and shifts the pages in between by one. id1 is
        // parked under TemporaryDoublePage so its id is free, then the pages in between are
        // renamed, and finally the parked page takes id2. ids is captured before any rename, so
        // indexOf works on the original order.
        if (id1 == id2) {
            return;
        }

        if (id1 == GroupId.Cover || id2 == GroupId.Cover) {
            throw new BookEditorException("Cover can't be moved!");
        }

        List<GroupId> ids = this.getGroupIDs();
        GroupId tempID = GroupId.TemporaryDoublePage;
        ppm.changeGroupId(id1, tempID);

        // The forward branch renames with getDoublePage(logical - 2) and the backward branch with
        // getDoublePage(logical). Both walk from id1 toward id2, so each rename targets the id
        // freed by the step before.
        if (id2.getLogicalPageNumber() > id1.getLogicalPageNumber()) {
            for (int i = ids.indexOf(id1) + 1; i <= ids.indexOf(id2); i++) {
                GroupId currID = ids.get(i);
                GroupId targetID = GroupId.getDoublePage(currID.getLogicalPageNumber() - 2);
                ppm.changeGroupId(currID, targetID);
            }
        }
        else if (id2.getLogicalPageNumber() < id1.getLogicalPageNumber()) {
            for (int i = ids.indexOf(id1) - 1; i >= ids.indexOf(id2); i--) {
                GroupId currID = ids.get(i);
                GroupId targetID = GroupId.getDoublePage(currID.getLogicalPageNumber());
                ppm.changeGroupId(currID, targetID);
            }
        }

        ppm.changeGroupId(tempID, id2);
    }

    public synchronized void removePage(GroupId pageToRemove) throws InterruptedException {
        // Keeps the page count constant: it removes the last page's spawn plane, moves the page to
        // the end, deletes it, then appends one new page. The whole sequence holds both the editor
        // lock and the document lock.
        synchronized (ppm) {
            if (pageToRemove == GroupId.Cover) {
                throw new BookEditorException("Cover can't be deleted!");
            }

            int singlePages = getSinglePages();

            try {
                Plane spawn = ppm.getPlane(getLastDoublePage(), PlaneType.Spawn);
                ppm.removePlane(spawn);

            }
            catch (ProjectDocument.ValidationException ex) {
                // no spawn plane, dont do anything
            }

            if (pageToRemove != getLastDoublePage()) {
                movePage(pageToRemove, this.getLastDoublePage());
            }
            ppm.removeGroup(this.getLastDoublePage());

            // singlePages is the count before the removal, so once the new page is added the count
            // matches again and updateCoverAreas finds no spine change.
            addOneEmptyPage(getLastDoublePage().getLogicalPageNumber(), singlePages);
        }
    }

    public void addOneEmptyPage(int logicalPageNumber, int singlePages) throws InterruptedException {
        // Appends one double page with all subgroups and plane types, then rebuilds the empty-page
        // decoration and the cover. It styles from the old last page's right half up to the new
        // last page's right half. singlePages must be the count the cover was last laid out for.
        GroupId idToAdd = GroupId.getDoublePage(logicalPageNumber);

        GroupId currMaxPage = getLastDoublePage();

        Group g = ppm.addGroup(idToAdd);

        for (SubGroupId id : SubGroupId.values()) {
            ppm.addSubGroup(g.getId(), id);
        }

        for (PlaneType plane : prodParam.getPPMManual().getPlaneTypesDoublePage()) {
            ppm.connectPlane(idToAdd, plane);
        }

        updateEmptyPages();
        updateCoverAreas(singlePages, getSinglePages(), false);
        applyDesignStyle(PageProperties.computeCewePageNumber(currMaxPage, PlaneType.RightPageBleed),
                PageProperties.computeCewePageNumber(getLastDoublePage(), PlaneType.RightPageBleed), 1,
                5, 9);

    }

    public List<GroupId> getGroupIDs() {
        // Ids in the order of getGroups(true), cover first; movePage relies on this order.
        List<GroupId> ids = new ArrayList<GroupId>();
        for (Group g : getGroups(true)) {
            ids.add(g.getId());
        }
        return ids;
    }

    /**
     * Adapts the cover after the page count changed from oldSinglePages to singlePages. Only the
     * change in spine width matters, and a zero change returns early. Otherwise the cover planes
     * are resized, user areas on the front cover move right by the change, logo and spine text
     * grow with the spine, and the production background is rebuilt.
     */
    private void updateCoverAreas(int oldSinglePages, int singlePages, boolean clearBackgrounds) {
        Area backgroundArea = null;
        if (ppm.hasArea(UID_PRODUCTION_BACKGROUND_COVER)) {
            backgroundArea = ppm.getArea(UID_PRODUCTION_BACKGROUND_COVER);
        }

        Area logo = null;
        if (ppm.hasArea(UID.SPINE_LOGO)) {
            logo = ppm.getArea(UID.SPINE_LOGO);
        }

        Area text = null;
        if (ppm.hasArea(UID.SPINE_TEXT)) {
            text = ppm.getArea(UID.SPINE_TEXT);
        }

        float oldSpineWidth;
        float newSpineWidth;

        LoggerFactory.getLogger(getClass()).info("pages changed, from {} to {}", oldSinglePages, singlePages);
        // With clearBackgrounds, a missing spine declaration falls back to the first cover page's
        // width for the old count, and to no change for the new count. Without it, such failures
        // propagate.
        if (clearBackgrounds) {
            try {
                oldSpineWidth = prodParam.getPPMManual().getSpineCoverDeclaration(oldSinglePages).getWidth();
            }
            catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to getSpineCoverDeclaration {} for singlePagesOld {}",
                        e.getMessage(), oldSinglePages);
                oldSpineWidth = prodParam.getProduction().getCover().getPages().get(0).getWidth();
            }
            try {
                newSpineWidth = prodParam.getPPMManual().getSpineCoverDeclaration(singlePages).getWidth();
            }
            catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to getSpineCoverDeclaration {} for singlePagesNew {}",
                        e.getMessage(), singlePages);
                newSpineWidth = oldSpineWidth;
            }
        }
        else {
            oldSpineWidth = prodParam.getPPMManual().getSpineCoverDeclaration(oldSinglePages).getWidth();
            newSpineWidth = prodParam.getPPMManual().getSpineCoverDeclaration(singlePages).getWidth();
        }
        // widths are logged in mm
        LoggerFactory.getLogger(getClass()).info("spine changed, from {} mm => {} mm", oldSpineWidth / 10f,
                newSpineWidth / 10f);

        // Example: a spine going from 120 to 140 gives a delta of 20, and front-cover areas move
        // 20 to the right.
        float spineDelta = newSpineWidth - oldSpineWidth;
        if (spineDelta == 0) {
            LoggerFactory.getLogger(getClass()).info("difference is 0, nothing to do");
            return;
        }

        // move/update all the corresponding cover stuff

        for (PlaneType type : prodParam.getPPMManual().getPlaneTypesCover()) {
            RectF result = prodParam.getPPMManual().getBoundsCover(type, singlePages);
            // Existing plane objects are updated in place rather than replaced.
            ppm.getPlane(GroupId.Cover, type).getInset().set(result);
        }

        RectPointsF area = new RectPointsF();

        // Front-cover areas are found by testing their calculateProjection bounds against the
        // cover's right cut plane.
        RectPointsF rightOfSpine = new RectPointsF(ppm.getPlaneBounds(GroupId.Cover, PlaneType.RightPageCut));

        for (Area a : ppm.getGroup(GroupId.Cover).getSubGroup(SubGroupId.USER())) {
            if (a == backgroundArea) {
                continue;
            }

            UtilWDYPPM.calculateProjection(a, area);

            if (area.intersects(rightOfSpine)) {
                // Logo and text are handled separately below.
                if (logo == a || text == a) {
                    continue;
                }

                LoggerFactory.getLogger(getClass()).info("found area which intersects front cover, move {} by {}",
                        a.getId(), spineDelta);
                a.move(spineDelta, 0);
            }
        }

        float yOffset = 0;
        if (logo != null) {
            // if we enlarge, we have to shift somehow left

            RectF bounds = new RectF();
            logo.get(bounds);

            // The logo's width grows by the delta with its ratio kept, and the growth moves it up.
            // Example: 140 x 70 with delta 20 becomes 160 x 80, moved up 20. That growth is also
            // the yOffset applied to the text.
            float ratio = bounds.width() / bounds.height();

            float newWidth = bounds.width() + spineDelta;
            float newHeight = newWidth / ratio;

            // the y offset applies to the logo AND the text
            yOffset = (newWidth - bounds.width());

            LoggerFactory.getLogger(getClass())
                    .info("changing spine logo width by {}  ratio={} => new dimension {} x {} change is {} and {}",
                            spineDelta, ratio, newWidth, newHeight, newWidth - bounds.width(),
                            newHeight - bounds.height());
            logo.move(0, -yOffset);

            logo.setWidth(newWidth);
            logo.setHeight(newHeight);
        }

        if (text != null) {
            // resize and move it to stay centered on the spine

            RectF bounds = new RectF();
            text.get(bounds);

            // The text loses the logo's growth in length, gains the delta in height, and moves
            // right by half of delta plus yOffset and up by yOffset. Its point size is reset to
            // the spine declaration's recommended content width.
            text.setWidth(text.getWidth() - yOffset);
            text.setHeight(text.getHeight() + spineDelta);
            text.move(spineDelta / 2f + yOffset / 2f, -yOffset);
            text.getMarkerHelper().setFixedAutoRotation(true);

            HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(text.getAbstraction(AreaHtml.class));
            float size = (float) prodParam.getPPMManual().getSpineCoverDeclaration(singlePages)
                    .getRecommendedContentWidthPT();
            editor.setTextSize(size, Unit.POINT);
            editor.invalidate();

            LoggerFactory.getLogger(getClass()).info("changing spine text width by {}. New textsize is {}", spineDelta,
                    size);
        }

        if (backgroundArea != null) {
            // Re-adding the background gives it the new SinglePageBleed bounds of the cover.
            setProductionBackgroundCover(backgroundArea.getAbstraction(AreaProductionBackground.class).getBackground());
        }

    }

    /*
     * Adds or replaces the production background of the cover
     */
    public List<String> setProductionBackgroundCover(Id imgID) {
        // Replaces the area rather than editing it, so it always gets the current cover bleed
        // bounds and CENTER2 alignment. Returns the one affected area id; a null image throws
        // IllegalArgumentException.
        if (imgID == null) {
            throw new IllegalArgumentException();
        }

        if (ppm.hasArea(UID_PRODUCTION_BACKGROUND_COVER)) {
            ppm.removeArea(UID_PRODUCTION_BACKGROUND_COVER);
        }

        Area area = ppm.addArea(GroupId.Cover, SubGroupId.USER(), UID_PRODUCTION_BACKGROUND_COVER,
                AreaType.ProductionBackground);
        AreaProductionBackground background = area.getAbstraction(AreaProductionBackground.class);

        background.setBackground(imgID);
        background.setAlignment(BackgroundAlignment.CENTER2);
        background.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));

        ArrayList<String> list = new ArrayList<String>(1);

        list.add(area.getId());

        return list;
    }

    /**
     * Only for double pages and a non-null image. When PageProperties reports both halves equal,
     * they get LEFT and RIGHT alignment; otherwise both get CENTER. The right half's alignment
     * changes too, so both ids are returned.
     */
    public List<String> setProductionBackgroundLeft(GroupId groupId, Id imgID) {
        if (!GroupId.isDoublePage(groupId)) {
            throw new IllegalArgumentException();
        }

        if (imgID == null) {
            throw new IllegalArgumentException();
        }

        AreaProductionBackground leftBackground = getLeftBackgroundArea(groupId);
        leftBackground.setBackground(imgID);

        if (doublePageBackgroundsEqual(groupId)) {
            leftBackground.setAlignment(BackgroundAlignment.LEFT);
            AreaProductionBackground rightBackground = getRightBackgroundArea(groupId);
            rightBackground.setAlignment(BackgroundAlignment.RIGHT);
        }
        else {
            leftBackground.setAlignment(BackgroundAlignment.CENTER);
            AreaProductionBackground rightBackground = getRightBackgroundArea(groupId);
            rightBackground.setAlignment(BackgroundAlignment.CENTER);
        }

        ArrayList<String> list = new ArrayList<String>(2);
        list.add(getLeftBackgroundArea(groupId).getArea().getId());
        list.add(getRightBackgroundArea(groupId).getArea().getId());

        return list;
    }

    /**
     * Mirror of setProductionBackgroundLeft for the right half, with the same alignment rule and
     * the same two returned ids.
     */
    public List<String> setProductionBackgroundRight(GroupId groupId, Id imgID) {
        if (!GroupId.isDoublePage(groupId)) {
            throw new IllegalArgumentException();
        }

        if (imgID == null) {
            throw new IllegalArgumentException();
        }

        AreaProductionBackground rightBackground = getRightBackgroundArea(groupId);
        rightBackground.setBackground(imgID);

        if (doublePageBackgroundsEqual(groupId)) {
            rightBackground.setAlignment(BackgroundAlignment.RIGHT);
            AreaProductionBackground leftBackground = getLeftBackgroundArea(groupId);
            leftBackground.setAlignment(BackgroundAlignment.LEFT);
        }
        else {
            rightBackground.setAlignment(BackgroundAlignment.CENTER);
            AreaProductionBackground leftBackground = getLeftBackgroundArea(groupId);
            leftBackground.setAlignment(BackgroundAlignment.CENTER);
        }

        ArrayList<String> list = new ArrayList<String>(2);
        list.add(getLeftBackgroundArea(groupId).getArea().getId());
        list.add(getRightBackgroundArea(groupId).getArea().getId());

        return list;
    }

    /**
     * Returns the bleed bounds of the given page, which end at the cut edge towards the middle seam.
     */
    public static RectF getBackgroundRect(ProjectDocument doc, GroupId wdyPageNumber, PlaneType planeBleed,
                                          PlaneType planeCut) {
        // Example: a left bleed of -30..3030 and a left cut of 0..3000 give -30..3000, keeping the
        // bleed at top, bottom and outer edge but not beyond the cut towards the seam. Other plane
        // types return the bleed unchanged.
        RectF bleed = doc.getPlaneBounds(wdyPageNumber, planeBleed);
        RectF cut = doc.getPlaneBounds(wdyPageNumber, planeCut);

        if (planeBleed == PlaneType.LeftPageBleed) {
            return new RectF(bleed.left, bleed.top, cut.right, bleed.bottom);
        }

        if (planeBleed == PlaneType.RightPageBleed) {
            return new RectF(cut.left, bleed.top, bleed.right, bleed.bottom);
        }

        return new RectF(bleed.left, bleed.top, bleed.right, bleed.bottom);
    }

    public AreaProductionBackground getLeftBackgroundArea(GroupId groupId) {
        return getLeftBackgroundArea(groupId, true);
    }

    /**
     * Finds the first BACKGROUND area whose id starts with the left prefix and resets its bounds
     * on every lookup. When none exists, create decides between returning null and adding a new
     * area whose id ends with nextUUID.
     */
    public AreaProductionBackground getLeftBackgroundArea(GroupId groupId, boolean create) {
        for (Area a : ppm.getGroup(groupId).getSubGroup(SubGroupId.BACKGROUND())) {
            if (a.getId().startsWith("page_production_background_left_")) {

                // even here we have to ensure the boundaries
                a.set(getBackgroundRect(ppm, groupId, PlaneType.LeftPageBleed,
                        PlaneType.LeftPageCut));

                return a.getAbstraction(AreaProductionBackground.class);
            }
        }
        if (!create) {
            return null;
        }
        String leftBackgroundAreaID_new = "page_production_background_left_" + ppm.nextUUID();

        Area leftBakcgroundArea = ppm.addArea(groupId, SubGroupId.BACKGROUND(), leftBackgroundAreaID_new,
                AreaType.ProductionBackground);
        leftBakcgroundArea.set(getBackgroundRect(ppm, groupId, PlaneType.LeftPageBleed, PlaneType.LeftPageCut));

        return leftBakcgroundArea.getAbstraction(AreaProductionBackground.class);
    }

    public String getLeftBackgroundAreaId(GroupId groupId) {
        String id = null;
        AreaProductionBackground leftBackgroundArea = getLeftBackgroundArea(groupId);
        // Creates the area if it is missing. Returns the name part of the background image's path,
        // or null when no image is set.
        if (leftBackgroundArea.getBackground() != null) {
            id = leftBackgroundArea.getBackground().toPath().getName();
        }
        return id;
    }

    private AreaProductionBackground getRightBackgroundArea(GroupId groupId) {
        return getRightBackgroundArea(groupId, true);
    }

    /**
     * Right-half counterpart of getLeftBackgroundArea, with the same reset of bounds and the same
     * create rule.
     */
    public AreaProductionBackground getRightBackgroundArea(GroupId groupId, boolean create) {
        for (Area a : ppm.getGroup(groupId).getSubGroup(SubGroupId.BACKGROUND())) {
            if (a.getId().startsWith("page_production_background_right_")) {
                // even here we have to ensure the boundaries
                a.set(getBackgroundRect(ppm, groupId, PlaneType.RightPageBleed, PlaneType.RightPageCut));
                return a.getAbstraction(AreaProductionBackground.class);
            }
        }
        if (!create) {
            return null;
        }
        String rightBackgroundAreaID_new = "page_production_background_right_" + ppm.nextUUID();

        Area rightBakcgroundArea = ppm.addArea(groupId, SubGroupId.BACKGROUND(), rightBackgroundAreaID_new,
                AreaType.ProductionBackground);
        rightBakcgroundArea.set(getBackgroundRect(ppm, groupId, PlaneType.RightPageBleed, PlaneType.RightPageCut));

        return rightBakcgroundArea.getAbstraction(AreaProductionBackground.class);
    }

    public String getRightBackgroundAreaId(GroupId groupId) {
        String id = null;
        AreaProductionBackground rightBackgroundArea = getRightBackgroundArea(groupId);
        if (rightBackgroundArea.getBackground() != null) {
            id = rightBackgroundArea.getBackground().toPath().getName();
        }
        return id;
    }

    private boolean doublePageBackgroundsEqual(GroupId groupId) {
        return PageProperties.doublePageBackgroundsEqual(ppm, groupId);
    }

    private void checkPages() {
        // Throws IllegalStateException when the manual rejects the current single-page count.
        int singlePages = getSinglePages();
        if (!prodParam.getPPMManual().isValidQuantity(singlePages)) {
            throw new IllegalStateException("the current singlePage quantity is invalid " + singlePages);
        }

    }

    @Override
    public void setModel(ProjectDocumentBook model) {
        // Only the document reference changes. getDesignStyle notices a different style id on its
        // next call and reloads.
        setDocument(model);
    }

    public float getRight(GroupId groupId) {
        // The cover uses its base width and pages use the cut width; getBottom makes the same
        // split for heights.
        if (groupId == GroupId.Cover) {
            return prodParam.getProduction().getCover().getBaseWidth();
        }

        return prodParam.getProduction().getPages().getCutWidth();
    }

    public float getBottom(GroupId groupId) {
        if (groupId == GroupId.Cover) {
            return prodParam.getProduction().getCover().getCutHeight();
        }

        return prodParam.getProduction().getPages().getCutHeight();
    }

    public static boolean ignoreAreaForStyleOperations(Area area) {
        // Only the spine logo is excluded from layout and area styling.
        return UID.SPINE_LOGO.equals(area.getId());
    }


    public static boolean isEmptyArea(Area area) {
        // A mask or an overlay makes an area non-empty. Otherwise the first content abstraction
        // found decides, checked in the order image, SVG, HTML. An area with none of them is not
        // empty.
        if (area.hasAbstraction(AreaDecoration.class)) {
            AreaDecoration decoration = area.getAbstraction(AreaDecoration.class);
            if (decoration.getMask() != null) {
                return false;
            }
            if (decoration.getOverlay() != null) {
                return false;
            }
        }

        if (area.hasAbstraction(AreaImage.class)) {
            return area.getAbstraction(AreaImage.class).isEmpty();
        }

        if (area.hasAbstraction(AreaSVG.class)) {
            return area.getAbstraction(AreaSVG.class).isEmpty();
        }

        if (area.hasAbstraction(AreaHtml.class)) {
            return area.getAbstraction(AreaHtml.class).isEmpty();
        }

        return false;
    }

    /**
     * Applies the properties to the given area. This can be useful to replay the design style when new pages or areas or
     * text are added
     */
    public void setAreaProperties(Area targetArea, @Nullable CounterState counterState,
                                  @Nullable AreaProperties.AreaPropertiesRuntimeData runtimeData)
            throws InterruptedException,
            ApplicationException {

        // Applies the design style again to one area. Without a counter state, the document is
        // counted up to the target area; without runtime data, a new one is built from the project
        // pool. The ruleset comes from the orientation that matches the area's group and plane.
        GroupId groupId = targetArea.getParentGroup().getId();
        CounterState oCS = counterState;
        if (counterState == null) {
            // count the currently existing elements
            oCS = new CounterState();
            oCS.countTo(getDesignStyle(), PageProperties.getOrientationEnum(resources, getDocument()), ppm, null, null,
                    targetArea);
        }

        AreaProperties.AreaPropertiesRuntimeData oRuntimeData = runtimeData;
        if (runtimeData == null) {
            oRuntimeData = new AreaProperties.AreaPropertiesRuntimeData(project.getDSPool());
        }

        Orientation orientation = PageProperties.findMatchingOrientation(getDesignStyle(), //
                project.getModel().get(), //
                resources,
                groupId,//
                AreaProperties
                        .getAreaPlaneType(targetArea));

        AreaProperties.applyAreaProperties(oRuntimeData, project, orientation.getEffectiveRuleset(), oCS,
                targetArea);
    }

    /**
     * Apply the bookeditor properties of the designstyle to all empty areas of a certain page.
     */
    public void applyPropertiesToEmptyAreas(GroupId groupId)
            throws InterruptedException, ApplicationException {

        // Counts up to the page's left plane, then visits every area in sorted order. Only empty
        // areas get a job, but the counter advances in finally for every visited area, so later
        // areas see the same counts as a full run. Jobs run on up to 4 threads, and the first
        // ApplicationException is rethrown afterwards.
        CounterState oCS = new CounterState();
        oCS.countTo(getDesignStyle(), PageProperties.getOrientationEnum(resources, getDocument()), ppm, groupId,
                PlaneType.LeftPageBleed, null);

        AreaProperties.AreaPropertiesRuntimeData oRuntimeData =
                new AreaProperties.AreaPropertiesRuntimeData(project.getDSPool());
        List<Forked.Job> jobList = new ArrayList<>(12);
        final AtomicReference<ApplicationException> exception = new AtomicReference<>();
        List<Area> sortedAreaList = ppm.getGroup(groupId).getSortedAreas();

        for (Area area : sortedAreaList) {
            if (BookEditor.ignoreAreaForStyleOperations(area)) {
                continue;
            }
            Orientation orientation = PageProperties.findMatchingOrientation(getDesignStyle(), //
                    project.getModel().get(), //
                    resources,
                    groupId,//
                    AreaProperties
                            .getAreaPlaneType(area));
            try {
                final Ruleset ruleset = orientation.getEffectiveRuleset();
                if (!isEmptyArea(area)) {
                    continue;
                }
                // A snapshot, so concurrent jobs never read the counter while this loop advances
                // it.
                final CounterState fpcs = new CounterState(oCS);
                jobList.add(() -> {
                    try {
                        AreaProperties.applyAreaProperties(oRuntimeData, project, ruleset, fpcs, area);
                    }
                    catch (ApplicationException e) {
                        exception.compareAndSet(null, e);
                    }
                });
            }
            finally {
                oCS.incrementByArea(orientation.getEffectiveRuleset(), area);
            }

        }
        Forked.forked(jobList, 4);
        if (exception.get() != null) {
            throw new BookEditorException(exception.get());
        }
    }

    /**
     * Body of one area job of {@link #applyPropertiesToEmptyAreas} (used by BookEditorPropertiesJob).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void applyPropertiesToEmptyArea(AreaProperties.AreaPropertiesRuntimeData data, Ruleset ruleset,
                                    CounterState state, Area area, AtomicReference reference) {
        // Keeps only the first failure, interrupts included, in reference for the caller to check.
        try {
            AreaProperties.applyAreaProperties(data, project, ruleset, state, area);
        }
        catch (ApplicationException | InterruptedException e) {
            reference.compareAndSet(null, e);
        }
    }

    /**
     * Body of one area job of {@link #applyDesignStyle} (used by BookEditorDesignStyleJob): applies
     * the area properties and reports progress as finished / total jobs.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    void applyDesignStyleToArea(AreaProperties.AreaPropertiesRuntimeData data, Ruleset ruleset,
                                CounterState state, Area area, AtomicReference reference,
                                AtomicInteger progress, ProgressCallback callback,
                                AtomicInteger totalProgress) throws InterruptedException {
        // Unlike applyPropertiesToEmptyArea, an error here also ends the job with
        // InterruptedException. Progress is counted in finally, so failed jobs still report.
        try {
            AreaProperties.applyAreaProperties(data, project, ruleset, state, area);
        }
        catch (ApplicationException e) {
            reference.compareAndSet(null, e);
            throw new InterruptedException();
        }
        finally {
            synchronized (progress) {
                int finished = progress.incrementAndGet();
                if (callback != null) {
                    callback.notifyProgress(finished * 1f / totalProgress.get());
                }
            }
        }
    }

    /**
     * Get A DataSourcePool instance ready to use (including cache)
     */
    public DataSourcePool getDSPool() {
        // Merges the project pool into a pool that carries the VFS cache.
        DataSourcePool pool = DataSourcePool.merge(project.getDSPool());
        pool.setCache(VFS.getCache());
        return pool;
    }

    /**
     * Unchecked, so it can leave constructors, lambdas and ModelEditor methods without being
     * declared. It wraps checked failures from lookups, loading and styling.
     */
    public static class BookEditorException extends RuntimeException {

        private static final long serialVersionUID = 844194744045804838L;

        public BookEditorException() {
            super();
        }

        public BookEditorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public BookEditorException(String detailMessage) {
            super(detailMessage);
        }

        public BookEditorException(Throwable throwable) {
            super(throwable);
        }

    }



}
