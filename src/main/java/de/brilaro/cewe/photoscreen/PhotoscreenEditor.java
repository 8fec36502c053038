/*
 * Builds and edits photoscreen project documents that have a single Cover group. A new document
 * gets every SubGroupId, plus cut, bleed and safe planes derived from the article's construction
 * manual in tenths of a millimetre. It then gets a template layout chosen from the article id and
 * its categories. An editor instance holds the resources, the document and the construction manual
 * matching the document's article id. changeArticleId replaces the manual and rebuilds the planes,
 * optionally scaling the areas, when the dimension changes. Lookup failures are wrapped in the
 * unchecked PhotoscreenEditorException.
 */
package de.brilaro.cewe.photoscreen;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.photoscreen.ConstructionManualPhotoscreen;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.BackgroundAlignment;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * This is the editor for Photoscreen Projects.
 */
public class PhotoscreenEditor implements Iterable<Group>, ModelEditor<ProjectDocumentPhotoscreen> {
    /**
     * This is the fixed area id under which at most one production background area is kept in the
     * document.
     */
    private static final String PRODUCTION_BACKGROUND = "PRODUCTION_BACKGROUND";
    private CWResources resources;
    private ProjectDocumentPhotoscreen ppm;
    /**
     * This is the construction manual for the current article. applyNewParams replaces it after
     * the planes have been rebuilt.
     */
    private ConstructionManualPhotoscreen prodParam;

    /**
     * Instances are made only through edit or create, which look up the manual first.
     */
    private PhotoscreenEditor(CWResources resources, ProjectDocumentPhotoscreen ppm, ConstructionManualPhotoscreen prodParam) throws
            EntityNotFoundException {
        this.resources = resources;
        this.ppm = ppm;
        this.prodParam = prodParam;
    }

    /**
     * Creates an Editor of a {@link ProjectDocumentPhotoscreen} Project.
     *
     * @throws PhotoscreenEditorException
     */
    public static PhotoscreenEditor edit(CWResources resources, ProjectDocumentPhotoscreen ppm) throws PhotoscreenEditorException {
        int articleId = ppm.getArticleIdAsInt();
        try {
            // A missing manual for the document's own article id becomes a
            // PhotoscreenEditorException.
            ConstructionManualPhotoscreen cm = resources.getConstructionManualsProvider().getConstructionManualsPhotoscreen(articleId);
            return new PhotoscreenEditor(resources, ppm, cm);
        } catch (EntityNotFoundException e) {
            throw new PhotoscreenEditorException(e);
        }
    }

