/*
 * Builds and maintains a calendar project document. create assembles an empty document from an
 * article's construction manual and a design style, adding a cover group and month groups that
 * hold background, image and text areas; edit wraps a document that already exists. updateCalendar
 * applies new settings in a fixed order: it rotates the month groups to the new start month,
 * generates or reuses one SVG per page in a hidden folder of the given data source transaction,
 * points each page's calendarium area at that SVG, and recolors text areas. Every step mutates the
 * shared document in ppm, and a failed update restores ppm from a copy taken first.
 */
package de.brilaro.cewe.calendar.migration.modelv2;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.Scalar;
import com.brilaro.wdg.TextStyle;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.mps.calendar.SVGBuilder;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarPageV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar.ConstructionManualCalendar;
import de.brilaro.cewe.wdyppm.v20141215.Area;
import de.brilaro.cewe.wdyppm.v20141215.AreaHtml;
import de.brilaro.cewe.wdyppm.v20141215.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v20141215.AreaType;
import de.brilaro.cewe.wdyppm.v20141215.Group;
import de.brilaro.cewe.wdyppm.v20141215.GroupId;
import de.brilaro.cewe.wdyppm.v20141215.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v20141215.Plane;
import de.brilaro.cewe.wdyppm.v20141215.PlaneType;
import de.brilaro.cewe.wdyppm.v20141215.ProjectDocument;
import de.brilaro.cewe.wdyppm.v20141215.Rect;
import de.brilaro.cewe.wdyppm.v20141215.SubGroupId;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.text.UtilText;
import de.brilaro.html.Unit;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * <p>
 * Provides basic setup of an empty dao project.
 * </p>
 * <p>
 * Note the difference in the edit methods <tt>create, edit</tt> and there use. This kind of editor
 * directly connects to a physical dao store.
 * </p>
 * <p>
 * Depending on their basic style and font, svg artefacts are created and stores in one common
 * folder.
 * </p>
 */
public class V2CalendarEditor implements Iterable<Group> {
	/**
	 * Name of the folder, inside the transaction's store, where generated page SVGs are written;
	 * updateCalendar creates it through ensureChildContainer before any SVG is stored.
	 */
	public static final String FOLDER_SVG_UPDATED = ".svg_updated";
	
	/**
	 * Supplies the style, layout, article and construction manual providers, and the data source
	 * that applyOnAsset and readFromAssets read asset files from.
	 */
	private CWResources                  resources;
	/**
	 * The document this editor changes in place; getDocument hands out this same instance.
	 */
	private V2ProjectDocumentCalendar    ppm;
	/**
	 * Product definition for the article; initEmpty reads the page count and the cut, bleed and
	 * safe planes from it.
	 */
	private ConstructionManualCalendar   prodParam;
	
	/**
	 * Only stores its arguments; edit and create do the provider lookups and wrap their failures.
	 */
	private V2CalendarEditor(CWResources resources, V2ProjectDocumentCalendar ppm,
							 ConstructionManualCalendar prodParam) throws EntityNotFoundException {
	
		this.resources = resources;
		this.ppm = ppm;
		this.prodParam = prodParam;
	}
	
	/**
	 * This is for an already prepared dao
	 */
	public static V2CalendarEditor edit(CWResources resources, V2ProjectDocumentCalendar dao)
			throws CalendarEditorException {
	
		try {
			// The stored article id selects the construction manual; an id with no manual surfaces
			// as a CalendarEditorException.
			int articleId = dao.getArticleIdAsInt();
			ConstructionManualCalendar prodParam = resources.getConstructionManualsProvider().getConstructionManualCalendar(articleId);
			return new V2CalendarEditor(resources, dao, prodParam);
		} catch (EntityNotFoundException ex) {
			throw new CalendarEditorException(ex);
		}
	}
	
	public static V2CalendarEditor create(CWResources resources, int articleId, String coverText, V2CalendariumSettings
			settings) throws CalendarEditorException {
		// Works on a copy because initEmpty writes the chosen design style into the settings, so
		// the caller's object is left as it was.
		final V2CalendariumSettings v2CalendariumSettings = V2CalendariumSettings.copy(settings);
		List<ArticleCategory> categories;
		try {
			categories = resources.getArticleProvider().getArticleCategories(articleId);
		} catch (EntityNotFoundException e) {
			throw new CalendarEditorException(e);
		}
		// Articles outside the Calendar category are rejected with an unchecked
		// IllegalArgumentException rather than a CalendarEditorException.
		if (!categories.contains(ArticleCategory.Calendar)) {
			throw new IllegalArgumentException("can only create calendars");
		}
		
		ConstructionManualCalendar prodParam = null;
		try {
			prodParam = resources.getConstructionManualsProvider().getConstructionManualCalendar(articleId);
		} catch (EntityNotFoundException e) {
			throw new CalendarEditorException(e);
		}
		
		V2ProjectDocumentCalendar dao = V2ProjectDocumentCalendar.createEmpty();
		dao.setArticleId("" + articleId);
		// A new document starts at model version 1 and takes its specification version from the
		// construction manual.
		dao.setVersionModel(1);
		dao.setVersionSpecification(prodParam.getVersion());
		
		try {
			// Any failure while filling the empty document, including validation errors, reaches
			// the caller as a CalendarEditorException.
			V2CalendarEditor inst = new V2CalendarEditor(resources, dao, prodParam);
			inst.initEmpty(coverText, v2CalendariumSettings);
			return inst;
		} catch (Exception e) {
			throw new CalendarEditorException(e);
		}
	}

