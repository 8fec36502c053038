/*
 * Creates and updates calendar project documents. create builds an empty calendar from an
 * article's construction manual and a design, edit wraps an existing document, and updateCalendar
 * regenerates the calendar SVG of the cover and of each month page when the settings change.
 * Generated SVGs are written into the FOLDER_SVG_UPDATED container under a hash of every input
 * that shapes them, so pages whose inputs are unchanged reuse the stored file. SVG templates and
 * CSS come from the resources' asset data source and are kept in static caches shared by all
 * instances. When the start month or style changes, month groups are rotated and text colors
 * adjusted to follow.
 */
package de.brilaro.cewe.calendar;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.torviria.xsvg.xml.DOMFactory;
import de.brilaro.cewe.ModelEditor;
import de.brilaro.cewe.mps.calendar.SVGBuilder;
import de.brilaro.cewe.ppm.UtilEditor;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarPageV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.text.UtilText;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Holds one calendar document and the construction manual of its article. Instances come only from
 * edit or create because the constructor is private.
 */
public class CalendarEditor implements Iterable<Group>, ModelEditor<ProjectDocumentCalendar> {

	/**
	 * Static, so every editor shares it: maps an asset path to its CSS text. It is only accessed
	 * while holding its own lock, and no entry is ever removed.
	 */
	private final static Map<String, String> mCssCache = new HashMap<>();
	/**
	 * Static cache of parsed templates keyed by asset path. The stored documents only serve as
	 * masters, and callers always receive deep clones of them.
	 */
	private final static Map<String, Document> mDocumentCache = new HashMap<>();
	private SVGBuilder mSvgBuilder = new SVGBuilder();
	/**
	 * Name of the data-source container that receives generated SVGs; createOrReuseSVG looks files
	 * up there by hash.
	 */
	public static final String FOLDER_SVG_UPDATED = ".svg_updated";
	private CWResources resources;
	private ProjectDocumentCalendar ppm;
	/**
	 * Construction manual for the article; it supplies the planes and the page count used by
	 * initEmpty.
	 */
	private ConstructionManualCalendar prodParam;

	private CalendarEditor(CWResources resources, ProjectDocumentCalendar ppm, ConstructionManualCalendar prodParam) throws EntityNotFoundException {
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;
	}

	/**
	 * Looks up the construction manual by the document's article id, and a missing manual surfaces
	 * as CalendarEditorException. The document itself is used as given.
	 */
	public static CalendarEditor edit(CWResources resources, ProjectDocumentCalendar ppm) throws CalendarEditorException {
		try {
			int articleId = ppm.getArticleIdAsInt();
			ConstructionManualCalendar prodParam = resources.getConstructionManualsProvider().getConstructionManualCalendar(articleId);
			return new CalendarEditor(resources, ppm, prodParam);
		} catch (EntityNotFoundException e) {
			throw new CalendarEditorException(e);
		}
	}

	/**
	 * Only articles in the Calendar category are accepted; any other article raises an unwrapped
	 * IllegalArgumentException. The new document gets model version 1 and the manual's
	 * specification version, then initEmpty fills it, and any failure there is wrapped in
	 * CalendarEditorException. No SVG is produced here; that happens in updateCalendar.
	 */
	public static CalendarEditor create(CWResources resources, int articleId, String title, CalendariumSettings settings) throws CalendarEditorException {
		ConstructionManualCalendar prodParam;

		// initEmpty changes the settings it receives (setDesignStyleForAll), so it gets the result
		// of CalendariumSettings.copy instead of the caller's object.
		CalendariumSettings copy = CalendariumSettings.copy(settings);

		try {
			if (!resources.getArticleProvider().getArticleCategories(articleId).contains(ArticleCategory.Calendar)) {
				throw new IllegalArgumentException("can only create calendars");
			}

			prodParam = resources.getConstructionManualsProvider().getConstructionManualCalendar(articleId);
		} catch (EntityNotFoundException e) {
			throw new CalendarEditorException(e);
		}

		ProjectDocumentCalendar ppm = ProjectDocumentCalendar.createEmpty();
		ppm.setArticleId("" + articleId);
		ppm.setVersionModel(1);
		ppm.setVersionSpecification(prodParam.getVersion());
		try {
			CalendarEditor editor = new CalendarEditor(resources, ppm, prodParam);
			editor.initEmpty(title, copy);
			return editor;
		} catch (Exception e) {
			throw new CalendarEditorException(e);
		}
	}

	/**
	 * Iteration includes the cover and follows logical page order.
	 */
	@Override
	public Iterator<Group> iterator() {
		return getGroups(true).iterator();
	}

