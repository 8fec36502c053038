/*
 * Builds and edits advent calendar documents, which have a single cover group. The static
 * factories look up the construction manual for an article id. edit wraps an existing document.
 * create checks the article's categories, stamps a new document with its article id and versions,
 * and then lays out the cut, bleed and safe planes plus one full-bleed image area. changeArticleId
 * loads another manual, rebuilds those planes, can rescale every cover area and image matrix by
 * the ratio of new to old trimmed size, and then re-creates the production background area. Failed
 * lookups surface as the unchecked AdventCalendarEditorException.
 */
package de.brilaro.cewe.adventcalendar;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.skia.Matrix;

import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar.ConstructionManualAdventCalendar;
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

/**
 * Iterating the editor yields the document's groups in the order that getGroups produces, highest
 * logical page number first.
 */
public class AdventCalendarEditor implements Iterable<Group>, ModelEditor<ProjectDocumentAdventCalendar>{
	/**
	 * Fixed area id shared by setProductionBackground and getBackgroundId; the area under this id
	 * is removed before a new one is added, so repeated calls replace the background rather than
	 * stack it.
	 */
	private static final String						PRODUCTION_BACKGROUND	= "PRODUCTION_BACKGROUND";

	private CWResources								resources;

	private ProjectDocumentAdventCalendar			ppm;

	/**
	 * Construction manual for the current article; applyNewParams replaces it only after the new
	 * planes have been written.
	 */
	private ConstructionManualAdventCalendar			prodParam;

	/**
	 * Only stores its arguments; callers go through edit or create, which fetch the manual for the
	 * document's article id first.
	 */
	private AdventCalendarEditor(CWResources cwResources, ProjectDocumentAdventCalendar document, ConstructionManualAdventCalendar productionparamaters)
			throws EntityNotFoundException
	{
		this.resources = cwResources;

		this.ppm = document;
		this.prodParam = productionparamaters;
	}

	/**
	 * Leaves the document unchanged; a missing manual for its numeric article id becomes an
	 * AdventCalendarEditorException.
	 */
	public static AdventCalendarEditor edit(CWResources cwResources, ProjectDocumentAdventCalendar document)
			throws AdventCalendarEditorException
	{
		try {
			int articleId = document.getArticleIdAsInt();
			ConstructionManualAdventCalendar prodParam = cwResources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
			return new AdventCalendarEditor(cwResources, document, prodParam);
		} catch(EntityNotFoundException e) {
			throw new AdventCalendarEditorException(e);
		}
	}

	/**
	 * Steps run in order: category check, manual lookup, empty document, then layout. An article
	 * without the AdventCalendar category fails with IllegalArgumentException, and any exception
	 * from building or laying out the editor, including IOException, is wrapped.
	 */
	public static AdventCalendarEditor create(CWResources cwResources, int articleId, UtilWDYPPM.Orientation orientation) throws AdventCalendarEditorException {
		List<ArticleCategory> cats;
		try {
			cats = cwResources.getArticleProvider().getArticleCategories(articleId);
		} catch(EntityNotFoundException e) {
			throw new AdventCalendarEditorException(e);
		}
		if(!cats.contains(ArticleCategory.AdventCalendar)) {
			throw new IllegalArgumentException("can only create adventcalendar");
		}

		ConstructionManualAdventCalendar prodParam;
		try {
			prodParam = cwResources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
		} catch(EntityNotFoundException e) {
			throw new AdventCalendarEditorException(e);
		}
		ProjectDocumentAdventCalendar document = ProjectDocumentAdventCalendar.createEmpty();
		// The article id is stored as a decimal string and read back through getArticleIdAsInt.
		document.setArticleId("" + articleId);
		document.setVersionModel(1);
		document.setVersionSpecification(prodParam.getVersion());
		try {
			AdventCalendarEditor editor = new AdventCalendarEditor(cwResources, document, prodParam);
			editor.initEmpty(orientation);
			return editor;
		} catch(Exception e) {
			throw new AdventCalendarEditorException(e);
		}
	}