	@Override
	public Iterator<Group> iterator() {
		// Iteration includes the cover and follows logical page order.
		return getGroups(true).iterator();
	}

	public List<Group> getGroups(boolean includeCover) {
		// sort by logical page number, the cover comes first
		ArrayList<Group> groups = new ArrayList<Group>(ppm.getGroups());
		Collections.sort(groups, new Comparator<Group>() {
			@Override
			public int compare(Group o1, Group o2) {
				// Subtraction orders pages ascending by logical page number; the cover is expected
				// to sort first, so removing index 0 drops it, and on an empty document remove(0)
				// throws IndexOutOfBoundsException.
				return o1.getId().getLogicalPageNumber() -
						o2.getId().getLogicalPageNumber();
			}
		});
		
		if (!includeCover) {
			groups.remove(0);
		}
		return groups;
	}
	
	private void initEmpty(String coverText, V2CalendariumSettings settings)
			throws
			ProjectDocument.ValidationException, EntityNotFoundException {
		
		// set planes:
		ppm.putPlane(null, PlaneType.SinglePageCut, new Plane(getDPlaneByType(
				prodParam.getPlanes(), PlaneType.SinglePageCut).asRectF()));
		// Each plane is registered once with a null group and later connected to every page group
		// in the loop below; getDPlaneByType throws if the manual lacks a plane of the requested
		// type.
		ppm.putPlane(null, PlaneType.SinglePageBleed, new Plane(getDPlaneByType(
				prodParam.getPlanes(), PlaneType.SinglePageBleed).asRectF()));
		ppm.putPlane(null, PlaneType.SinglePageSafe, new Plane(getDPlaneByType(
				prodParam.getPlanes(), PlaneType.SinglePageSafe).asRectF()));

		// we take the first background color as default
		final DS_CalendarV1 designStyleCalendar = getCWResources().getStyleProvider()
				.getDesignStyleCalendar(settings.getDesignId());
		DS_CalendarStyleV1 bgColorStyle = null;
		// Takes the first default style that defines a background color; that style's name becomes
		// the design style of every group, and its text color is used for the cover text.
		for (DS_CalendarStyleV1 v1 : designStyleCalendar.getDefaultStyles()) {
			if (v1.getColorBg() != null) {
				bgColorStyle = v1;
				break;
			}
		}
		settings.setDesignStyleForAll(bgColorStyle.getName());

		// Index 0 becomes the cover and every later index i becomes month group i, so a manual
		// with 13 pages gives a cover plus months 1 to 12.
		int pages = prodParam.getPages();
		for (int i = 0; i < pages; i++) {
			Group group = null;
			if (i == 0) {
				// add cover
				group = ppm.addGroup(GroupId.Cover);
			} else {
				// add month page
				group = ppm.addGroup(GroupId.getMonth(i));
			}
			
			//add groups:
			for (SubGroupId subGroupId : SubGroupId.values()) {
				// Every page gets every sub group, so BACKGROUND and USER always exist when the
				// areas are added.
				ppm.addSubGroup(group.getId(), subGroupId);
			}

			// connect planes to groups:
			ppm.connectPlane(group.getId(), PlaneType.SinglePageCut);
			ppm.connectPlane(group.getId(), PlaneType.SinglePageBleed);
			ppm.connectPlane(group.getId(), PlaneType.SinglePageSafe);

			// add areas as defined in template
			addStandardCalendarAreas(ppm, group.getId(), settings, designStyleCalendar, bgColorStyle, coverText);
		}
		
		// Settings are stored last, after setDesignStyleForAll has changed them.
		ppm.setSettings(settings);
	}

