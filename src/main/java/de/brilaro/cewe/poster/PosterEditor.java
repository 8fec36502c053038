/*
 * Holds a poster project document together with the construction manual for its article, and edits
 * that document. The factories `edit` and `create` look up the manual; `create` also builds an
 * empty document, and `initEmpty` then lays down the cut, bleed and safe planes of the single
 * Cover group before applying a template layout. `changeArticleId` swaps the manual through
 * `applyNewParams`, which rebuilds the planes, can rescale every area and image matrix, and
 * re-creates the production background. Provider lookup failures surface as the unchecked
 * `PosterEditorException`.
 */
package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.poster.ConstructionManualPoster;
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

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

public class PosterEditor
        implements
        Iterable<Group>,
        ModelEditor<ProjectDocumentPoster>
        {
    /**
     * Area id of the single production background area; `setProductionBackground` and
     * `getBackgroundId` find that area by this id.
     */
    private static final String PRODUCTION_BACKGROUND = "PRODUCTION_BACKGROUND";
    
    
    
    
    
    
    // Entities
    private CWResources               resources;
    /**
     * The document that every operation reads and writes; `setModel` replaces it.
     */
    private ProjectDocumentPoster     ppm;
    /**
     * Construction manual for the current article id; `applyNewParams` replaces it only after the
     * planes have been rebuilt from the new manual.
     */
    private ConstructionManualPoster  prodParam;

    
    
    
    
    
    // Constructors
    // --------------------------------------------------
    
    private PosterEditor(
            CWResources resources,
            ProjectDocumentPoster poster,
            ConstructionManualPoster prodParam)
            throws EntityNotFoundException
    {
        // Only stores the references; both factories look up the manual for the document's article
        // id before calling this.
        this.resources = resources;
        this.ppm = poster;
        this.prodParam = prodParam;
    }
    
    /**
     * Constructs a new Editor for an existing Poster-ppm.
     */
    public static PosterEditor edit(
            CWResources resources,
            ProjectDocumentPoster poster)
        throws PosterEditorException
    {
        try
        {
            // The manual is resolved from the article id already stored in the document; a missing
            // entity is rethrown unchecked, so callers are not forced to catch it.
            int articleId = poster.getArticleIdAsInt();
            ConstructionManualPoster prodParam = resources.getConstructionManualsProvider().getConstructionManualPoster(articleId);
            return new PosterEditor(resources, poster, prodParam);
        } catch (EntityNotFoundException ex)
        {
            throw new PosterEditorException(ex);
        }
    }
    
    /**
     * Constructs a new Editor and creates an empty ppm for the given ArticleId.
     * 
     * @throws PosterEditorException
     *         If the article or its construction manual cannot be found
     * @throws IllegalArgumentException
     *         If the article id is not for a poster
     */
    public static PosterEditor create(
            CWResources resources,
            int posterId,
            UtilWDYPPM.Orientation orientation)
        throws PosterEditorException
    {
        // The categories are looked up first, so an unknown id fails with `PosterEditorException`
        // before any further work.
        List<ArticleCategory> categories = null;
        try
        {
            categories = resources.getArticleProvider().getArticleCategories(posterId);
        } catch (EntityNotFoundException e1)
        {
            throw new PosterEditorException(e1);
        }
        // The poster check comes before the manual lookup, so a non-poster id throws
        // `IllegalArgumentException` without querying the manuals provider.
        if(!categories.contains(ArticleCategory.Poster))
            throw new IllegalArgumentException("can only create poster");
        
        ConstructionManualPoster prodParam;
        
        try{
            prodParam = resources.getConstructionManualsProvider().getConstructionManualPoster(posterId);
        } catch (EntityNotFoundException ex)
        {
            throw new PosterEditorException(ex);
        }
        
        
        // The id is stored as a decimal string, e.g. 12345 becomes "12345"; the model version is
        // fixed at 1, and the specification version is taken from the manual.
        final ProjectDocumentPoster posterDocument = ProjectDocumentPoster.createEmpty();
        posterDocument.setArticleId(posterId + "");
        
        posterDocument.setVersionModel(1);
        posterDocument.setVersionSpecification(prodParam.getVersion());
        
        try
        {
            // Any exception from `initEmpty`, including an `IOException`, reaches the caller
            // wrapped in `PosterEditorException`.
            PosterEditor editor = new PosterEditor(resources, posterDocument, prodParam);
            editor.initEmpty(orientation);
            
            return editor;
        } catch (Exception ex)
        {
            throw new PosterEditorException(ex);
        }
    }
    
    /**
     * Needs `prodParam` to be set. It creates the Cover group with every `SubGroupId`, then the
     * three planes, and only then the layout, because `addLayout` reads the plane bounds.
     */
    private void initEmpty(UtilWDYPPM.Orientation orientation)
        throws EntityNotFoundException, IOException
    {
        ppm.addGroup(GroupId.Cover);
        for(SubGroupId sgId : SubGroupId.values())
            ppm.addSubGroup(GroupId.Cover, sgId);
        
        float w,h;
        float bh, bv;
        float sh, sv;
        
        // Every size is converted to tenths of a millimetre, so all plane rectangles and area
        // coordinates use that unit.
        w = (float)prodParam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        h = (float)prodParam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        bh = (float)prodParam.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        bv = (float)prodParam.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        sh = (float)prodParam.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        sv = (float)prodParam.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        // Example with w=4000, h=6000, bh=bv=30 and sh=sv=50: the cut plane is (0,0,4000,6000),
        // the bleed plane is (-30,-30,4030,6030) and the safe plane is (50,50,3950,5950).
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0,0,w,h)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bh,-bv,w+bh,h+bv)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(sh,sv,w-sh,h-sv)));
        
        addLayout(orientation);
    }
    
    
    
    
    
    
    // General operations
    // --------------------------------------------------
    
    /**
     * Verändert die Artikel-Id.
     * Wenn scaleAreas=true, werden alle Bereiche (und Bildmatrizen) in das neue Format skaliert.
     */
    public void changeArticleId(int articleId, boolean scaleAreas)
    {
        // Both size categories are used only for the log message, but a failed lookup here still
        // aborts with `PosterEditorException` before anything is changed.
        ArticleCategory sizeOld = getSizeCategory(ppm.getArticleIdAsInt());
        ArticleCategory sizeNew = getSizeCategory(articleId);
        
        try
        {
            LoggerFactory.getLogger(getClass()).info("trying to change Poster Size");
            
            // If this lookup fails, the document is left untouched; the new article id is written
            // only after the planes and areas have been updated.
            ConstructionManualPoster newParams = resources.getConstructionManualsProvider().getConstructionManualPoster(articleId);
            applyNewParams(newParams, scaleAreas);
            
            ppm.setArticleId(articleId + "");
            
            LoggerFactory.getLogger(getClass()).info("changed from {} to {}", sizeOld, sizeNew);
        } catch (EntityNotFoundException ex)
        {
            throw new PosterEditorException(ex);
        }
    }
    
    private void applyNewParams(ConstructionManualPoster newParams, boolean scaleAreas)
    {
        // The old cut bounds must be read before the planes are overwritten, because the scale
        // factors are derived from them.
        Rect oldCutBounds = ppm.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();
        
        float w,h;
        float bh, bv;
        float sh, sv;
        
        w = (float)newParams.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        h = (float)newParams.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        bh = (float)newParams.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        bv = (float)newParams.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        sh = (float)newParams.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        sv = (float)newParams.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
        
        // changing page size / change planes:
        float scaleX = w / oldCutBounds.getWidth();
        // Example: an old cut of 4000x6000 and a new page of 5000x7500 give scaleX = scaleY =
        // 1.25.
        float scaleY = h / oldCutBounds.getHeight();
        
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0,0,w,h)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bh,-bv,w+bh,h+bv)));
        ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(sh,sv,w-sh,h-sv)));
        
        if (scaleAreas)
        {
            // Every area in the Cover group is scaled about the cut origin, e.g. left 400 and
            // width 800 with scaleX 1.25 become left 500 and width 1000; the background area
            // scaled here is replaced afterwards.
            for (Area area : ppm.getGroup(GroupId.Cover).getSortedAreas())
            {
                // scale Area
                RectF rect = new RectF();
                area.get(rect);
                area.setTop(rect.top * scaleY);
                area.setHeight(rect.height() * scaleY);
                area.setLeft(rect.left * scaleX);
                area.setWidth(rect.width() * scaleX);
                
                if (area.hasAbstraction(AreaImage.class))
                {
                    AreaImage aImage = area.getAbstraction(AreaImage.class);
                    // The image matrix is handled as nine floats of a 3x3 matrix; `postScale`
                    // applies the scale after the existing transform, so the image content
                    // stretches together with its area.
                    float[] floats = new float[9];
                    aImage.getImageMatrix(floats);
                    Matrix matrix = new Matrix(floats);
                    matrix.postScale(scaleX, scaleY);
                    matrix.getValues(floats);
                    aImage.setImageMatrix(floats);
                }
            }
        }
        
        // re-create the production background for the new bleed bounds
        setProductionBackground(null);

        
        // saving params
        prodParam = newParams;
    }
    
    /**
     * 
     * @param articleId
     * @return A size category if a matching category can be found. Null, otherwise.
     */
    private ArticleCategory getSizeCategory(int articleId)
    {
        // Returns the first category in the provider's list order that is not `Poster`, or null
        // when `Poster` is the only category.
        try
        {
            List<ArticleCategory> list = resources.getArticleProvider().getArticleCategories(articleId);
            
            for (ArticleCategory category : list)
                if (category != ArticleCategory.Poster)
                    return category;
            return null;
        } catch (EntityNotFoundException ex)
        {
            throw new PosterEditorException(ex);
        }
    }
    
    /**
     * Removes any existing background area and, if an id was passed or a background already
     * existed, adds a new one. Passing null therefore re-creates the current background at the
     * current bleed bounds. Returns the new area's id, or an empty list when no background
     * results.
     */
    public List<String> setProductionBackground(Id newBackgroundFileLocation)
    {
        Id resultId = newBackgroundFileLocation;
        
        if (ppm.hasArea(PRODUCTION_BACKGROUND))
        {
            // remember, if not newly set:
            // necessary for removal operations!
            if (resultId == null)
                resultId = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class).getBackground();
            
            ppm.removeArea(PRODUCTION_BACKGROUND);
        }
        // Reached with null only when no id was passed and no background existed before, so
        // nothing is added again.
        if (resultId == null)
            return new ArrayList<String>(0);
        
        // set absolute background file location
        Area backgroundArea = ppm.addArea(GroupId.Cover, SubGroupId.USER(), PRODUCTION_BACKGROUND, AreaType.ProductionBackground);
        AreaProductionBackground aPBackground = backgroundArea.getAbstraction(AreaProductionBackground.class);
        aPBackground.setBackground(resultId);
        aPBackground.setAlignment(BackgroundAlignment.CENTER2);
        
        aPBackground.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
        
        List<String> worked = new ArrayList<String>(1);
        worked.add(backgroundArea.getId());
        return worked;
    }
    
    /**
     * Returns the name part of the background id's path, or null when there is no background area
     * or it has no background set.
     */
    public String getBackgroundId()
    {
        if (ppm.hasArea(PRODUCTION_BACKGROUND))
        {
            AreaProductionBackground aPBackground = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class);
            
            if(aPBackground.getBackground() != null)
            {
                return aPBackground.getBackground().toPath().getName();
            }
        }
        return null;
    }
    
    
    
    
    
    
    
    // Getters
    public float getRight(GroupId pageIndex)
    {
        // Reads the safe plane, so the value is the right edge inside the safe margin, e.g. 3950
        // for w=4000 and sh=50.
        return ppm.getPlaneBounds(pageIndex, PlaneType.SinglePageSafe).right;
    }
    
    public float getBottom(GroupId pageIndex)
    {
        return ppm.getPlaneBounds(pageIndex, PlaneType.SinglePageSafe).bottom;
    }
    
    
    
    
    
    
    /*
     * Adds a template layout to the cover depending on the size categories of the article id.
     * Falls back to a full page image area if no template is found or anything fails.
     */
    private void addLayout(UtilWDYPPM.Orientation orientation)
    {
        try
        {
            RectF rectCut = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageCut);
            RectF rectSafe = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageSafe);
            RectF rectBleed = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed);
            
            // Each flag queries the provider again and parses the stored string id with
            // `Integer.valueOf`; a failure in either step is caught below and leads to the
            // full-page fallback.
            boolean is50x75Poster = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P50x75);
            boolean isLandscape = is50x75Poster || resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId()))
                    .contains(ArticleCategory.P40x60);
            boolean isQuad = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P40x40)
                    ||
                    resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(ArticleCategory.P50x50);
            boolean isQuadratic = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.PosterQuadratic);
            boolean is20x60Poster = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P20x60);
            boolean is20x80Poster = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P20x80);
            boolean is30x90Poster = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P30x90);
            boolean is20x100Poster = resources.getArticleProvider().getArticleCategories(Integer.valueOf(ppm.getArticleId())).contains(
                    ArticleCategory.P20x100);
            
            Template layout = null;
            
            // The order of checks sets precedence: an article with both a landscape and a quad
            // category gets the landscape template, and the last branch covers an article that
            // matches none of them.
            if (isLandscape)
            {
                layout = resources.getLayoutProvider().getTemplateById("canvas_landscape_122");
            } else if (isQuad)
            {
                layout = resources.getLayoutProvider().getTemplateById("canvas_quad_69");
            } else if (is20x60Poster)
            {
                layout = resources.getLayoutProvider().getTemplateById("premiumposter_20x60_3_1");
            } else if (is30x90Poster)
            {
                layout = resources.getLayoutProvider().getTemplateById("premiumposter_30x90_3_1");
            } else if (is20x80Poster)
            {
                layout = resources.getLayoutProvider().getTemplateById("premiumposter_20x80_4_1");
            } else if (is20x100Poster)
            {
                layout = resources.getLayoutProvider().getTemplateById("premiumposter_20x100_3_1");
            } else if(isQuadratic)
            {
            	layout = resources.getLayoutProvider().getTemplateById("canvas_quad_01");
            } else
            {                                                   
                layout = resources.getLayoutProvider().getTemplateById("canvas_landscape_28");
            }
            
            // The provider passed here counts every area as lying inside the plane, and the matrix
            // callback leaves image matrices unchanged.
            if (layout != null)
            	UtilEditor.setTemplate(
        			ppm, 
        			GroupId.Cover, 
        			null, 
        			layout, 
        			null, 
        			new UtilEditor.TemplateProvider()
        			{
        				@Override
        				public boolean isAreaInPlane(Area area, RectF boundsCopy)
        				{
        					return true;
        				}
        			}, 
        			rectCut, 
        			rectSafe, 
        			rectBleed, 
        			orientation, 
        			new UtilEditor.MatrixOperations()
        			{
        				@Override
        				public void resetMatrix(Area area)
        				{
        				}
        			});
            else addFullPageLayout();
        } catch (Exception ex)
        {
            // Any exception, for example an unknown template id or a provider failure, results in
            // a single full-page image area instead of a template.
            addFullPageLayout();
        }        
    }
    
    private void addFullPageLayout()
    {
    	// One image area in the USER subgroup, sized to the bleed plane so that it reaches past
    	// the cut edge.
    	ppm.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image).set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));
    }

    public ProjectDocumentPoster getDocument()
    {
        return ppm;
    }
    
    public ConstructionManualPoster getConstructionManual()
    {
        return prodParam;
    }
    
    public CWResources getResources()
    {
        return resources;
    }

    @Override
    public Iterator<Group> iterator()
    {
        // Iterates over a sorted copy of the groups, so removing through this iterator does not
        // change the document's group list.
        return getGroups().iterator();
    }
    
    public List<Group> getGroups()
    {
        // The groups are copied before sorting, leaving the document's own order as it was; the
        // comparator orders them by descending logical page number.
        final List<Group> groups = new ArrayList<>(ppm.getGroups());
        Collections.sort(groups, new Comparator<Group>()
        {
            @Override
            public int compare(Group lhs, Group rhs)
            {
                return rhs.getId().getLogicalPageNumber() - lhs.getId().getLogicalPageNumber();
            }
        });
        return groups;
    }
    
    @Override
    public void setModel(ProjectDocumentPoster doc)
    {
        // Replaces only the document; `prodParam` keeps the manual of the previous article.
        ppm = doc;
    }

    /**
     * Unchecked wrapper for the lookup failures raised by the factories, `changeArticleId` and
     * `getSizeCategory`.
     */
    public static class PosterEditorException extends RuntimeException
    {
        private static final long serialVersionUID = 844194744045804838L;
        
        public PosterEditorException()
        {
            super();
        }
        
        public PosterEditorException(String message, Throwable cause)
        {
            super(message, cause);
        }
        
        public PosterEditorException(String detailMessage)
        {
            super(detailMessage);
        }
        
        public PosterEditorException(Throwable throwable)
        {
            super(throwable);
        }
        
    }
    
}