	/**
	 * Adds the Cover group with one subgroup for each SubGroupId value, then derives all planes in
	 * tenths of a millimetre; for example, width 2000 with bleed 30 and safe margin 50 gives a
	 * bleed rect from -30 to 2030 and a safe rect from 50 to 1950 horizontally.
	 */
	private void initEmpty(UtilWDYPPM.Orientation orientation) throws EntityNotFoundException, IOException {

		ppm.addGroup(GroupId.Cover);
		for(SubGroupId subGroupId : SubGroupId.values()) {
			ppm.addSubGroup(GroupId.Cover, subGroupId);
		}

		// geschnittene Seite
		float wTrimming = (float) prodParam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float hTrimming = (float) prodParam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// Beschnittzugabe

		float bleedMarginHorizontal = (float) prodParam.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float bleedMarginVertical = (float) prodParam.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// Sichere Zone
		float safeMarginHorizontal = (float) prodParam.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float safeMarginVertical = (float) prodParam.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();


		// The cut plane starts at the origin, the bleed plane grows outward by the bleed margins
		// and the safe plane shrinks inward, so with non-negative margins the three rects are
		// nested.
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, wTrimming, hTrimming)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedMarginHorizontal, -bleedMarginVertical, wTrimming + bleedMarginHorizontal, hTrimming + bleedMarginVertical)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeMarginHorizontal, safeMarginVertical, wTrimming - safeMarginHorizontal, hTrimming - safeMarginVertical)));

		// The starting image area covers the bleed bounds, so a picture reaches past the trimmed
		// edge; it must follow putPlane because getPlaneBounds reads the bleed plane just written.
		ppm.addArea(GroupId.Cover, SubGroupId.USER(), AreaType.Image).set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));

	}

	/**
	 * Both size categories are resolved before anything changes and are used only for logging. If
	 * either category lookup or the manual lookup fails, the exception is thrown before the
	 * document is touched. The article id string is updated only after the new parameters have
	 * been applied.
	 */
	public void changeArticleId(int articleId, boolean rescaleAreas) {
		int current = ppm.getArticleIdAsInt();
		ArticleCategory oldCat = getSizeCategory(current);
		ArticleCategory newCat = getSizeCategory(articleId);

		try {
			LoggerFactory.getLogger(getClass()).info("trying to change AdventCalendar Size");
			ConstructionManualAdventCalendar prodparam = resources.getConstructionManualsProvider().getConstructionManualAdventCalendar(articleId);
			applyNewParams(prodparam, rescaleAreas);
			ppm.setArticleId("" + articleId);
			LoggerFactory.getLogger(getClass()).info("changed from {} to {}", oldCat, newCat);

		} catch(EntityNotFoundException e) {
			throw new AdventCalendarEditorException(e);
		}
	}

	private void applyNewParams(ConstructionManualAdventCalendar prodparam, boolean rescaleAreas) {

		// The old cut size must be read before putPlane overwrites it, because the scale factors
		// are computed from it.
		Rect oldTrimmSize = ppm.getPlane(GroupId.Cover, PlaneType.SinglePageCut).getInset();

		// geschnittene Seite
		float wTrimming = (float) prodparam.getProduction().getPage().getWidth().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float hTrimming = (float) prodparam.getProduction().getPage().getHeight().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// Beschnittzugabe

		float bleedMarginHorizontal = (float) prodparam.getProduction().getPage().getBleedMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float bleedMarginVertical = (float) prodparam.getProduction().getPage().getBleedMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// Sichere Zone
		float safeMarginHorizontal = (float) prodparam.getProduction().getPage().getSafeMarginHorizontal().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();
		float safeMarginVertical = (float) prodparam.getProduction().getPage().getSafeMarginVertical().getAs(Scalar.UnitLength.TenthsOfAMillimeter).getValue();

		// Factors map the old trimmed size onto the new one; for example, old width 2000 and new
		// width 3000 give scX 1.5, so an area at left 100 with width 400 moves to left 150 with
		// width 600.
		float scX = wTrimming / oldTrimmSize.getWidth();
		float scY = hTrimming / oldTrimmSize.getHeight();

		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageCut, new Plane(new RectF(0, 0, wTrimming, hTrimming)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageBleed, new Plane(new RectF(-bleedMarginHorizontal, -bleedMarginVertical, wTrimming + bleedMarginHorizontal, hTrimming + bleedMarginVertical)));
		ppm.putPlane(GroupId.Cover, PlaneType.SinglePageSafe, new Plane(new RectF(safeMarginHorizontal, safeMarginVertical, wTrimming - safeMarginHorizontal, hTrimming - safeMarginVertical)));

		// Every cover area is scaled about the cut page's origin, so positions and sizes keep
		// their proportions relative to the trimmed page.
		if(rescaleAreas) {
			List<Area> areas = ppm.getGroup(GroupId.Cover).getSortedAreas();
			for(Area a : areas) {
				RectF box = new RectF();
				a.get(box);
				a.setTop(box.top * scY);
				a.setHeight(box.height() * scY);
				a.setLeft(box.left * scX);
				a.setWidth(box.width() * scX);
				// The image matrix is a 3x3 transform held in 9 floats; postScale applies the same
				// factors after the existing transform, so the picture follows its rescaled box.
				if(a.hasAbstraction(AreaImage.class)) {
					AreaImage ai = a.getAbstraction(AreaImage.class);
					float[] mat = new float[9];
					ai.getImageMatrix(mat);
					Matrix matrix = new Matrix(mat);
					matrix.postScale(scX, scY);
					matrix.getValues(mat);
					ai.setImageMatrix(mat);
				}
			}
		}

		// Passing null keeps the current background id but rebuilds its area against the new bleed
		// bounds; if no background exists, nothing is added.
		setProductionBackground(null);

		prodParam = prodparam;
	}

	/**
	 * Returns the first category that is not Poster, in the provider's order, or null when the
	 * list is empty or holds only Poster; a failed lookup becomes AdventCalendarEditorException.
	 */
	private ArticleCategory getSizeCategory(int articleId) {
		try {
			List<ArticleCategory> cats = resources.getArticleProvider().getArticleCategories(articleId);
			for(ArticleCategory cat : cats) {
				if(cat != ArticleCategory.Poster) {
					return cat;
				}
			}
			return null;
		} catch(EntityNotFoundException e) {
			throw new AdventCalendarEditorException(e);
		}
	}

	/**
	 * A non-null id replaces any existing background. Null reuses the id of the existing
	 * background so that its area is re-created with the current bleed bounds and centred
	 * alignment. Returns a list holding the new area's id, or an empty list when no area was
	 * added.
	 */
	public List<String> setProductionBackground(Id background) {
		if(ppm.hasArea(PRODUCTION_BACKGROUND)) {
			if(background == null)
				background = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class).getBackground();
			ppm.removeArea(PRODUCTION_BACKGROUND);

		}

		if(background != null) {
			Area area = ppm.addArea(GroupId.Cover, SubGroupId.USER(), PRODUCTION_BACKGROUND, AreaType.ProductionBackground);
			AreaProductionBackground abstraction = area.getAbstraction(AreaProductionBackground.class);

			abstraction.setBackground(background);
			abstraction.setAlignment(BackgroundAlignment.CENTER2);

			abstraction.getArea().set(ppm.getPlaneBounds(GroupId.Cover, PlaneType.SinglePageBleed));

			List<String> keeps = new ArrayList<>(1);
			keeps.add(area.getId());
			return keeps;
		} else {
			return new ArrayList<String>(0);
		}
	}

	/**
	 * Returns the last name segment of the background's path, or null when there is no background
	 * area or it holds no background.
	 */
	public String getBackgroundId() {
		String result = null;
		if(ppm.hasArea(PRODUCTION_BACKGROUND)) {
			AreaProductionBackground abstraction = ppm.getArea(PRODUCTION_BACKGROUND).getAbstraction(AreaProductionBackground.class);
			if(abstraction.getBackground() != null) {
				result = abstraction.getBackground().toPath().getName();
			}
		}
		return result;
	}



	/**
	 * Right edge of the group's safe plane, in the same tenths-of-a-millimetre units as the
	 * layout.
	 */
	public float getRight(GroupId groupId) {
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).right;
	}

	public float getBottom(GroupId groupId) {
		return ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe).bottom;
	}

	public ProjectDocumentAdventCalendar getDocument() {
		return ppm;
	}

	public ConstructionManualAdventCalendar getConstructionManual() {
		return prodParam;
	}


	public CWResources getResources() {
		return resources;
	}

	@Override
	public Iterator<Group> iterator() {
		return getGroups().iterator();
	}

	/**
	 * Sorts a copy of the model's groups by descending logical page number (o2 minus o1), so the
	 * model's own list is not reordered.
	 */
	public List<Group> getGroups() {
		List<Group> l = new ArrayList<>(ppm.getGroups());
		Collections.sort(l, new Comparator<Group>() {
			@Override
			public int compare(Group o1, Group o2) {
				return o2.getId().getLogicalPageNumber() - o1.getId().getLogicalPageNumber();
			}
		});
		return l;
	}

	@Override
	public void setModel(ProjectDocumentAdventCalendar model) {
		this.ppm = model;
	}

	/**
	 * Indicates that an unexpected error occurred while fetching or manipulating the document.
	 */
	public static class AdventCalendarEditorException extends RuntimeException {
		private static final long serialVersionUID = 844194744045804838L;

		public AdventCalendarEditorException() {
		}

		public AdventCalendarEditorException(String message, Throwable cause) {
			super(message, cause);
		}

		public AdventCalendarEditorException(String message) {
			super(message);
		}

		public AdventCalendarEditorException(Throwable cause) {
			super(cause);
		}
	}
}