	/**
	 * Creates area definitions in dao file. Layout is read from template.
	 */
	private void addStandardCalendarAreas(ProjectDocument ppm, GroupId groupId, V2CalendariumSettings settings,
										  DS_CalendarV1 designStyleCalendar, DS_CalendarStyleV1 bgColorStyle,
										  String coverText)
			throws ProjectDocument.ValidationException,
			EntityNotFoundException {
		DS_CalendarPageV1 pageDS;
		// The cover uses the design's default cover page and every month uses the default normal
		// page, which decides the layout template.
		switch (groupId) {
			case Cover:
				pageDS = designStyleCalendar.getDefaultCoverPage();
				break;
			default:
				pageDS = designStyleCalendar.getDefaultNormalPage();
				break;
		}
		// The template is looked up by the file name part of the page's layout path.
		Template template = getCWResources().getLayoutProvider().getTemplateById(UtilFile.getName(
				pageDS.getLayout()));

		// add background SVG and remember it's size
		Area backgroundArea = ppm.addArea(groupId, SubGroupId.BACKGROUND(), AreaType.SVGCalendarium);
		// The background area spans the whole template layout and is offset by the bleed inset, so
		// template coordinates map onto the bleed area.
		backgroundArea.setWidth(template.getLayout().getWidth().intValue());
		backgroundArea.setHeight(template.getLayout().getHeight().intValue());
		Rect insetBleed = ppm.getPlane(groupId, PlaneType.SinglePageBleed).getInset();
		backgroundArea.setLeft(insetBleed.getLeft());
		backgroundArea.setTop(insetBleed.getTop());
		// The background is locked against content change, rotation, moving, resizing and removal;
		// setCalendarium later finds this area by its SVGCalendarium abstraction.
		backgroundArea.setFixedContent(true);
		backgroundArea.setFixedRotation(true);
		backgroundArea.setFixedTopLeft(true);
		backgroundArea.setFixedWidthHeight(true);
		backgroundArea.setFixedRemoval(true);
		
		for (de.brilaro.cewe.resources.layout.Area import_area : template.getLayout().getImageAreas()) {
			Area area = ppm.addArea(groupId, SubGroupId.USER(), AreaType.Image);
			// Template coordinates are shifted by the bleed inset, for example a template top of
			// 100 with an inset top of 12 gives 112.
			area.setTop(import_area.getTop().intValue() + insetBleed.getTop());
			area.setLeft(import_area.getLeft().intValue() + insetBleed.getLeft());
			area.setWidth(import_area.getWidth().intValue());
			area.setHeight(import_area.getHeight().intValue());
			// Image areas stay locked in place and size but, unlike the background, their content
			// may change.
			area.setFixedRotation(true);
			area.setFixedTopLeft(true);
			area.setFixedWidthHeight(true);
			area.setFixedRemoval(true);
		}
		
		// add html areas
		for (de.brilaro.cewe.resources.layout.Area import_area : template.getLayout().getFreeTextAreas()) {
			final Area area = ppm.addArea(groupId, SubGroupId.USER(), AreaType.Html);
			area.setTop((int) (import_area.getTop().intValue() + insetBleed.getTop()));
			area.setLeft((int) (import_area.getLeft().intValue() + insetBleed.getLeft()));
			area.setWidth(import_area.getWidth().intValue());
			area.setHeight(import_area.getHeight().intValue());
			// Text areas may be moved and resized but not removed; only cover text areas receive
			// initial text and styling.
			area.setFixedRemoval(true);
			if (groupId == GroupId.Cover) {
				HtmlTextEditorPPM editor = HtmlTextEditorPPM.editHTML(area.getAbstraction(AreaHtml.class));
				editor.setText(coverText);
				String fontFamilyCover = designStyleCalendar.getFontFamilyCover();
				boolean fontFound = false;
				FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;
				FontStyle.Weight weight = FontStyle.Weight.NORMAL_WEIGHT;
				if (fontFamilyCover != null) {
					// Maps a trailing style suffix to weight and slant, e.g. "Sans-BoldItalic"
					// becomes bold and italic with family "Sans"; a "-medium" suffix is treated as
					// normal weight.
					if (fontFamilyCover.toLowerCase().endsWith("-bold")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.BOLD_WEIGHT;
						fontFound = true;
					} else if (fontFamilyCover.toLowerCase().endsWith("-italic")) {
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						slant = FontStyle.Slant.ITALIC_SLANT;
						fontFound = true;
					} else if (fontFamilyCover.toLowerCase().endsWith("-bolditalic")) {
						weight = FontStyle.Weight.BOLD_WEIGHT;
						slant = FontStyle.Slant.ITALIC_SLANT;
						fontFound = true;
					} else if (fontFamilyCover.toLowerCase().endsWith("-medium")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						fontFound = true;
					} else if (fontFamilyCover.toLowerCase().endsWith("-normal")) {
						slant = FontStyle.Slant.UPRIGHT_SLANT;
						weight = FontStyle.Weight.NORMAL_WEIGHT;
						fontFound = true;
					}
					// Only a recognized suffix is cut off, at the last hyphen; other names are
					// passed to the font manager unchanged.
					if (fontFound == true) {
						fontFamilyCover =
								fontFamilyCover.substring(0, fontFamilyCover.lastIndexOf("-"));
					}
				}
				editor.setFont(SkiaGraphics.getInstance().getFontManager().getFontFamily(fontFamilyCover).getTypeface(
						weight, slant));

				editor.setTextSize(designStyleCalendar.getFontSizeCover(), Unit.POINT);
				// The cover text color is the first text color of the style picked in initEmpty.
				editor.setColor(Color.parseColor(bgColorStyle.getColorText1()));
				// invalidate follows the text and style changes so they take effect in the area's
				// HTML.
				editor.invalidate();
			}
		}
	}
	
