/*
 * Builds and edits a single-page wall decoration project document whose only group is Cover. The
 * edit factory wraps an existing document, and the create factory builds an empty one: it adds the
 * Cover group with every sub group and the bleed, cut and safe planes in tenths of a millimetre,
 * then applies a layout template chosen from the article's categories. changeArticleId rebuilds
 * those planes for another article, can scale areas and image matrices to match, and re-creates
 * the production background. The document and the construction manual are shared mutable state, so
 * plane setup must come before any step that reads plane bounds.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * Iterating yields the groups in the order of getGroups, that is by descending logical page
 * number.
 */
public class WallDecoEditor implements Iterable<Group>, ModelEditor<ProjectDocumentWallDeco> {

	// id of the area holding the production background
	private static final String PRODUCTION_BACKGROUND = "PRODUCTION_BACKGROUND";
	private CWResources resources;
	/**
	 * Edited document; setModel replaces it without touching prodParam or recomputing planes.
	 */
	private ProjectDocumentWallDeco ppm;
	/**
	 * Construction manual of the current article; applyNewParams swaps it only after the planes
	 * have been rebuilt.
	 */
	private ConstructionManualPoster prodParam;

	/**
	 * Only stores references; the document setup is done by callers, as create does through
	 * initEmpty.
	 */
	private WallDecoEditor(CWResources resources, ProjectDocumentWallDeco ppm,
			ConstructionManualPoster prodParam) throws EntityNotFoundException {
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;
	}

	/**
	 * The article id is read from the document itself, and the document is left unchanged; a
	 * missing manual is rethrown unchecked.
	 */
	public static WallDecoEditor edit(CWResources resources, ProjectDocumentWallDeco ppm)
			throws WallDecoEditorException {
		ConstructionManualPoster prodParameters;
		try {
			int articleId = ppm.getArticleIdAsInt();

			prodParameters = resources.getConstructionManualsProvider()
					.getConstructionManualPoster(articleId);

			return new WallDecoEditor(resources, ppm, prodParameters);

		} catch (EntityNotFoundException e) {
			throw new WallDecoEditorException(e);
		}

	}

	public static WallDecoEditor create(CWResources resources, int articleId, UtilWDYPPM.Orientation orientation)
			throws WallDecoEditorException {
		List<ArticleCategory> categories;
		try {
			categories = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new WallDecoEditorException(e);
		}

		// The category check runs before the manual lookup, so a non wall deco article fails with
		// IllegalArgumentException and not the wrapped lookup error.
		if (!categories.contains(ArticleCategory.WallDeco)) {
			throw new IllegalArgumentException("can only create wall deco");
		}

		ConstructionManualPoster prodParameters;
		try {
			prodParameters = resources.getConstructionManualsProvider()
					.getConstructionManualPoster(articleId);
		} catch (EntityNotFoundException e) {
			throw new WallDecoEditorException(e);
		}

		// The fresh document carries model version 1 and the specification version of the manual.
		ProjectDocumentWallDeco ppm = ProjectDocumentWallDeco.createEmpty();
		ppm.setArticleId(articleId + "");
		ppm.setVersionModel(1);
		ppm.setVersionSpecification(prodParameters.getVersion());

		try {
			WallDecoEditor wde = new WallDecoEditor(resources, ppm, prodParameters);

			wde.initEmpty(orientation);
			return wde;
		} catch (Exception e) {
			throw new WallDecoEditorException(e);
		}
	}