	/**
	 * Copy of the groups, sorted by logical page number
	 */
	public List<Group> getGroups(boolean includeCoverPage) {
		// Sorting works on a new list, so the document's own group order is untouched.
		List<Group> groups = new ArrayList<>(ppm.getGroups());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group group, Group group2) {
				return group.getId().getLogicalPageNumber() - group2.getId().getLogicalPageNumber();
			}
		});
		// Relies on the cover having the lowest logical page number, which puts it at index 0
		// after sorting. On a document without groups, remove(0) throws IndexOutOfBoundsException.
		if (!includeCoverPage)
			groups.remove(0);
		return groups;
	}

	/**
	 * Initializes the ppm with all needed structures to form a valid calendar (more or less) completely empty. year and
	 * begin of year and locale are also initialized
	 */
	private void initEmpty(String title, CalendariumSettings settings) throws ProjectDocument.ValidationException, EntityNotFoundException {

		// The three planes come from the construction manual and are put with a null group, then
		// connected to every page below. getDPlaneByType throws if the manual lacks one of them.
		ppm.putPlane(null, PlaneType.SinglePageCut, new Plane(getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageCut).asRectF()));
		ppm.putPlane(null, PlaneType.SinglePageBleed, new Plane(getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageBleed).asRectF()));
		ppm.putPlane(null, PlaneType.SinglePageSafe, new Plane(getDPlaneByType(prodParam.getPlanes(), PlaneType.SinglePageSafe).asRectF()));

		DS_CalendarV1 style = getCWResources().getStyleProvider().getDesignStyleCalendar(settings.getDesignId());
		// Style choice: without a custom default style, the first default style that has a
		// background color wins; otherwise the first style whose name equals the custom name. If
		// nothing matches, s stays null and s.getName() fails with NullPointerException, so the
		// design must provide such a style.
		DS_CalendarStyleV1 s = null;
		if (settings.getCustomDefaultStyle() == null) {
			for (DS_CalendarStyleV1 ds : style.getDefaultStyles()) {
				if (ds.getColorBg() != null){
					s = ds;
					break;
				}
			}
		} else {
			for (DS_CalendarStyleV1 ds : style.getAllStyles()) {
				if (ds.getName().equals(settings.getCustomDefaultStyle())) {
					s = ds;
					break;
				}
			}
		}
		settings.setDesignStyleForAll(s.getName());
		// Page 0 becomes the cover and pages 1 to n-1 become months via GroupId.getMonth(i). For
		// example, a manual with 13 pages yields the cover plus months 1 to 12, which is the range
		// updateMonths and shiftGroupIdsOfMonthsLeft work on.
		for (int i = 0, n = prodParam.getPages(); i < n; ++i) {
			Group group;
			if (i == 0) {
				group = ppm.addGroup(GroupId.Cover);
			} else {
					group = ppm.addGroup(GroupId.getMonth(i));
			}
			for (SubGroupId subGroupId : SubGroupId.values()) {
				ppm.addSubGroup(group.getId(), subGroupId);
			}

			ppm.connectPlane(group.getId(), PlaneType.SinglePageCut);
			ppm.connectPlane(group.getId(), PlaneType.SinglePageBleed);
			ppm.connectPlane(group.getId(), PlaneType.SinglePageSafe);
			addStandardCalendarAreas(ppm, group.getId(), settings, style, s, title);
		}
		// Settings are stored last, after every group exists, with the chosen style applied to all
		// groups.
		ppm.setSettings(settings);
	}

	private void addStandardCalendarAreas(ProjectDocument ppm, GroupId groupId, CalendariumSettings settings, DS_CalendarV1 style, DS_CalendarStyleV1 designStyle, String title)
			throws ProjectDocument.ValidationException, EntityNotFoundException {

		// Cover and month pages take different default layouts from the design.
		DS_CalendarPageV1 page;
		switch (groupId) {
			case Cover:
				page = style.getDefaultCoverPage();
				break;

			default:
				page = style.getDefaultNormalPage();
				break;
		}
		// The template is looked up by the file name of the page's layout path.
		Template tpl = getCWResources().getLayoutProvider().getTemplateById(UtilFile.getName(page.getLayout()));

		// The calendarium area spans the bleed inset of the page and goes into the background
		// subgroup. It is then locked against moving, resizing, rotating and removal.
		final Rect coverRect = ppm.getPlane(groupId, PlaneType.SinglePageBleed).getInset();
		Area svgCalendariumSquare = ppm.addArea(groupId, SubGroupId.BACKGROUND(), AreaType.SVGCalendarium);
		svgCalendariumSquare.setWidth(coverRect.getWidth());
		svgCalendariumSquare.setHeight(coverRect.getHeight());
		svgCalendariumSquare.setLeft(coverRect.getLeft());
		svgCalendariumSquare.setTop(coverRect.getTop());

		svgCalendariumSquare.getMarkerHelper().setFixedRemovalContent(true);
		svgCalendariumSquare.getMarkerHelper().setFixedRotation(true);
		svgCalendariumSquare.getMarkerHelper().setFixedTopLeft(true);
		svgCalendariumSquare.getMarkerHelper().setFixedWidthHeight(true);

		svgCalendariumSquare.getMarkerHelper().setFixedRemovalArea(true);

		// Applies the layout template inside the bleed rect, with the safe plane's bounds passed
		// alongside. The provider accepts every area regardless of position, and the matrix reset
		// does nothing.
		UtilEditor.setTemplate(ppm, groupId, null, tpl, null, new UtilEditor.TemplateProvider() {
			@Override
			public boolean isAreaInPlane(Area area, RectF rectF) {
				return true;
			}
		}, coverRect.asRectF(), ppm.getPlaneBounds(groupId, PlaneType.SinglePageSafe), coverRect.asRectF(), UtilWDYPPM.Orientation.DEFAULT, new UtilEditor.MatrixOperations() {
			@Override
			public void resetMatrix(Area area) {

			}
		});

		Group group = ppm.getGroup(groupId);
		// After the template is applied, every area is made removable again, and image areas are
		// fixed in position, size and rotation.
		List<Area> sortedAreaList = group.getSortedAreas();
		for (Area area : sortedAreaList) {
			area.getMarkerHelper().setFixedRemovalArea(false);
			if (area.hasAbstraction(AreaImage.class)) {
				area.getMarkerHelper().setFixedRotation(true);
				area.getMarkerHelper().setFixedTopLeft(true);
				area.getMarkerHelper().setFixedWidthHeight(true);
				area.getMarkerHelper().setFixedRemovalArea(false);
			}
			if (area.hasAbstraction(AreaHtml.class)) {
				// Only the cover's text areas get the title and the cover font; text areas on
				// month pages stay as the template made them.
				if (groupId != GroupId.Cover) {
					continue;
				}
				AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
				areaHtml.setAutomaticallyManagedTextSize(true);
				HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
				htmlTextEditorPPM.setText(title);

				// A suffix on the font name selects weight and slant and is then stripped. For
				// example, "Foo-BoldItalic" gives family "Foo" with bold weight and italic slant,
				// while "-medium" and "-normal" map to the upright normal face. A name without a
				// known suffix is used whole.
				String fontFamilyGuide = style.getFontFamilyCover();
				FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;
				FontStyle.Weight weight = FontStyle.Weight.NORMAL_WEIGHT;

				boolean hasSuffixGuide = false;
				if (fontFamilyGuide != null) {
					if (fontFamilyGuide.toLowerCase().endsWith("-bold")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.BOLD_WEIGHT;
						hasSuffixGuide = true;
					} else if (fontFamilyGuide.toLowerCase().endsWith("-italic")) {
						slant = FontStyle.Slant.ITALIC_SLANT;
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						hasSuffixGuide = true;
					} else if (fontFamilyGuide.toLowerCase().endsWith("-bolditalic")) {
						slant = FontStyle.Slant.ITALIC_SLANT;
						weight = FontStyle.Weight.BOLD_WEIGHT;
						hasSuffixGuide = true;
					} else if (fontFamilyGuide.toLowerCase().endsWith("-medium")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						hasSuffixGuide = true;
					} else if (fontFamilyGuide.toLowerCase().endsWith("-normal")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						hasSuffixGuide = true;
					}
					if (hasSuffixGuide) {
						fontFamilyGuide = fontFamilyGuide.substring(0, fontFamilyGuide.lastIndexOf("-"));
					}
				}
				// Resolving the cover typeface makes a missing font abort the creation, except for
				// preview settings, where the error is ignored.
				try {
					ITypeface tf = SkiaGraphics.getInstance().getFontManager().getFontFamily(fontFamilyGuide).getTypeface(weight, slant);
				} catch (Exception ex) {
					if (!settings.isForPreview)
						throw ex;
				}

				// Text size and the auto-size maximum both come from the design's cover font size,
				// with the maximum truncated to int. The text color is the chosen style's first
				// text color.
				htmlTextEditorPPM.setTextSize(style.getFontSizeCover(), Unit.POINT);
				areaHtml.setMaxAutoTextSize((int) style.getFontSizeCover());
				htmlTextEditorPPM.setColor(Color.parseColor(designStyle.getColorText1()));
				htmlTextEditorPPM.invalidate();
			}
		}
	}

	public ProjectDocumentCalendar getDocument() {
		return ppm;
	}

	/**
	 * Replaces the edited document; prodParam is not reloaded for the new document.
	 */
	@Override
	public void setModel(ProjectDocumentCalendar documentCalendar) {
		setDocument(documentCalendar);
	}

	public void setDocument(ProjectDocumentCalendar calendar) {
		this.ppm = calendar;
	}

	/**
	 * Overload that never forces regeneration: unchanged settings return early and stored SVGs are
	 * reused.
	 */
	public void updateCalendar(DataSourceTransaction dsTx, CalendariumSettings settings, boolean forExport) throws CalendarEditorException {
		updateCalendar(dsTx, settings, false, forExport);
	}

	/**
	 * Creates the container named childName with DS.mkdirs and returns its path; a data-source
	 * error becomes Err.ErrException.
	 */
	static Path ensureChildContainer(DataSourceTransaction dsTx, String childName) throws Err.ErrException {
		Path tmp = Path.create(childName);

		Result<None, DSErr> none = DS.mkdirs(dsTx, tmp);
		if (!none.isOk()) {
			throw new Err.ErrException(none.getErr(), 0);
		}
		return tmp;
	}

	/**
	 * Regenerates the calendar for new settings. Without the force flag, the repaired old and new
	 * settings are hashed and compared, and equal hashes end the call with nothing rebuilt,
	 * although the new settings object is still stored. Any failure restores the document from the
	 * copy taken at the start and is rethrown as CalendarEditorException. The finally step clears
	 * the global DOMFactory resolver on every path, including the early return.
	 */
	public void updateCalendar(DataSourceTransaction dsTx, CalendariumSettings settings, boolean ignoreUnchangedOnForcedReload, boolean forExport) throws CalendarEditorException {
		// Ensure rollback without complicated things
		ProjectDocumentCalendar copy = ProjectDocumentCalendar.createCopy(ppm);
		try {

			// With a forced reload the given settings are stored first, so existingSettings below
			// is derived from them rather than from the previously stored ones.
			if(ignoreUnchangedOnForcedReload){
				ppm.setSettings(settings);
			}

			CalendariumSettings currentSettingsClone = repairSettings(CalendariumSettings.copy(settings));

			// existingSettings holds the old settings before they are replaced. updateMonths and
			// updateTextAreasColors use it to rotate months and to find text still in the old
			// color.
			CalendariumSettings existingSettings = repairSettings(ppm.getSettings());
			ppm.setSettings(currentSettingsClone);

			if (!ignoreUnchangedOnForcedReload && calcHash(existingSettings).equals(calcHash(currentSettingsClone))) {
				LoggerFactory.getLogger(getClass()).debug("nothing to update, settings are unchanged");
				return;
			}

			DS_CalendarV1 calendarStyle = getCWResources().getStyleProvider().getDesignStyleCalendar(currentSettingsClone.getDesignId());

			Path fOutFolder = ensureChildContainer(dsTx, FOLDER_SVG_UPDATED);

			// updateMonths rotates the month groups before generating them, so each new SVG is
			// assigned to its group after the rotation.
			updateCover(calendarStyle, dsTx, fOutFolder, ignoreUnchangedOnForcedReload, forExport);
			updateMonths(calendarStyle, dsTx, fOutFolder, existingSettings, ignoreUnchangedOnForcedReload, forExport);
			updateTextAreasColors(calendarStyle, existingSettings);

		} catch (Exception e) {
			// Restores the document contents from the copy, undoing partial group swaps, SVG
			// assignments and color changes.
			ppm.set(copy);
			throw new CalendarEditorException(e);
		} finally {
			DOMFactory.setResolver(null);
		}
	}

	/**
	 * Start years before 1970 are replaced by the current year from the default locale's calendar,
	 * itself clamped to at least 1970. The argument is changed in place and then returned.
	 */
	private CalendariumSettings repairSettings(CalendariumSettings settings) {
		if (settings.getStartYear() < 1970) {
			int systemYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
			if (systemYear < 1970) {
				systemYear = 1970;
			}
			settings.setStartYear(systemYear);
		}
		return settings;
	}

	private void updateCover(DS_CalendarV1 calendarStyle, DataSourceTransaction dataSourceTx, Path fOutFolder, boolean ignoreUnchangedOnForcedReload, boolean forExport) throws Exception {

		// Template path is the design path plus id plus "/" plus the cover layout plus ".svg". It
		// also enters the hash, so a changed layout yields a new file.
		String coverTemplate = calendarStyle.getPath() + calendarStyle.getId() + "/" + calendarStyle.getDefaultCoverPage().getLayout() + ".svg";

		//calculate some unique hash from existing or desired settings. If they are the same, we dont need to update
		CalendariumSettings settings = ppm.getSettings();
		// The hash covers everything that changes the cover output: template, locale, start month,
		// start year, design and cover style. It becomes the file name, so identical inputs map to
		// the same stored SVG.
		String cover = calcHash("cover", coverTemplate,
				settings.getLocale().toString(), settings.getStartMonth().toString(), "" + settings.getStartYear(), settings.getDesignId(), settings.getDesignStyle(GroupId.Cover).getStyleId());
		// A year of -1 and a null month are passed because the cover takes both from the settings
		// inside createOrReuseSVG.
		Path svg = createOrReuseSVG(dataSourceTx, fOutFolder, cover, calendarStyle, GroupId.Cover, -1, null, coverTemplate,ignoreUnchangedOnForcedReload, forExport);
		// The written file is resolved to its data-source id, which the calendarium area stores.
		// The get() calls on each result assume the file exists.
		Id id = DS.get(dataSourceTx,svg).get().get(DTId.class).get();
		setCalendarium(GroupId.Cover, id);
	}

	private void updateMonths(DS_CalendarV1 design, DataSourceTransaction dataSourceTx, Path fOutFolder, CalendariumSettings putSettings, boolean ignoreUnchangedOnForcedReload, boolean forExport) throws Exception {

		String monthTemplate = design.getPath() + design.getId() + "/" + design.getDefaultNormalPage().getLayout() + ".svg";
		// The internal settings are the new ones set by updateCalendar. reorderMonths rotates the
		// month groups from the old start month to this one before any SVG is assigned.
		CalendariumSettings existingSettings = ppm.getSettingsInternal();
		reorderMonths(putSettings, existingSettings, ppm);
		int monid = 0;

		// i walks twelve consecutive month indices from the start month; i % 12 picks the month
		// and i / 12 the year offset. For example, with start month id 10, i = 10 and 11 use
		// startYear, and i = 12 to 21 give months 0 to 9 of startYear + 1. monid runs 1 to 12, so
		// each result goes to the next month group.
		for (int i = existingSettings.getStartMonth().getId(); i < existingSettings.getStartMonth().getId() + 12; i++) {
			CalendariumSettings.Month mon = CalendariumSettings.Month.getById(i % 12);
			int year = existingSettings.getStartYear() + (i / 12);
			monid ++;
			GroupId groupId = GroupId.getMonth(monid);
			String mHash = calcHash("month", monthTemplate,
					existingSettings.getLocale().toString(), mon.toString(), "" + year, existingSettings.getDesignId(), existingSettings.getDesignStyle(groupId).getStyleId());
			Path svg = createOrReuseSVG(dataSourceTx, fOutFolder, mHash, design, groupId, year, mon, monthTemplate,ignoreUnchangedOnForcedReload, forExport);
			Id id = DS.get(dataSourceTx,svg).get().get(DTId.class).get();
			setCalendarium(groupId, id);
		}
	}

	/**
	 * Recolors html areas that are empty or still use the previous style's text color and returns their ids
	 */
	private List<String> updateTextAreasColors(DS_CalendarV1 design, CalendariumSettings putSettings) {

		List<String> changed = new ArrayList<>();
		for (Group group : ppm.getGroupsInternal()) {

			// colorNew comes from the style now stored for the group, and colorOld from the
			// group's style in putSettings, which are the old settings. Either one stays -1 when
			// its style is not found or its color fails to parse; the error is only logged.
			int colorNew = -1;
			int colorOld = -1;
			try {
				colorNew = Color.parseColor(getStyleById(design, ppm.getSettings().getDesignStyle(group.getId()).getStyleId()).getColorText1());
			} catch (Exception ex) {
				LoggerFactory.getLogger(getClass()).warn("failed to parse color from style", ex);
			}

			try {
				colorOld = Color.parseColor(getStyleById(design, putSettings.getDesignStyle(group.getId()).getStyleId()).getColorText1());
			} catch (Exception ex) {
				LoggerFactory.getLogger(getClass()).warn("failed to parse color from style", ex);
			}

			// Empty text areas always take the new color. Non-empty ones take it only when their
			// first color equals the old style's color, so text whose first color differs keeps
			// it.
			for (Area area : group.getSortedAreas()) {
				if (area.getType() == AreaType.Html) {
					AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
					HtmlTextEditorPPM htmlTextEditorPPM = HtmlTextEditorPPM.editHTML(areaHtml);
					if (areaHtml.isEmpty()) {
						changed.add(area.getId());
						htmlTextEditorPPM.setColor(colorNew);
						htmlTextEditorPPM.invalidate();
					} else {
						int color = htmlTextEditorPPM.getFirstColor();
						if (colorOld == color) {
							changed.add(area.getId());
							htmlTextEditorPPM.setColor(colorNew);
							htmlTextEditorPPM.invalidate();
						}
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Linear search by name among the design's styles; it returns null when none matches. Both
	 * callers use the result inside a try that catches the resulting exception.
	 */
	private static DS_CalendarStyleV1 getStyleById(DS_CalendarV1 data, String id) {
		for (DS_CalendarStyleV1 styleData : data.getStyles().getStyles()) {
			if (id.equals(styleData.getName())) {
				return styleData;
			}
		}
		return null;
	}

	/**
	 * Hashes an object through its Hashable implementation; updateCalendar compares these strings
	 * to detect unchanged settings.
	 */
	private String calcHash(Hashable hashable) {
		HashCalculator hashCalculator = Objects.getHashCalculator();
		hashCalculator.update(hashable);
		return hashCalculator.getHash();
	}

	/**
	 * Feeds the strings into one calculator in argument order; the result serves as an SVG file
	 * name.
	 */
	private String calcHash(String... strings) {
		HashCalculator hashCalculator = Objects.getHashCalculator();
		for (String str : strings) {
			hashCalculator.update(str);
		}
		return hashCalculator.getHash();
	}

	private String createCSS(DS_CalendarV1 style) throws Exception {
		return createCSS(style, null);
	}

	/**
	 * Builds a design's CSS. First comes the sheet of the first default style that has no
	 * background color, serving as the base; then, when name is given, the sheet of the style with
	 * that name. Global styles are read from "calendars/" plus the name, all others from the
	 * design folder.
	 */
	private String createCSS(DS_CalendarV1 style, String name) throws Exception {
		StringBuilder css = new StringBuilder();

		List<DS_CalendarStyleV1> list = style.getStyles().getStyles();
		for (DS_CalendarStyleV1 styleData : list) {
			if (styleData.isDefaultValue() && styleData.getColorBg() == null) {
				String path = style.getPath() + style.getId() + "/" + styleData.getName();
				// Reading happens while the lock is held, so each path is read at most once, and
				// other threads wait during a slow first load.
				synchronized (mCssCache) {
					if (!mCssCache.containsKey(path)) {
						mCssCache.put(path, readFromAssets(path));
					}
					css.append(mCssCache.get(path));
				}
				break;
			}
		}
		// createCSS(style) stops here with only the base sheet.
		if (name == null)
			return css.toString();

		for (DS_CalendarStyleV1 styleData : list) {
			if (name.equals(styleData.getName())) {
				if (styleData.isGlobalStyles()) {
					String path = "calendars/" + styleData.getName();
					synchronized (mCssCache) {
						if (!mCssCache.containsKey(path)) {
							mCssCache.put(path, readFromAssets(path));
						}
						css.append(mCssCache.get(path));
					}
				} else {
					String path = style.getPath() + style.getId() + "/" + styleData.getName();
					synchronized (mCssCache) {
						if (!mCssCache.containsKey(path)) {
							mCssCache.put(path, readFromAssets(path));
						}
						css.append(mCssCache.get(path));
					}
				}
				break;
			}
		}
		return css.toString();
	}

	/**
	 * Points the first calendarium area of the group at the asset id; a group without such an area
	 * is left unchanged.
	 */
	private void setCalendarium(GroupId grpId, Id assetId) {
		Group group = ppm.getGroup(grpId);
		LIST:
		for (Area area : group.getSortedAreas()) {
			if (area.hasAbstraction(AreaSVGCalendarium.class)) {
				AreaSVGCalendarium cal = area.getAbstraction(AreaSVGCalendarium.class);
				cal.setSVG(assetId);
				break LIST;
			}
		}
	}

	/**
	 * Reuses the svg stored under the given hash or builds and writes a new one
	 */
	private Path createOrReuseSVG(DataSourceTransaction dataSourceTx,
								  final Path assetOutRoot,
								  final String unique,
								  final DS_CalendarV1 c,
								  final GroupId type,
								  final int year,
								  final CalendariumSettings.Month month,
								  final String layoutTemplate,boolean ignoreUnchangedOnForcedReload,boolean forExport) throws Exception {


		// The hash alone names the file, so calls with equal inputs share one SVG.
		final String name = unique + ".svg";

		final boolean cover = type == GroupId.Cover;

		Path pOutIcons = Path.createChild(assetOutRoot,name);
		Result<DTO, DSErr> res = DS.get(dataSourceTx,pOutIcons);
		// A stored file is reused unless regeneration is forced. A lookup error counts as missing
		// and leads to a rebuild.
		if (!ignoreUnchangedOnForcedReload && !res.hasErr() && res.get() != null) {
			LoggerFactory.getLogger(getClass()).debug("found svg to reuse {} for {}", name, type);
			//svg already exists, use it
			return pOutIcons;
		}

		try {
			// Each parse returns a fresh clone of the cached template, so the changes below never
			// reach the cache.
			Document masterDOM = parseXMLDocumentFromAssets(layoutTemplate);

			masterDOM.setDocumentURI("unimportant");
			final CalendariumSettings putSettings = ppm.getSettings();


			CalendarUtils.removeCEWENodesAndAttributes(masterDOM);


			// Month pages merge the design's calendar grid template into the layout; the cover
			// gets none.
			if (!cover) {
				String calTemplate = c.getCalendar();
				if (calTemplate != null) {
					Document calDOM = parseXMLDocumentFromAssets(c.getPath() + c.getId() + "/" + calTemplate);
					CalendarUtils.addCalendariumNormalPage(masterDOM, calDOM);
				}
			}

			String copyRightTemplate = c.getCopyright();
			if (copyRightTemplate != null) {
				if(forExport){
					Document copyDOM = parseXMLDocumentFromAssets(c.getPath() + c.getId() + "/" + copyRightTemplate);
					CalendarUtils.addCalendariumNormalPage(masterDOM, copyDOM);
				}else{
					CalendarUtils.removeNodeNormalPage(masterDOM);
				}
			}

			/** call calendar build, which returns
			 * the calendar DOM
			 */

			Document calendarSVGDocument = mSvgBuilder.buildSVG(masterDOM, putSettings.getLocale(),
					cover ? putSettings.getStartYear() : year,
					cover ? putSettings.getStartMonth().getId() : month.getId(),
					putSettings.hasHolidays());

			// The document was built for the start month and year on the cover, and for the passed
			// month and year elsewhere. month is read only for months, so the cover may pass null.
			CalendarUtils.removeCEWENodesAndAttributes(calendarSVGDocument);

			// CSS for the base sheet and the group's current style is embedded into the master
			// DOM.
			CalendarUtils.addEmbeddedCSS(masterDOM, createCSS(c, putSettings.getDesignStyle(type).getStyleId()));

			CalendarUtils.removeStyleReferences(calendarSVGDocument);

			// Serialization errors are wrapped in IOException to fit the write callback. A failed
			// write result becomes Err.ErrException and reaches the catch below.
			Result<None, DSErr> setSVGResponse = DS.write(dataSourceTx, pOutIcons, new ExceptionalFunction<Result<None, DSErr>, OutputStream, IOException>() {
				@Override
				public Result<None, DSErr> apply(OutputStream outputStream) throws IOException {
					try {
						XMLHelper.transform(calendarSVGDocument, outputStream);
						return Result.none();
					} catch (Exception ex) {
						throw new IOException(ex);
					}
				}
			});
			if (!setSVGResponse.isOk()) {
				throw new Err.ErrException(setSVGResponse.getErr(), 0);
			}
		} catch (Exception e) {
			//we could not create, so do not leave the file
			DS.delete(dataSourceTx, pOutIcons);
			// Because the file was just deleted, a later call with the same hash rebuilds it
			// instead of reusing it. updateCalendar wraps this exception again and rolls the
			// document back.
			throw new Exception("failed to update svg",e);
		}
		return pOutIcons;
	}

	/**
	 * Rotates the month groups left until they match the required start month
	 */
	void reorderMonths(CalendariumSettings held, CalendariumSettings required, ProjectDocumentCalendar doc) {
		// The rotation count is (required - held) mod 12. For example, held 0 and required 3 give
		// 3, and held 10 and required 2 give -8 + 12 = 4. Equal start months give no rotation.
		int incheld = held.getStartMonth().getId();
		int increquired = required.getStartMonth().getId();
		int rotations = increquired - incheld;
		if (rotations < 0) {
			rotations += 12;
		}
		for (int i = 0; i < rotations; i++) {
			shiftGroupIdsOfMonthsLeft(doc);
		}
	}

	private void shiftGroupIdsOfMonthsLeft(ProjectDocumentCalendar doc) {

		// Swapping month 1 with 2, then 2 with 3, up to 11 with 12, carries month 1 to slot 12 and
		// moves every other month down one, a left rotation by one. Design styles are swapped in
		// the same steps, so each style stays with its group.
		for (int i = 1; i < 12; i++) {
			GroupId id1 = GroupId.getMonth(i);
			GroupId id2 = GroupId.getMonth(i + 1);
			doc.swapGroups(id1, id2);
			doc.getSettingsInternal().swapDesignStyleGroupsInternal(id1, id2);
		}
	}

	/**
	 * Resolves the segments one by one as children of the current id, reading each child's DTId.
	 * Empty segments return root, and a failed lookup raises Err.ErrException.
	 */
	private Id getIdByPath(DataSource dataSource, Id root, String[] segments) throws Err.ErrException {
		int l = segments.length;
		Id cur = root;
		for (int i = 0; i < l; i++) {
			Result<DTO, DSErr> res = DS.get(dataSource, Id.createChild(cur, segments[i]));
			if (!res.isOk()) {
				throw new Err.ErrException(res.getErr(), 0);
			}
			Result res2 = res.get().get(DTId.class);
			if (!res2.isOk()) {
				throw new Err.ErrException(res.getErr(), 0);
			}
			cur = (Id) res2.get();
		}
		return cur;
	}

	<T> T applyOnAsset(String path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> fn) throws IOException {
		// Asset paths are relative to "assets/" in the resources' data source. An unparsable path
		// gives IOException "malformed path", and a read error is wrapped as IOException.
		Optional<Path> opath = Path.parse("assets/" + path);
		if (opath.isPresent()) {
			Result<T, DSErr> rslt = DS.read(getCWResources().getResources(), opath.get(), fn);
			if (rslt.hasErr()) {
				throw new IOException(new Err.ErrException(rslt.getErr(), 0));
			}
			return rslt.get();
		}
		throw new IOException("malformed path");
	}

	private Document parseXMLDocumentFromAssets(String splitsvg) throws IOException {
		// The lock is released while loading, so two threads may parse the same template at once.
		// The later put replaces the earlier one, and every caller still receives its own deep
		// clone.
		synchronized (mDocumentCache) {
			if (mDocumentCache.containsKey(splitsvg)) {
				return (Document) mDocumentCache.get(splitsvg).cloneNode(true);
			}
		}
		Document doc = applyOnAsset(splitsvg, inputStream -> {
			try {
				return Result.ok(XMLHelper.load(inputStream, true));
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		});
		synchronized (mDocumentCache) {
			mDocumentCache.put(splitsvg, doc);
			return (Document) doc.cloneNode(true);
		}
	}

	private CWResources getCWResources() {
		return resources;
	}

	/**
	 * Returns the first manual plane whose id maps to the type. The unchecked exception aborts
	 * initEmpty when a plane is missing.
	 */
	private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane getDPlaneByType(List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane> planes, PlaneType planeType) {
		for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane plane : planes) {
			if (PlaneType.fromString(plane.getPlaneId()) == planeType)
				return plane;
		}
		throw new RuntimeException("unkown type in defs " + planeType);
	}

	private String readFromAssets(String path) throws IOException {
		return applyOnAsset(path, inputStream -> {
			try {
				return Result.ok(convertStreamToString(inputStream));
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		});
	}

	/**
	 * Delegates decoding to UtilText.readUTF; used for CSS assets.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		return UtilText.readUTF(is);
	}

	/**
	 * Unchecked wrapper for the failures of create, edit and updateCalendar; the cause carries the
	 * original exception.
	 */
	public static class CalendarEditorException extends RuntimeException {
		private static final long serialVersionUID = 844194744045804838L;

		public CalendarEditorException() {
		}

		public CalendarEditorException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public CalendarEditorException(String detailMessage) {
			super(detailMessage);
		}

		public CalendarEditorException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Builds the text style for a group from the stored settings. It uses the design's cover or
	 * page font family with the same suffix rule as addStandardCalendarAreas, the matching font
	 * size in points, and the group's style text color.
	 */
	public TextStyle createFontConfig(IGraphics graphics, GroupId type) throws EntityNotFoundException {
		CalendariumSettings putSettings = ppm.getSettings();
		String styleId = putSettings.getDesignStyle(type).getStyleId();

		DS_CalendarV1 c = getCWResources().getStyleProvider().getDesignStyleCalendar(putSettings.getDesignId());
		DS_CalendarStyleV1 s = getStyleById(c, styleId);

		String fontFamilyGuide = type == GroupId.Cover ? c.getFontFamilyCover() : c.getFontFamilyPage();
		FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;
		FontStyle.Weight weight = FontStyle.Weight.NORMAL_WEIGHT;

		boolean hasSuffixGuide = false;
		if (fontFamilyGuide != null) {
			if (fontFamilyGuide.toLowerCase().endsWith("-bold")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.BOLD_WEIGHT;
				hasSuffixGuide = true;
			} else if (fontFamilyGuide.toLowerCase().endsWith("-italic")) {
				slant = FontStyle.Slant.ITALIC_SLANT;
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				hasSuffixGuide = true;
			} else if (fontFamilyGuide.toLowerCase().endsWith("-bolditalic")) {
				slant = FontStyle.Slant.ITALIC_SLANT;
				weight = FontStyle.Weight.BOLD_WEIGHT;
				hasSuffixGuide = true;
			} else if (fontFamilyGuide.toLowerCase().endsWith("-medium")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				hasSuffixGuide = true;
			} else if (fontFamilyGuide.toLowerCase().endsWith("-normal")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				hasSuffixGuide = true;
			}
			if (hasSuffixGuide) {
				fontFamilyGuide = fontFamilyGuide.substring(0, fontFamilyGuide.lastIndexOf("-"));
			}
		}

		// Unlike the cover title setup, a missing font family is not caught here and propagates to
		// the caller.
		ITypeface guideTf = graphics.getFontManager().getFontFamily(fontFamilyGuide).getTypeface(weight, slant);
		float myFontSize = type == GroupId.Cover ? c.getFontSizeCover() : c.getFontSizePage();

		// Falls back to the fixed default 0xff000000 when the style is missing or its color does
		// not parse; the error is only logged.
		int color = 0xff000000;
		try {
			color = Color.parseColor(s.getColorText1());
		} catch (Exception ex) {
			LoggerFactory.getLogger(getClass()).warn("failed to parse color", ex);
		}

		return new TextStyle(guideTf, color, Scalar.UnitLength.length(myFontSize, Scalar.UnitLength.Point));
	}

	/**
	 * Resolver for DOMFactory that reads linked resources from a data source. Relative URIs are
	 * resolved below root, and absolute ones are taken as full paths in root's data source.
	 */
	protected static class LinkResolver implements DOMFactory.Resolver {

		private DSHandle dsHandle;
		private Id root;

		public LinkResolver(DSHandle dsHandle, Id root) {
			this.dsHandle = dsHandle;
			this.root = root;
		}

		/**
		 * Every failure, including an unparsable URI, is turned into IOException. The whole
		 * resource is read into memory before the stream is returned.
		 */
		@Override
		public InputStream open(URI url) throws IOException {

			try {
				Id path;
				if (url.isAbsolute()) {
					Optional<Path> parse = Path.parse(url.toString());
					path = parse.get().toId(root.getDataSourceId());
				} else {
					Optional<Path> parse = Path.parse(url.toString());
					Path childPath = Path.merge(root.toPath(),parse.get());
					path = childPath.toId(root.getDataSourceId());
				}
				return new ByteArrayInputStream(DS.readBytes(dsHandle, path).get());
			} catch (Throwable e) {
				throw new IOException(e);
			}
		}
	}

}