	public V2ProjectDocumentCalendar getDocument() {
		return ppm;
	}

	/**
	 * If new Settings differ from old Settings, we iterate over all groups and get the desired  layouts from DS.
	 * Check if the layout has already been modified in order to reuse the svg. If not,
	 * do merge layout from designstyle with the semantic svg and create a new svg and safe it in dao file.
	 * Replace svg calendarium href with the new svg.
	 * <p>
	 * If nothing has been changed, we assume that hidden SVG files are up-to-date as well.
	 * </p>
	 */
	public void updateCalendar(DataSourceTransaction t, V2CalendariumSettings settings) throws CalendarEditorException {
		// Delegates without force, so unchanged settings cause no work.
		updateCalendar(t, settings, false);
	}

	static Path ensureChildContainer(DataSourceTransaction transaction, String path) throws Err.ErrException {
		final Path subSVG = Path.create(path);
		// Creates the folder and any missing parents; a failure is raised as an Err.ErrException
		// that carries the data source error.
		final Result<None, DSErr> err = DS.mkdirs(transaction, subSVG);
		if (!err.isOk()) {
			throw new Err.ErrException(err.getErr(), 0);
		}
		
		return subSVG;
	}

	public void updateCalendar(DataSourceTransaction t, V2CalendariumSettings settings, boolean force) throws CalendarEditorException {
		// The full copy is the rollback point; any exception below puts it back into ppm before
		// rethrowing.
		V2ProjectDocumentCalendar docBackup = V2ProjectDocumentCalendar.createCopy(this.ppm);
		try {

			if (force) {
				// With force the new settings are stored before oldSettings is read, so both sides
				// match: reorderMonths shifts nothing and text colors are compared against the new
				// style.
				ppm.setSettings(settings);
			}


			// A copy of the caller's settings is repaired and stored, so the caller's object is
			// not changed.
			settings = repairSettings(V2CalendariumSettings.copy(settings));
			V2CalendariumSettings oldSettings = repairSettings(ppm.getSettings());

			ppm.setSettings(settings);

			if (!force) {
				// Compares hashes of the repaired old and new settings; the new settings are
				// already stored, so an early return still keeps them.
				if (calcHash(oldSettings).equals(calcHash(settings))) {
					LoggerFactory.getLogger(getClass()).debug("nothing to update, settings are unchanged");
					return; // nothing to do
				}
			}

			DS_CalendarV1 designStyleCalendar = getCWResources().getStyleProvider()
					.getDesignStyleCalendar(settings.getDesignId());
			// The folder must exist before updateCover and updateMonths write SVG files into it.
			final Path subSVG = ensureChildContainer(t, FOLDER_SVG_UPDATED);
			
			// cover update
			updateCover(designStyleCalendar, t, subSVG, force);
			// 12 months:
			updateMonths(designStyleCalendar, t, subSVG, oldSettings, force);

			// text color adaption
			updateTextAreasColors(designStyleCalendar, oldSettings);
		} catch (Exception ex) {
			// Restores the document from the backup, so a failed update leaves no partly changed
			// groups or settings.
			ppm.set(docBackup);
			throw new CalendarEditorException(ex);
		}

	}

	// a start year before 1970 is replaced by the current year
	private V2CalendariumSettings repairSettings(V2CalendariumSettings settings) {
		// Any year below 1970 is replaced by the current year in the default locale, which is
		// itself raised to 1970 if a clock reports an earlier year.
		if (settings.getStartYear() < 1970) {
			int year = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
			if (year < 1970) {
				year = 1970;
			}
			settings.setStartYear(year);
		}
		return settings;
	}

	private void updateCover(DS_CalendarV1 designStyleCalendar, DataSourceTransaction d, Path domain_svg_dir, boolean force) throws Exception {
		// Asset path of the cover layout, built from the design's path, its id and the layout
		// file.
		String path = designStyleCalendar.getPath() +
				designStyleCalendar.getId() +
				"/" + designStyleCalendar.getDefaultCoverPage().getLayout();
		final V2CalendariumSettings settings = ppm.getSettings();

		// The file name hash covers page kind, layout path, locale, start month, start year,
		// design id and cover style id, so a change to any of them yields a new SVG, while equal
		// inputs reuse the stored file; -1 and null stand in for year and month, which the cover
		// branch of createOrReuseSVG does not read.
		final Id id = createOrReuseSVG(d, domain_svg_dir, calcHash("cover",
				path,
				settings.getLocale().toString(),
				settings.getStartMonth().toString(),
				"" + settings.getStartYear(),
				settings.getDesignId(),
				settings.getDesignStyle(GroupId.Cover).getStyleId()), designStyleCalendar, GroupId.Cover, -1, null, path, force);
		
		
		setCalendarium(GroupId.Cover, id);
	}