	/**
	 * Must run on an empty document, because it adds the Cover group and all sub groups before
	 * creating planes.
	 */
	private void initEmpty(UtilWDYPPM.Orientation orientation) throws EntityNotFoundException, IOException {
		// initialize cover groups
		ppm.addGroup(GroupId.Cover);
		for (SubGroupId sub : SubGroupId.values()) {
			ppm.addSubGroup(GroupId.Cover, sub);
		}
		// create cover planes
		float width = (float) prodParam.getProduction().getPage().getWidth()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float height = (float) prodParam.getProduction().getPage().getHeight()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float bleedMarginX = prodParam.getProduction().getPage().getBleedMarginHorizontal()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
		float bleedMarginY = prodParam.getProduction().getPage().getBleedMarginVertical()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).floatValue();
		// The bleed plane grows the cut rect by the margins on every side, e.g. width 3000, height
		// 2000, margin 30 gives bleed (-30,-30,3030,2030), cut (0,0,3000,2000) and safe
		// (30,30,2970,1970).
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedMarginX,
				-bleedMarginY, width + bleedMarginX, height + bleedMarginY)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0f, 0f, width,
				height)));

		float safeX = computeSafeX(bleedMarginX);
		float safeY = computeSafeY(bleedMarginY);

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeX, safeY,
				width - safeX, height - safeY)));

		// Runs last, because addLayout and its fallback read the bounds of the planes created
		// above.
		addLayout(orientation);
	}

	private void addLayout(UtilWDYPPM.Orientation orientation) {
		try {
			RectF rectCut = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageCut);
			RectF rectSave = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageSafe);
			RectF rectbleed = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed);

			boolean is50x75 = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.Size50x75);
			// is50x75 also counts as a non standard size, so 50x75 articles take the non standard
			// branch.
			boolean isNoStandardSize = is50x75
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size40x60)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size60x80)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size50x60)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size40x50)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size60x90)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size40x80);
			boolean isQuad = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.Size40x40)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size50x50)
					|| resources.getArticleProvider()
							.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
							.contains(ArticleCategory.Size60x60);

			boolean isWallDecoPSQuadradic = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.WallDecoQuadradic);
			boolean isWallDecoPS20x60 = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.WallDeco20x60);
			boolean isWallDecoPS20x80 = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.WallDeco20x80);
			boolean isWallDecoPS30x90 = resources.getArticleProvider()
					.getArticleCategories(Integer.valueOf(ppm.getArticleId()))
					.contains(ArticleCategory.WallDeco30x90);

			// Flags are tested in this order and the first match wins, so an article that is both
			// non standard and square gets canvas_landscape_122; with no match canvas_landscape_28
			// is used.
			Template temp = null;
			if (isNoStandardSize) {
				temp = resources.getLayoutProvider().getTemplateById("canvas_landscape_122");
			} else if (isQuad) {
				temp = resources.getLayoutProvider().getTemplateById("canvas_quad_69");
			} else if (isWallDecoPS20x60) {
				temp = resources.getLayoutProvider().getTemplateById("photoscreen_20x60_3_1");
			} else if (isWallDecoPS30x90) {
				temp = resources.getLayoutProvider().getTemplateById("photoscreen_30x90_3_1");
			} else if (isWallDecoPS20x80) {
				temp = resources.getLayoutProvider().getTemplateById("photoscreen_20x80_4_1");
			} else if (isWallDecoPSQuadradic) {
				temp = resources.getLayoutProvider().getTemplateById("canvas_quad_01");
			} else {
				temp = resources.getLayoutProvider().getTemplateById("canvas_landscape_28");
			}

			if (temp != null) {

				// The provider accepts every template area, and the empty resetMatrix keeps each
				// image matrix as the template set it.
				UtilEditor.setTemplate(ppm, GroupId.Cover, null, temp, null, new UtilEditor.TemplateProvider() {

					@Override
					public boolean isAreaInPlane(Area area, RectF planeFrame) {
						// every template area is accepted
						return true;
					}

				}, rectCut, rectSave, rectbleed, orientation, new UtilEditor.MatrixOperations() {

					@Override
					public void resetMatrix(Area area) {
						// do not do anything, keep matrix
					}
				});
			} else {
				// A template id the provider cannot resolve leads to a single image area over the
				// bleed plane.
				addFullPageLayout();
			}
		} catch (Exception e) {
			// Any exception from the category lookups, the id parsing, the template lookup or
			// setTemplate also ends in the full-page layout.
			addFullPageLayout();
		}

	}

	/**
	 * Adds one image area in the USER sub group that covers the whole bleed plane, so the bleed
	 * plane must already exist.
	 */
	private void addFullPageLayout() {
		RectF bleed = ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed);
		Area area = ppm.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image);
		AreaImage image = area.getAbstraction(AreaImage.class);
		image.setLeft(bleed.left);
		image.setTop(bleed.top);
		image.setWidth(bleed.width());
		image.setHeight(bleed.height());
	}

	public void changeArticleId(int articleId, boolean scaleCenteredLayout) {
		// Both size categories are used only for the log line, and their lookup can throw before
		// anything changes.
		ArticleCategory oldCat = getSizeCategory(ppm.getArticleIdAsInt());
		ArticleCategory newCat = getSizeCategory(articleId);
		try {
			Logger log = LoggerFactory.getLogger(getClass());
			log.info("trying to change Poster Size");
			ConstructionManualPoster prodParam = resources.getConstructionManualsProvider()
					.getConstructionManualPoster(articleId);
			// Planes are changed before the article id, so a failed manual lookup leaves the old
			// id and planes in place.
			applyNewParams(prodParam, scaleCenteredLayout);
			ppm.setArticleId("" + articleId);
			log.info("changed from {} to {}", oldCat, newCat);
		} catch (EntityNotFoundException e) {
			throw new WallDecoEditorException(e);
		}
	}

	private void applyNewParams(ConstructionManualPoster prodParamNew, boolean allowScaling) {
		// The old cut must be read before the planes are overwritten, since the scale factors
		// depend on it.
		Rect oldCut = ppm.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();

		float width = (float) prodParamNew.getProduction().getPage().getWidth()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float height = (float) prodParamNew.getProduction().getPage().getHeight()
				.getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float bleedMarginX = (float) prodParamNew.getProduction().getPage()
				.getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float bleedMarginY = (float) prodParamNew.getProduction().getPage()
				.getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// assuming simple scale
		float scaleX = width / oldCut.getWidth();
		// For example an old cut width of 3000 and a new width of 4000 give scaleX 1.333, so an
		// area at left 300 with width 600 moves to left 400 with width 800.
		float scaleY = height / oldCut.getHeight();

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0f, 0f, width,
				height)));

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedMarginX,
				-bleedMarginY, width + bleedMarginX, height + bleedMarginY)));
		float safeX = computeSafeX(bleedMarginX);
		float safeY = computeSafeY(bleedMarginY);

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeX, safeY,
				width - safeX, height - safeY)));
		// Without scaling, areas keep their absolute positions and may end up outside the new
		// planes.
		if (allowScaling) {
			// simply scale all objects with fractions of new values
			for (Area aa : ppm.getGroup(GroupId.Cover).getSortedAreas()) {
				RectF r = new RectF();
				aa.get(r);

				aa.setTop(r.top * scaleY);
				aa.setHeight(r.height() * scaleY);

				aa.setLeft(r.left * scaleX);
				aa.setWidth(r.width() * scaleX);
				if (aa.hasAbstraction(AreaImage.class)) {
					AreaImage areaImage = aa.getAbstraction(AreaImage.class);
					float[] mat = new float[9];
					areaImage.getImageMatrix(mat);
					Matrix init = new Matrix(mat);
					// Post-scaling the image matrix by the same factors keeps the image content
					// aligned with its rescaled area.
					init.postScale(scaleX, scaleY);
					init.getValues(mat);
					areaImage.setImageMatrix(mat);
				}
			}
		}
		// re-create background for the new dimensions
		setProductionBackground(null);

		// Replaced last, so prodParam and the planes stay consistent even if an earlier step
		// throws.
		this.prodParam = prodParamNew;
	}

	/**
	 * Returns the first category in list order that is not Poster, or null when the list is empty
	 * or holds only Poster.
	 */
	private ArticleCategory getSizeCategory(int articleId) {
		try {
			List<ArticleCategory> cats = resources.getArticleProvider().getArticleCategories(
					articleId);
			for (ArticleCategory ac : cats) {
				if (ac != ArticleCategory.Poster) {
					return ac;
				}
			}
			return null;

		} catch (EntityNotFoundException e) {
			throw new WallDecoEditorException(e);
		}

	}

	/**
	 * Replaces the production background area with one covering the bleed plane.
	 * 
	 * @param backgroundId
	 *            the background to use; if null, the background of an existing production
	 *            background area is reused
	 * @return the ids of the added areas, empty if no background was set
	 */
	public List<String> setProductionBackground(Id backgroundId) {
		if (ppm.hasArea(PRODUCTION_BACKGROUND)) {
			if (backgroundId == null) {
				// can remove old background, but keep information
				backgroundId = ppm.getArea(PRODUCTION_BACKGROUND)
						.getAbstraction(AreaProductionBackground.class).getBackground();
			}
			// Removing before adding keeps at most one area under the fixed id.
			ppm.removeArea(PRODUCTION_BACKGROUND);
		}
		// With no id given and no previous background, nothing is added and an empty list is
		// returned.
		if (backgroundId == null) {
			return new ArrayList<String>(0);
		}
		Area bg = ppm.addArea(GroupId.Cover, SubGroupId.USER(), PRODUCTION_BACKGROUND,
				AreaType.ProductionBackground);

		AreaProductionBackground proxy = bg.getAbstraction(AreaProductionBackground.class);
		proxy.setBackground(backgroundId);

		proxy.setAlignment(BackgroundAlignment.CENTER2);

		// The area takes the bleed bounds current at call time, so it must be called after any
		// plane change.
		proxy.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));

		ArrayList<String> af = new ArrayList<String>(1);
		af.add(bg.getId());
		return af;

	}

	/**
	 * Returns the name of the background's path, or null when there is no production background
	 * area or it holds no background.
	 */
	public String getBackgroundId() {
		if (ppm.hasArea(PRODUCTION_BACKGROUND)) {
			AreaProductionBackground bg = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(
					AreaProductionBackground.class);
			if (bg.getBackground() != null) {
				return bg.getBackground().toPath().getName();
			}
		}
		return null;
	}

	/**
	 * Reads the safe plane, not the cut plane, of the given group; getBottom does the same.
	 */
	public float getRight(GroupId groupId) {
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).right;
	}

	public float getBottom(GroupId groupId) {
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).bottom;
	}

	public ProjectDocumentWallDeco getDocument() {
		return ppm;
	}

	public ConstructionManualPoster getConstructionManual() {
		return prodParam;
	}

	public CWResources getResources() {
		return resources;
	}

	@Override
	public Iterator<Group> iterator() {
		return getGroups().iterator();
	}

	public List<Group> getGroups() {
		ArrayList<Group> retth = new ArrayList<Group>(ppm.getGroups());
		// Sorting works on a new list and orders groups by descending logical page number.
		Collections.sort(retth, new Comparator<Group>() {

			@Override
			public int compare(Group lhs, Group rhs) {
				return rhs.getId().getLogicalPageNumber() - lhs.getId().getLogicalPageNumber();
			}
		});
		return retth;
	}

	/**
	 * Calculates the safe area inset, currently equal to the bleed margin.
	 * 
	 * @param bleedMargin
	 * @return
	 */
	private float computeSafeX(float bleedMargin) {
		return bleedMargin;
	}

	/**
	 * With the safe inset equal to the bleed margin, the safe plane is the cut rect shrunk by the
	 * same amount the bleed plane grows it.
	 */
	private float computeSafeY(float bleedMargin) {
		return bleedMargin;
	}

	@Override
	public void setModel(ProjectDocumentWallDeco model) {
		// Only the document is replaced, so prodParam still describes the article of the previous
		// document.
		ppm = model;

	}

	/**
	 * Unchecked, so the methods that wrap EntityNotFoundException in it need no throws clause.
	 */
	public static class WallDecoEditorException extends RuntimeException {

		private static final long serialVersionUID = 844194744045804838L;

		public WallDecoEditorException() {
			super();
		}

		public WallDecoEditorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public WallDecoEditorException(String detailMessage) {
			super(detailMessage);
		}

		public WallDecoEditorException(Throwable throwable) {
			super(throwable);
		}

	}

}