    /**
     * Creates an Editor of a new Photoscreen of the article id
     *
     * @param articleId Article Id of needed photoscreen
     * @throws PhotoscreenEditorException
     */
    public static PhotoscreenEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation ppmPlane) throws PhotoscreenEditorException {
        List<ArticleCategory> cats;
        try {
            cats = resources.getArticleProvider().getArticleCategories(articleId);
        } catch (EntityNotFoundException e) {
            throw new PhotoscreenEditorException(e);
        }

        // An article without the Photoscreen category is rejected with an unwrapped
        // IllegalArgumentException, unlike lookup failures.
        if (!cats.contains(ArticleCategory.Photoscreen)) {
            throw new IllegalArgumentException("can only create photoscreen");
        }

        ConstructionManualPhotoscreen cm;
        try {
            cm = resources.getConstructionManualsProvider().getConstructionManualsPhotoscreen(articleId);
        } catch (EntityNotFoundException e) {
            throw new PhotoscreenEditorException(e);
        }

        ProjectDocumentPhotoscreen ppm = ProjectDocumentPhotoscreen.createEmpty();
        ppm.setArticleId("" + articleId);
        // The model version is fixed at 1, and the specification version is copied from the
        // manual.
        ppm.setVersionModel(1);
        ppm.setVersionSpecification(cm.getVersion());
        try {
            PhotoscreenEditor photoscreenEditor = new PhotoscreenEditor(resources, ppm, cm);
            photoscreenEditor.initEmpty(ppmPlane);
            return photoscreenEditor;
        } catch (Exception e) {
            throw new PhotoscreenEditorException(e);
        }
    }

    private void initEmpty(UtilWDYPPM.Orientation ppmPlane) throws EntityNotFoundException, IOException {
        // Every subgroup is added before any plane or area, so later additions to
        // SubGroupId.USER() find their subgroup.
        ppm.addGroup(GroupId.Cover);

        // create all mandatory subgroups, e.g. overwritten backgrounds
        for (SubGroupId id : SubGroupId.values()) {
            ppm.addSubGroup(GroupId.Cover, id);
        }

        float canvasWidth = (float) prodParam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float canvasHeight = (float) prodParam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float bleedWidht = (float) prodParam.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float bleedHeight = (float) prodParam.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float safeMarginHorizontal = (float) prodParam.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float safeMarginVertical = (float) prodParam.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

        // Example: with a width of 3000, a height of 2000, a bleed of 30 and a safe margin of 50,
        // the cut plane is (0,0,3000,2000), the bleed plane is (-30,-30,3030,2030) and the safe
        // plane is (50,50,2950,1950).
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, canvasWidth, canvasHeight)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedWidht, -bleedHeight, canvasWidth + bleedWidht, canvasHeight + bleedHeight)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeMarginHorizontal, safeMarginVertical, canvasWidth - safeMarginHorizontal,
                canvasHeight - safeMarginVertical)));

        // addLayout reads the three planes just stored, so it must run after them.
        addLayout(ppmPlane);
    }


    /**
     * changes the article id of the project
     *
     * @param articleId      the new article id
     * @param scaleElements    if a project gets scaled, scale the elments too
     * @throws PhotoscreenEditorException
     */
    public void changeArticleId(int articleId, boolean scaleElements) throws PhotoscreenEditorException {
        List<ArticleCategory> cats;
        try {
            cats = resources.getArticleProvider().getArticleCategories(articleId);
            // This exception is thrown inside the try but is not caught there, because only
            // EntityNotFoundException is handled.
            if (!cats.contains(ArticleCategory.Photoscreen)) {
                throw new PhotoscreenEditorException("New Article has to be a Photoscreen");
            }
        } catch (EntityNotFoundException e) {
            throw new PhotoscreenEditorException(e);
        }

        //did the dimensions change
        if (PhotoscreenDimension.getDimensionForId(ppm.getArticleIdAsInt()) !=
                PhotoscreenDimension.getDimensionForId(articleId)) {
            // The manual is loaded and applied only when the old and new dimensions differ.
            // Otherwise only the id changes and prodParam keeps the previous manual.
            try {
                ConstructionManualPhotoscreen constructionManualPhotoscreen = resources.getConstructionManualsProvider()
                        .getConstructionManualsPhotoscreen(articleId);
                applyNewParams(constructionManualPhotoscreen, scaleElements);
                // The new id is stored only after applyNewParams has finished.
                ppm.setArticleId("" + articleId);
            } catch (EntityNotFoundException e) {
                throw new PhotoscreenEditorException(e);
            }
        } else {
            ppm.setArticleId("" + articleId);
        }
    }

    /**
     * Returns the dimensions of the current PPM file.
     */
    public PhotoscreenDimension getCurrentDimension() {
        // It returns the first dimension in declaration order that is associated with the id, or
        // null if none is.
        int currentArticleId = ppm.getArticleIdAsInt();
        for (PhotoscreenDimension dim : PhotoscreenDimension.values()) {
            if (dim.isAssociatedWith(currentArticleId)) {
                return dim;
            }
        }
        return null;
    }


    private void applyNewParams(ConstructionManualPhotoscreen prodParam, boolean scaleElements) {
        // The old cut size must be read before the planes are overwritten below, because the scale
        // factors depend on it.
        Rect oldCutSize = ppm.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();

        float canvasWidth = (float) prodParam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float canvasHeight = (float) prodParam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float bleedWidht = (float) prodParam.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float bleedHeight = (float) prodParam.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float safeMarginHorizontal = (float) prodParam.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        float safeMarginVertical = (float) prodParam.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

        // Example: an old cut width of 3000 and a new width of 6000 give scaleXOldToNew = 2. An
        // area at left 100 with width 500 then becomes left 200 with width 1000.
        float scaleXOldToNew = canvasWidth / oldCutSize.getWidth();
        float scaleYOldToNew = canvasHeight / oldCutSize.getHeight();

        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, canvasWidth, canvasHeight)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedWidht, -bleedHeight, canvasWidth + bleedWidht, canvasHeight + bleedHeight)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeMarginHorizontal, safeMarginVertical, canvasWidth - safeMarginHorizontal,
                canvasHeight - safeMarginVertical)));

        if (scaleElements) {
            for (Area area : ppm.getGroup(GroupId.Cover).getSortedAreas()) {

                RectF inset = new RectF();
                area.get(inset);

                // Apply scaling to element
                area.setTop(inset.top * scaleYOldToNew);
                area.setHeight(inset.height() * scaleYOldToNew);
                area.setLeft(inset.left * scaleXOldToNew);
                area.setWidth(inset.width() * scaleXOldToNew);


                if (area.hasAbstraction(AreaImage.class)) {
                    AreaImage image = area.getAbstraction(AreaImage.class);

                    float[] matrixValues = new float[9];
                    image.getImageMatrix(matrixValues);


                    Matrix imageChangeMatrix = new Matrix(matrixValues);
                    // postScale applies the factors after the image's existing transform, so the
                    // placed image content grows or shrinks with its area.
                    imageChangeMatrix.postScale(scaleXOldToNew, scaleYOldToNew);

                    float[] rotScale = new float[9];
                    imageChangeMatrix.getValues(rotScale);
                    image.setImageMatrix(rotScale);
                }

            }
        }
        //remove the now wrong background
        setProductionBackground(null);
        this.prodParam = prodParam;

    }

    /**
     * Sets the Production Background either with an ID, or reuses the old value
     *
     * @param background
     * @return a list of area IDs which has been added to the model
     */
    public List<String> setProductionBackground(Id background) {

        if (ppm.hasArea(PRODUCTION_BACKGROUND)) {
            if (background == null) {
                AreaProductionBackground ab = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class);
                background = ab.getBackground();
            }
            ppm.removeArea(PRODUCTION_BACKGROUND);
        }

        if (background == null) {
            return new ArrayList<>(0);
        }
        Area area = ppm.addArea(GroupId.Cover, SubGroupId.USER(), PRODUCTION_BACKGROUND, AreaType.ProductionBackground);
        AreaProductionBackground ab = area.getAbstraction(AreaProductionBackground.class);
        ab.setBackground(background);
        ab.setAlignment(BackgroundAlignment.CENTER2);
        ab.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));

        List<String> ids = new ArrayList<>(1);
        ids.add(area.getId());
        return ids;
    }

    /**
     * It returns the name of the background's path, or null when there is no background area or it
     * has no background set.
     */
    public String getBackgroundId() {
        if (ppm.hasArea(PRODUCTION_BACKGROUND)) {
            Area area = ppm.getArea(PRODUCTION_BACKGROUND);
            AreaProductionBackground ab = area.getAbstraction(AreaProductionBackground.class);
            if (ab.getBackground() != null) {
                return ab.getBackground().toPath().getName();
            }
        }
        return null;
    }

    /**
     * Returns the left outer position of the edge for themes
     */
    public float getLeftFramePosition() {
        // The frame size from the editor settings, in tenths of a millimetre, is used as the left
        // offset. The top offset reuses it, so both edges share one frame size.
        return prodParam.getEditor().getFrame().getFrameSize().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
    }

    /**
     * Returns the top outer position of the edge for themes
     */
    public float getTopFramePosition() {
        return getLeftFramePosition();
    }

    /**
     * Returns the right outer position of the edge for themes
     */
    public float getRightFramePosition() {
        // Example: a page width of 3000 and a frame size of 150 give a right position of 2850.
        return prodParam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue() -
                prodParam.getEditor().getFrame().getFrameSize().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
    }

    /**
     * Returns the bottom outer position of the edge for themes
     */
    public float getBottomFramePosition() {
        // This is measured like the right edge, using the page height instead of the width.
        return prodParam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue() -
                prodParam.getEditor().getFrame().getFrameSize().getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();

    }


    /**
     * Adds layout to special articles.
     */
    private void addLayout(UtilWDYPPM.Orientation orientation) {
        // Templates are picked in a fixed priority. Explicit article-id lists come first, then the
        // 20x60, 30x90 and 20x80 categories, then the single id check, then the quadratic
        // category, and finally a default. An earlier match wins when several apply.
        try {
            RectF cutSize = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageCut);
            RectF safeSize = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageSafe);
            RectF bleedSize = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed);

            boolean isLandscapeProject;
            // the article id of a photoscreen is always an int
            isLandscapeProject = Integer.valueOf(ppm
                    .getArticleId()) == 9808 || Integer.valueOf(ppm
                    .getArticleId()) == 9083 ||
                    Integer.valueOf(ppm
                            .getArticleId()) == 9085 || Integer.valueOf(ppm
                    .getArticleId()) == 8947 ||
                    Integer.valueOf(ppm
                            .getArticleId()) == 9806 || Integer.valueOf(ppm
                    .getArticleId()) == 8550 ||
                    Integer.valueOf(ppm
                            .getArticleId()) == 8941 || Integer.valueOf(ppm
                    .getArticleId()) == 8945;

            boolean isQuadProject;
            isQuadProject = Integer.valueOf(ppm.getArticleId()) == 9805
                    || Integer.valueOf(ppm.getArticleId()) == 9807 || Integer.valueOf(ppm.getArticleId()) == 9084;

            boolean containsQuadraticCategory = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId()))
                    .contains(ArticleCategory.PhotoscreenQuadratic);
            boolean contains20x60Category = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId()))
                    .contains(ArticleCategory.PH_SCREEN20x60);
            boolean contains20x80Category = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId()))
                    .contains(ArticleCategory.PH_SCREEN20x80);
            boolean contains30x90Category = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId()))
                    .contains(ArticleCategory.PH_SCREEN30x90);
            boolean requiresV4Layouts = Integer.valueOf(ppm.getArticleId()) == 8943;

            Template template;
            if (isLandscapeProject){
                template = resources.getLayoutProvider().getTemplateById("canvas_landscape_122");
            }else if (isQuadProject){
                template = resources.getLayoutProvider().getTemplateById("canvas_quad_69");
            }else if (contains20x60Category){
                template = resources.getLayoutProvider().getTemplateById("photoscreen_20x60_3_1");
            }else if (contains30x90Category){
                template = resources.getLayoutProvider().getTemplateById("photoscreen_30x90_3_1");
            }else if (contains20x80Category){
                template = resources.getLayoutProvider().getTemplateById("photoscreen_20x80_4_1");
            }else if (requiresV4Layouts){
                template = resources.getLayoutProvider().getTemplateById("canvas_landscape_126");
            }else if (containsQuadraticCategory){
                template = resources.getLayoutProvider().getTemplateById("canvas_quad_01");
            }else{
                template = resources.getLayoutProvider().getTemplateById("canvas_landscape_28");
            }

            // A null template, or any exception anywhere in this method, falls back to a single
            // full-page image area.
            if (template != null) {
                // setup layout and scale it to the page
                UtilEditor.setTemplate(ppm, GroupId.Cover, null, template, null, new UtilEditor.TemplateProvider() {
                            @Override
                            public boolean isAreaInPlane(Area a, RectF planeInset) {
                                return true;
                            }
                        }, cutSize, safeSize, bleedSize, orientation,
                        new UtilEditor.MatrixOperations() {
                            @Override
                            public void resetMatrix(Area area) {
                                //noop
                            }
                        });
            } else {
                // fallback
                addFullPageLayout();
            }
        } catch (Exception e) {
            // fail safe, in case some assumptions could not be applied
            addFullPageLayout();
        }
    }


    /**
     * It adds one image area to the Cover USER subgroup that covers the bleed plane.
     */
    private void addFullPageLayout() {
        // add full page image area
        ppm.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image).set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
    }

    public ProjectDocumentPhotoscreen getDocument() {
        // It returns the editor's own document, so changes made through it change what the editor
        // works on.
        return ppm;
    }

    public ConstructionManualPhotoscreen getConstructionManual() {
        return prodParam;
    }

    /**
     * For Cover after initialisation, this equals the canvas width, since the cut plane starts at
     * 0.
     */
    public float getRight(GroupId groupId) {

        return ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut).right;
    }

    public float getBottom(GroupId groupId) {

        return ppm.getPlaneBounds(groupId, PlaneType.SinglePageCut).bottom;
    }

    public CWResources getResources() {
        return resources;
    }

    @Override
    public Iterator<Group> iterator() {
        return getGroups().iterator();
    }

    /**
     * The groups are copied, so sorting does not reorder the document's own list. The order is
     * descending by logical page number.
     */
    public List<Group> getGroups() {
        ArrayList<Group> groups = new ArrayList<>(ppm.getGroups());
        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group g1, Group g2) {
                return g2.getId().getLogicalPageNumber() - g1.getId().getLogicalPageNumber();
            }
        });
        return groups;
    }


    @Override
    public void setModel(ProjectDocumentPhotoscreen model) {
        this.ppm = model;
    }

    /**
     * The exception is unchecked, so callers of create, edit and changeArticleId are not forced to
     * catch it.
     */
    public static class PhotoscreenEditorException extends RuntimeException {
        private static final long serialVersionUID = 844194744045804838L;

        public PhotoscreenEditorException() {
            super();
        }

        public PhotoscreenEditorException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PhotoscreenEditorException(String detailMessage) {
            super(detailMessage);
        }

        public PhotoscreenEditorException(Throwable throwable) {
            super(throwable);
        }
    }

}