	private void updateMonths(DS_CalendarV1 designStyleCalendar, DataSourceTransaction d, Path domain_svg_dir, V2CalendariumSettings oldSettings, boolean
			force) throws Exception {
		V2CalendariumSettings.Month desiredMonth;
		String path = designStyleCalendar.getPath() +
				designStyleCalendar.getId() +
				"/" + designStyleCalendar.getDefaultNormalPage().getLayout();

		int year;
		final V2CalendariumSettings settingsInternal = ppm.getSettingsInternal();
		
		// reorder the month groups according to the new start month
		reorderMonths(oldSettings, settingsInternal, ppm);
		// Walks twelve consecutive month indexes from the start month; j % 12 gives the month and
		// j / 12 carries the year, e.g. start month id 10 gives month ids 10, 11 in the start year
		// and 0 to 9 in the next year.
		for (int j = settingsInternal.getStartMonth().getId(); j < settingsInternal.getStartMonth().getId() + 12; j++) {
			desiredMonth = V2CalendariumSettings.Month.getById(j % 12);
			year = settingsInternal.getStartYear() + j / 12;
			// Month groups are numbered from 1 relative to the start month, so the first month
			// shown always lands in group month 1.
			final GroupId monthId = GroupId.getMonth((j) - settingsInternal.getStartMonth().getId() + 1);
			// Each month's SVG name hashes its own month, year and group style, so moving the
			// start month only creates files for combinations that were not stored before.
			final Id id = createOrReuseSVG(d, domain_svg_dir, calcHash("month",
					path,
					settingsInternal.getLocale().toString(),
					desiredMonth.toString(),
					"" + year,
					settingsInternal.getDesignId(),
					settingsInternal.getDesignStyle(monthId).getStyleId()), designStyleCalendar, monthId, year, desiredMonth, path, force);

			setCalendarium(monthId, id);
		}
	}

	/**
	 * Iterates all text areas and checks if they are empty or use the color of the previous style.
	 * If so, apply the color of the active style.
	 */
	private List<String> updateTextAreasColors(DS_CalendarV1 designStyleCalendar, V2CalendariumSettings oldSettings) {

		final List<String> changedAreaIds = new ArrayList<>();
		for (Group group : ppm.getGroupsInternal()) {
			// -1 remains when a style or color cannot be resolved; each failure is only logged.
			int defaultPPMColor = -1;
			int previousActivePPMColor = -1;
			try {
				// Reads the settings already replaced by updateCalendar, so this is the color of
				// the newly active style.
				final V2CalendariumSettings dao = this.ppm.getSettings();
				final String styleId = dao.getDesignStyle(group.getId()).getStyleId();
				final DS_CalendarStyleV1 newStyle =
						getStyleById(designStyleCalendar, styleId);
				defaultPPMColor = Color.parseColor(newStyle.getColorText1());
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("failed to parse color from style", e);
			}
			try {
				DS_CalendarStyleV1 oldStyle =
						getStyleById(designStyleCalendar, oldSettings.getDesignStyle(group.getId()).getStyleId());
				previousActivePPMColor = Color.parseColor(oldStyle.getColorText1());
			} catch (Exception e) {
				LoggerFactory.getLogger(getClass()).warn("failed to parse color from style", e);
			}
			for (Area area : group.getSortedAreas()) {
				if (area.getType() == AreaType.Html) {
					final AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
					HtmlTextEditorPPM htmlTextEditorPPM =
							HtmlTextEditorPPM.editHTML(areaHtml);
					// Empty text areas always take the new color; filled areas are recolored only
					// when their first color still equals the previous style's color, so colors
					// the user picked are kept.
					if (areaHtml.isEmpty()) {
						changedAreaIds.add(area.getId());
						htmlTextEditorPPM.setColor(defaultPPMColor);
						htmlTextEditorPPM.invalidate();
					} else {
						// Compares packed color ints, which must match exactly.
						if (previousActivePPMColor == htmlTextEditorPPM.getFirstColor()) {
							changedAreaIds.add(area.getId());
							htmlTextEditorPPM.setColor(defaultPPMColor);
							htmlTextEditorPPM.invalidate();
						}
					}
				}

			}
		}

		// Holds the id of each area whose color was set.
		return changedAreaIds;
	}
	
	private static DS_CalendarStyleV1 getStyleById(DS_CalendarV1 designStyleCalendar, String styleId) {

		DS_CalendarStyleV1 ret = null;
		for (DS_CalendarStyleV1 styleV1 : designStyleCalendar.getStyles().getStyles()) {
			// Matches on the style name and returns the first match, or null when no style has
			// that name.
			if (styleId.equals(styleV1.getName())) {
				ret = styleV1;
				break;
			}
		}

		return ret;
	}
	
	private String calcHash(Hashable hash) {
		// A new calculator per call keeps hashes from different calls independent.
		final HashCalculator hashCalculator = Objects.getHashCalculator();
		hashCalculator.update(hash);
		return hashCalculator.getHash();
	}
	
	private String calcHash(String... s) {
		final HashCalculator hashCalculator = Objects.getHashCalculator();
		// Strings are fed in order, so the same values in a different order yield a different
		// hash.
		for (String str : s) {
			hashCalculator.update(str);
		}
		return hashCalculator.getHash();
	}
	
	private String createCSS(DS_CalendarV1 style) throws Exception {
		// A null style returns only the base CSS.
		return createCSS(style, null);
	}
	
	private String createCSS(DS_CalendarV1 designStyleCalendar, String style) throws Exception {
		StringBuilder builder = new StringBuilder();
		for (DS_CalendarStyleV1 styleV1 : designStyleCalendar.getStyles().getStyles()) {
			// The base CSS comes from the first default style without a background color, read
			// from the design's folder.
			if (styleV1.isDefaultValue() && styleV1.getColorBg() == null) {
				builder.append(readFromAssets(designStyleCalendar.getPath() + designStyleCalendar.getId() + "/" + styleV1.getName()));
				break;
			}
		}
		if (style == null) {
			return builder.toString();
		} else {
			for (DS_CalendarStyleV1 styleV1 : designStyleCalendar.getStyles().getStyles()) {
				if (style.equals(styleV1.getName())) {
					// Global styles are read from the shared calendars folder, the others from the
					// design's own folder; only the first style with the requested name is
					// appended after the base CSS.
					if (styleV1.isGlobalStyles()) {
						builder.append(readFromAssets("calendars/" + styleV1.getName()));
					} else {
						builder.append(readFromAssets(designStyleCalendar.getPath() + designStyleCalendar.getId() + "/" + styleV1.getName()));
					}
					break;
				}
			}
		}

		return builder.toString();
	}
	
	private void setCalendarium(final GroupId groupId, final Id id) {
		// Only the first area with a calendarium abstraction is changed, in sorted area order.
		for (final Area area : ppm.getGroup(groupId).getSortedAreas()) {
			if (area.hasAbstraction(AreaSVGCalendarium.class)) {
				area.getAbstraction(AreaSVGCalendarium.class).setSVG(id);
				break;
			}
		}
	}

	/*
	 * Creates an SVG derived from the calendar definition and stores it in the given folder, or
	 * reuses an already stored SVG of the same name unless forced. Before storing the SVG, CSS
	 * that was read from the assets is embedded into the document object model.
	 */
	private Id createOrReuseSVG(final DataSourceTransaction t, final Path domain_svg_dir,
								final String filename1,
								final DS_CalendarV1 designStyleCalendar,
								final GroupId groupId,
								int year,
								final V2CalendariumSettings.Month desiredMonth,
								final String templateName,
								boolean force) throws Exception {
		// The hash becomes the file name, so identical inputs map to the same file.
		final String filename = filename1 + ".svg";
		// true is the first page
		final boolean firstPage = groupId == GroupId.Cover;
		
		final Path resultFile = Path.createChild(domain_svg_dir, filename);
		final Result<DTO, DSErr> existing = DS.get(t, resultFile);
		// The stored file is reused only when not forced and the lookup returned an entry without
		// error.
		if (!force && !existing.hasErr() && existing.get() != null) {
			LoggerFactory.getLogger(getClass()).debug("found svg to reuse {} for {}", filename, groupId);
			return existing.get().get(DTId.class).get();
		}
		
		try {
			Document document = parseXMLDocumentFromAssets(templateName);
			// The document URI is set before building.
			document.setDocumentURI("unimportant");
			final V2CalendariumSettings settings = ppm.getSettings();
			SVGBuilder svgBuilder = new SVGBuilder();
			Document resultDoc = null;
			// Month pages have vendor nodes removed from the template before building and may
			// merge in the design's calendarium asset; the cover is built first and cleaned
			// afterwards.
			if (!firstPage) {
				de.brilaro.cewe.calendar.migration.modelv2.V2CalendarUtils.removeCEWENodesAndAttributes(document);
				String calendariumName = designStyleCalendar.getCalendar();
				if (calendariumName != null) {
					de.brilaro.cewe.calendar.migration.modelv2.V2CalendarUtils.addCalendariumNormalPage(document,
							parseXMLDocumentFromAssets(
									designStyleCalendar.getPath() + designStyleCalendar.getId() + "/" + calendariumName));
				}
				resultDoc = svgBuilder.buildSVG(document, settings.getLocale(),
						firstPage ? settings.getStartYear() : year,
						firstPage ? settings.getStartMonth().getId() : desiredMonth.getId(),
						settings.hasHolidays());
			} else {
				resultDoc = svgBuilder.buildSVG(document, settings.getLocale(),
						settings.getStartYear(),
						settings.getStartMonth().getId(),
						settings.hasHolidays());

				de.brilaro.cewe.calendar.migration.modelv2.V2CalendarUtils.removeCEWENodesAndAttributes(resultDoc);
			}
			// The CSS is the design's base CSS plus the style chosen for this group.
			de.brilaro.cewe.calendar.migration.modelv2.V2CalendarUtils.addEmbeddedCSS(document, createCSS(designStyleCalendar,
					settings.getDesignStyle(groupId).getStyleId()));


			final Document svgDoc = resultDoc;
			final Result<None, DSErr> err =
					DS.write(t, resultFile, new ExceptionalFunction<Result<None, DSErr>, OutputStream, IOException>() {
						@Override
						public Result<None, DSErr> apply(OutputStream w) throws IOException {
							try {
								XMLHelper.transform(svgDoc, w);
								return Result.none();
							} catch (Exception ex) {
								throw new IOException(ex);
							}
						}
					});
			if (!err.isOk()) {
				throw new Err.ErrException(err.getErr(), 0);
			}
			
		} catch (Exception ex) {
			// remove the partially written file
			DS.delete(t, resultFile);
			throw new Exception("failed to update svg", ex);
		}
		
		// Looks up the file again to return the id under which the store saved it.
		return DS.get(t, resultFile).get().get(DTId.class).get();

	}

	/**
	 * Check for difference and produce groupIDs  to swap if necessary. Based on Month objects.
	 */
	void reorderMonths(V2CalendariumSettings oldSettings, V2CalendariumSettings newSettings,
					   V2ProjectDocumentCalendar ppm) {
		// The shift is taken modulo 12 in the forward direction, e.g. an old start month 3 and a
		// new start month 1 give -2 + 12 = 10 left rotations.
		int shift = newSettings.getStartMonth().getId() - oldSettings.getStartMonth().getId();
		if (shift < 0) {
			shift = shift + 12;
		}
		for (int j = 0; j < shift; j++) {
			shiftGroupIdsOfMonthsLeft(ppm);
		}
	}

	/**
	 * all months are swapped one position to the left(e.g. numbers) relative to the cover.
	 */
	private void shiftGroupIdsOfMonthsLeft(V2ProjectDocumentCalendar ppm) {
		// Eleven adjacent swaps from 1↔2 up to 11↔12 rotate the month groups: the contents of
		// month 1 end in month 12, and every other group moves down by one.
		for (int i = 1; i < 12; i++) {
			final GroupId id1 = GroupId.getMonth(i);
			final GroupId id2 = GroupId.getMonth(i + 1);
			ppm.swapGroups(id1, id2);
			// Design style assignments are swapped along with the groups, so each page keeps its
			// style after rotation.
			ppm.getSettingsInternal().swapDesignStyleGroupsInternal(id1, id2);
		}
	}
	
	private Id getIdByPath(final DataSource ds, Id root, String[] list) throws Err.ErrException {
		Id id = root;
		// Descends one child per fragment from the given root; a failed lookup or a missing id
		// raises an Err.ErrException.
		for (final String fragment : list) {
			final Result<DTO, DSErr> child = DS.get(ds, Id.createChild(id, fragment));
			if (!child.isOk()) {
				throw new Err.ErrException(child.getErr(), 0);
			}
			final Result dtid = child.get().get(DTId.class);
			if (dtid.isOk()) {
				id = (Id) dtid.get();
			} else {
				throw new Err.ErrException(child.getErr(), 0);
			}
		}
		
		return id;
	}

	/**
	 * Unwrap the given stream and transform it as you wish.
	 */
	<T> T applyOnAsset(String path, ExceptionalFunction<Result<T, DSErr>, InputStream, IOException> streamFn) throws IOException {
		// Asset paths are relative to an "assets/" root in the resources data source; an
		// unparsable path raises IOException.
		final Optional<Path> pathO = Path.parse("assets/" + path);
		if (!pathO.isPresent()) {
			throw new IOException("malformed path");
		}
		final Result<T, DSErr> rd = DS.read(getCWResources().getResources(),
				pathO.get(), streamFn);
		
		// A read error is wrapped in an IOException, so callers handle only I/O failures.
		if (rd.hasErr()) {
			throw new IOException(new Err.ErrException(rd.getErr(), 0));
		}
		
		return rd.get();
	}
	
	/**
	 * Unwrap the given stream and parse it into a new XML document object model tree.
	 */
	private Document parseXMLDocumentFromAssets(String path) throws IOException {
		return applyOnAsset(path, in -> {
			try {
				// The parsed document is returned as a successful result; a parse failure becomes
				// an IOException.
				return Result.ok(XMLHelper.load(in, true));
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		});
	}
	
	private CWResources getCWResources() {
		return resources;
	}
	
	private de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane getDPlaneByType(
			List<de.brilaro.cewe.resources.provider.constructionmanualsprovider
			.productdefinition.Plane> planes, PlaneType type) {
		for (de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Plane plane : planes) {
			// Returns the first plane whose id parses to the requested type; throws a
			// RuntimeException when none matches.
			if (PlaneType.fromString(plane.getPlaneId()) == type) {
				return plane;
			}
		}
		throw new RuntimeException("unkown type in defs " + type);
	}
	
	private String readFromAssets(String path) throws Exception {
		try {
			// Any failure, including a path that does not parse, is rethrown below as a checked
			// Exception.
			final Path assetPath = Path.parse("assets/" + path).get();
			
			Result<String, DSErr> stringResult = DS.read(getCWResources().getResources(),
					assetPath, is -> {
						try {
							return Result.ok(convertStreamToString(is));
						} catch (Throwable throwable) {
							throw new IOException(throwable);
						}
					});
			if (stringResult.hasErr()) {
				throw new Err.ErrException(stringResult.getErr(), 0);
			}
			return stringResult.get();
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}
	
	private String convertStreamToString(InputStream is)
			throws IOException {
		// Reads the asset stream as UTF-8 text.
		return UtilText.readUTF(is);
	}
	
	public TextStyle createFontConfig(IGraphics graphics, GroupId groupId) throws EntityNotFoundException {
		final V2CalendariumSettings dao = ppm.getSettings();

		// Throws EntityNotFoundException if the design id is unknown to the style provider.
		final String styleId = dao.getDesignStyle(groupId).getStyleId();
		
		final DS_CalendarV1 style = getCWResources().
				getStyleProvider().getDesignStyleCalendar(dao.getDesignId());
		
		DS_CalendarStyleV1 oldStyle = getStyleById(style, styleId);
		
		String fontName = null;
		// Cover and month pages use separate font families and sizes from the design.
		if (groupId == GroupId.Cover) {
			fontName = style.getFontFamilyCover();
		} else {
			fontName = style.getFontFamilyPage();
		}
		
		boolean fontFound = false;
		FontStyle.Slant slant = FontStyle.Slant.UPRIGHT_SLANT;
		FontStyle.Weight weight = FontStyle.Weight.NORMAL_WEIGHT;
		if (fontName != null) {
			// Suffixes map to weight and slant the same way as for the cover text; only a
			// recognized suffix is stripped at the last hyphen.
			if (fontName.toLowerCase().endsWith("-bold")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.BOLD_WEIGHT;
				fontFound = true;
			} else if (fontName.toLowerCase().endsWith("-italic")) {
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				slant = FontStyle.Slant.ITALIC_SLANT;
				fontFound = true;
			} else if (fontName.toLowerCase().endsWith("-bolditalic")) {
				weight = FontStyle.Weight.BOLD_WEIGHT;
				slant = FontStyle.Slant.ITALIC_SLANT;
				fontFound = true;
			} else if (fontName.toLowerCase().endsWith("-medium")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				fontFound = true;
			} else if (fontName.toLowerCase().endsWith("-normal")) {
				slant = FontStyle.Slant.UPRIGHT_SLANT;
				weight = FontStyle.Weight.NORMAL_WEIGHT;
				fontFound = true;
			}
			if (fontFound) {
				fontName = fontName.substring(0, fontName.lastIndexOf("-"));
			}
		}
		
		
		final ITypeface typeface = graphics.getFontManager().getFontFamily(fontName).getTypeface(weight, slant);
		final float fontSizeScalar = groupId == GroupId.Cover ? style.getFontSizeCover() : style.getFontSizePage();
		
		// opaque black
		int color = 0xFF000000;
		try {
			color = Color.parseColor(oldStyle.getColorText1());
		} catch (Exception e) {
			LoggerFactory.getLogger(getClass()).warn("failed to parse color", e);
		}
		// The font size is given in points.
		return new TextStyle(typeface, color, Scalar.UnitLength.length(fontSizeScalar, Scalar.UnitLength.Point));
	}
	
	/**
	 * Unchecked, so callers of the editor need not catch it even though the methods declare it.
	 */
	public static class CalendarEditorException extends RuntimeException {
		private static final long serialVersionUID = 844194744045804838L;
		
		public CalendarEditorException() {
		
		}
		
		public CalendarEditorException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public CalendarEditorException(String message) {
			super(message);
		}
		
		public CalendarEditorException(Throwable cause) {
			super(cause);
		}
	}
}
