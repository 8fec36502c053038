/*
 * Builds a photo book from a list of photos. It sorts the photos by capture time and walks the
 * book's pages in left/right order. On each page it applies a design template through the
 * BookEditor, puts one photo into the page's image area and fills the text areas with per-group
 * default texts. A page position is a single int holding the group index shifted left by one, with
 * the low bit as the side, so makeGroupPosition, incGroupPosition, groupPositionId and
 * groupPositionPlane must agree on that encoding. mDocument and mBookEditor are meant to describe
 * the same book, which setDocument keeps in step. makeLayouts leaves alone any page whose safe
 * area already holds an image area, so it can follow assignAndLayoutPhotos without replacing the
 * photo pages.
 */
package de.brilaro.cewe.book;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.book.DesignStyleV2.PageProperties;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;
import de.brilaro.cewe.wdyppm.v1.MarkerHelper;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.SubGroupId;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.log.Log;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Unit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import std.Collections;
import std.Err;
import std.Procedure;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.Id;

/**
 * Die Klasse {@link PureAssistent} legt die Seiten eines Pure-Buchs an und füllt sie
 * mit Bild- und Textbereichen.
 */
public class PureAssistent {
	/**
	 * Fonts registered and fetched by ensurePureResources; makeLayouts, assignAndLayoutPhotos and
	 * makeBackSideLayout also look up the "Function-Light" family directly.
	 */
	private static String[] sPureRequiredFonts = { "Function-Light", "Arial" };
	/**
	 * Stored by setMatrixFixer; none of the methods here read it.
	 */
	Procedure<AreaImage> mMatrixFixer;
	ProjectDocumentBook mDocument;
	CWResources mResources;
	BookEditor mBookEditor;
	/**
	 * Default text per group, read through getDefaultText; the map-taking constructors replace the
	 * empty map created by the base constructor.
	 */
	Map<GroupId, String> mDefaultTextsForGroupIds;
	/**
	 * Fixed area id that lets makeBackSideLayout create its text area once and find it again on
	 * later calls.
	 */
	String ID_BACKSIDE_PURE_TEXT = "ID_BACKSIDE_PURE_TEXT";
	/**
	 * Scratch rectangle that Area.get overwrites in the loops of makeLayouts; each loop reads it
	 * right after filling it, so it carries no state between iterations.
	 */
	private RectF mAreaPos = new RectF();

	public PureAssistent(ProjectDocumentBook document, CWResources resources,
						 BookEditor editor) {
		// Shares the given editor instead of creating one, so the caller must make sure the editor
		// works on the same document.
		mDocument = document;
		mResources = resources;
		mDefaultTextsForGroupIds = new HashMap<>();
		mBookEditor = editor;
	}

	/**
	 * Erzeugt den {@link PureAssistent} mit einem neuen {@link BookEditor} für das Buch.
	 *
	 * @param document
	 * @param resources
	 * @param cecebook
	 */
	public PureAssistent(ProjectDocumentBook document, CWResources resources,
						 CWProjectBook cecebook) {
		mDocument = document;
		mResources = resources;
		mDefaultTextsForGroupIds = new HashMap<>();
		// Creates a fresh editor bound to this document and the project book.
		mBookEditor = BookEditor.edit(mResources, mDocument, cecebook);
	}

	public ProjectDocumentBook getDocument() {
		return mDocument;
	}

	public BookEditor getBookEditor() {
		return mBookEditor;
	}

	public void setMatrixFixer(Procedure<AreaImage> matrixFixer) {
		mMatrixFixer = matrixFixer;
	}

	/**
	 * Erzeugt den {@link PureAssistent} mit einem neuen {@link BookEditor} für das Buch
	 * und den Standardtexten je Gruppe.
	 *
	 * @param document
	 * @param resources
	 * @param defaultTexts
	 * @param cecebook
	 */
	public PureAssistent(ProjectDocumentBook document, CWResources resources,
						 Map<GroupId, String> defaultTexts, CWProjectBook cecebook) {
		// Delegates first so the editor exists, then swaps in the caller's text map.
		this(document, resources, cecebook);
		mDefaultTextsForGroupIds = defaultTexts;
	}

	public PureAssistent(ProjectDocumentBook document, CWResources resources,
						 Map<GroupId, String> defaultTexts, BookEditor editor) {
		this(document, resources, editor);
		mDefaultTextsForGroupIds = defaultTexts;
	}

	/**
	 * Decodes a page position back to its group. With groupIds [Cover, DP0, DP1], positions 2 and
	 * 3 give DP0 and position 6 gives index 3, which is past the end and yields null. Callers
	 * treat that null as the end of the book.
	 */
	public static GroupId groupPositionId(GroupId[] groupIds, int pos) {
		int index = (pos >> 1);
		if (index < groupIds.length) {
			return groupIds[index];
		}
		return null;
	}

	/**
	 * Even positions map to the left safe plane and odd positions to the right one.
	 */
	public static PlaneType groupPositionPlane(int pos) {
		if ((pos & 1) != 0) {
			return PlaneType.RightPageSafe;
		}
		return PlaneType.LeftPageSafe;
	}

	/**
	 * Sortiert die Fotos nach Datum und verteilt sie auf alle Seiten des Dokuments.
	 *
	 * @param photoIds
	 */
	public void assignAndLayoutPhotos(DataSourcePool pool, List<Id> photoIds, boolean doIncludeCover)
			throws AssistentException {
		// Lays out every group of the document in document order.
		List<Group> groups = mDocument.getGroups();
		List<GroupId> groupIds = new ArrayList<>(groups.size());
		Collections.map(groups, groupIds, group -> group.getId());
		assignAndLayoutPhotos(groupIds.toArray(new GroupId[groupIds.size()]), pool, photoIds, doIncludeCover);
	}

	public void makeLayouts() throws AssistentException {
		// Collects the document's group ids in order, so that position p refers to group p >> 1.
		GroupId[] groupIds = new GroupId[mDocument.getGroups().size()];
		for (int i = 0; i < groupIds.length; i++) {
			groupIds[i] = mDocument.getGroups().get(i).getId();
		}

		// Starts at the left page of the first group, i.e. position 0.
		int index = makeGroupPosition(0, true);
		GroupId groupID = groupPositionId(groupIds, index);
		// Visits every position, left then right, until groupPositionId runs past the last group.
		while (groupID != null) {
			PlaneType plane = groupPositionPlane(index);
			groupID = groupPositionId(groupIds, index);
			if (groupID == null) {
				break;
			}
			// Only areas of the USER subgroup decide whether this page already holds a photo.
			List<Area> srcAreas = mDocument.getGroup(groupID).getSubGroup(SubGroupId.USER())
					.getSortedAreas();
			boolean photoOnLayout = false;
			for (Area area : srcAreas) {
				if (area.hasAbstraction(AreaImage.class)) {
					area.get(mAreaPos);
					// An image area counts only if it lies inside this side's safe inset, so a
					// photo on the opposite page does not stop this page from being laid out.
					if (mDocument.getPlane(groupID, plane).getInset().asRectF()
							.contains(mAreaPos)) {
						photoOnLayout = true;
						break;
					}
				}
			}
			if (!photoOnLayout) {
				// Applies a template only to pages without a photo, so photos placed by
				// assignAndLayoutPhotos keep their layout.
				makeLayout(groupID, plane);
			}
			index++;
		}

		try {
			// Second pass fills texts for every group known to the editor, after all templates
			// have been applied.
			for (GroupId groupID1 : mBookEditor.getGroupIDs()) {
				String pureText = getDefaultText(groupID1);
				switch (groupID1) {

				case Cover:
					AreaHtml coverText = null;
					ProjectDocumentBook docBook = mBookEditor.getDocument();
					// Reads the spine text from the editor's document, which is the one
					// setTextOnSpine writes below.
					if (docBook.hasArea(UID.SPINE_TEXT)) {
						coverText = docBook.getArea(UID.SPINE_TEXT).getAbstraction(AreaHtml.class);
					}

					List<Area> sortedAreas = mDocument.getGroup(GroupId.Cover).getSortedAreas();
					for (Area area : sortedAreas) {
						if (area.hasAbstraction(AreaHtml.class)) {
							area.get(mAreaPos);
							// Html areas on the cover's left bleed plane get the fixed word "pure"
							// and are made visible.
							if (mDocument.getPlane(GroupId.Cover, PlaneType.LeftPageBleed).getInset().asRectF()
									.contains(mAreaPos)) {
								HtmlTextEditorPPM htmlText = HtmlTextEditorPPM
										.editHTML(area.getAbstraction(AreaHtml.class));
								htmlText.updateText("pure");
								htmlText.invalidate();
								area.getAbstraction(AreaHtml.class).setEmpty(false);
								area.setVisibility(Area.Visibility.VISIBLE);
							}
						}
					}

					// The spine and the cover are filled only when the spine has no markup yet, so
					// a text already entered there is kept.
					if (coverText == null || coverText.getMarkup().isEmpty()) {

						mBookEditor.setTextOnSpine(pureText, SkiaGraphics.getInstance()
										.getFontManager()
										.getFontFamily("Function-Light")
										.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
								BlockElement.InlineElementLayouter.Mode.CENTER);

						mBookEditor.setTextOnCover(pureText);
						// Reloads the areas because setTextOnCover may have added or replaced
						// areas on the cover.
						sortedAreas = mDocument.getGroup(GroupId.Cover).getSortedAreas();
						for (Area area : sortedAreas) {
							if (area.hasAbstraction(AreaHtml.class)) {
								area.get(mAreaPos);
								if (mDocument.getPlane(GroupId.Cover, PlaneType.RightPageBleed).getInset().asRectF()
										.contains(mAreaPos)) {
									// Right-side cover text areas that stayed empty are hidden.
									if (area.getAbstraction(AreaHtml.class).isEmpty()) {
										area.setVisibility(Area.Visibility.INVISIBLE);
									}
								}
							}
						}
					}

					break;

				default:
					// Non-cover groups: every USER html area with no text receives the group's
					// default text and is shown.
					List<AreaHtml> areaHtmls = getTextArea(groupID1);
					for (AreaHtml areaHtml : areaHtmls) {

						final HtmlTextEditorPPM textEditor = HtmlTextEditorPPM.editHTML(areaHtml);

						// Areas that already have text keep it; they are only re-rendered and made
						// visible.
						if (textEditor.getText() == null || textEditor.getText().isEmpty()) {
							if (pureText == null) {
								areaHtml.getArea().setVisibility(Area.Visibility.INVISIBLE);
								continue;
							} else {
								textEditor.setText(pureText);
							}
						}

						textEditor.invalidate();
						areaHtml.getArea().setVisibility(Area.Visibility.VISIBLE);
					}
					break;
				}
			}

		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new AssistentException(e);
		}
	}

	/**
	 * Returns the html abstractions of the group's USER subgroup, in the order given by
	 * getSortedAreas.
	 */
	public List<AreaHtml> getTextArea(GroupId groupId) {

		List<Area> srcAreas = mDocument.getGroup(groupId)
				.getSubGroup(SubGroupId.USER()).getSortedAreas();
		ArrayList<AreaHtml> out = new ArrayList<>(13);

		for (Area src : srcAreas) {
			if (src.hasAbstraction(AreaHtml.class)) {
				out.add(src.getAbstraction(AreaHtml.class));
			}
		}

		return out;
	}

	/**
	 * Narrows getTextArea(groupId) to the areas that BookEditor.isAreaInPlane places inside the
	 * given plane's bounds.
	 */
	public List<AreaHtml> getTextArea(GroupId groupId, PlaneType plane) {
		RectF planeBounds = mDocument.getPlaneBounds(groupId, plane);
		List<AreaHtml> outAreas = new ArrayList<>(4);
		List<AreaHtml> areas = getTextArea(groupId);
		for (AreaHtml area : areas) {
			if (BookEditor.isAreaInPlane(area.getArea(), planeBounds)) {
				outAreas.add(area);
			}
		}
		return outAreas;

	}

	/**
	 * Turns a photo id into a sort entry, or returns null to drop it. Non-regular entries are
	 * dropped, and so are ids whose lookup or timestamp fails; those failures are logged. The
	 * timestamp comes from the EXIF date first, then the DTLastMod value, then the local file's
	 * modification time.
	 */
	private PureAssistentItem convertToAssistentItem(DataSourcePool pool, Id id) {
		try {
			DTO vdo = DS.get(pool, id).get();

			// Anything that is not a regular entry yields null and is skipped by the caller.
			if (vdo.get(DTEntryType.class).get() != DTEntryType.EntryType.Regular) {
				return null;
			}

			PureAssistentItem item = new PureAssistentItem();
			item.id = id;

			try {
				Date date = BookAssistent.readExifDate(pool, id);
				if (date != null) {
					item.timestamp = date.getTime();
				} else {
					Result timeRes = vdo.get(DTLastMod.class);
					if (timeRes.isOk()) {
						item.timestamp = (Long) timeRes.get();
					} else {
						File file = DS.provideLocalFile(pool, id);
						if (file == null) {
							// Thrown inside the inner try, so it ends up logged by the catch below
							// and the id is dropped.
							throw new RuntimeException(
									"This vdo doesnt has OperationLocalFile abstraction, provide new code!");
						}
						item.timestamp = file.lastModified();
					}
				}

				return item;
			} catch (Exception e) {
				Log.w(getClass(), "Vdo cannot be evaluated " + id.toString(), e);
			}
			return null;

		} catch (Throwable e) {
			// Outer catch covers failures of DS.get itself, e.g. an id the pool cannot resolve.
			Log.w(getClass(), "Invalid id " + id.toString(), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Verteilt die Fotos nach Aufnahmedatum sortiert auf die Seiten der angegebenen Gruppen
	 * und erzeugt dafür passende Layouts.
	 *
	 * @param groupIds
	 * @param pool
	 * @param photoIds
	 */
	public void assignAndLayoutPhotos(final GroupId[] groupIds, final DataSourcePool pool,
									  List<Id> photoIds, boolean doIncludeCover)
			throws AssistentException {

		// wir starten schon mal die vorab-Ermittlung für Skalierungswerte etc.
		Map<Id, Task<Dimension>> lazyDimension = getDimensions(pool, photoIds);


		try {
			// The spine gets the cover's default text, which is an empty string when no default is
			// set.
			mBookEditor.setTextOnSpine(getDefaultText(GroupId.Cover), SkiaGraphics.getInstance()
							.getFontManager()
							.getFontFamily("Function-Light")
							.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT),
					BlockElement.InlineElementLayouter.Mode.CENTER);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new AssistentException(ex);
		}

		// nach Datum sortieren

		List<PureAssistentItem> items = new ArrayList<>();

		// Ids that convertToAssistentItem rejects are silently left out of the book.
		for (Id id : photoIds) {
			PureAssistentItem item = convertToAssistentItem(pool, id);
			if (item != null) {
				items.add(item);
			}
		}

		// Collections.sort is stable, so photos with equal timestamps keep the order of photoIds.
		java.util.Collections.sort(items, (PureAssistentItem profile1, PureAssistentItem profile2) -> {

			Long d1 = Long.valueOf(profile1.timestamp);
			Long d2 = Long.valueOf(profile2.timestamp);
			return d1.compareTo(d2);
		});

		// Photos are placed from position 0, the left page of the first group in groupIds.
		int pos = makeGroupPosition(0, true);

		GroupId groupId = groupPositionId(groupIds, pos);

		// An empty group array means there is no page to fill.
		if (groupId == null) {
			return;
		}

		for (int i = 0; i < items.size(); i++) {
			Id id = items.get(i).id;
			groupId = groupPositionId(groupIds, pos);
			PlaneType plane = groupPositionPlane(pos);

			// Runs out of pages: every photo not yet placed is dropped without error.
			if (groupId == null) {
				return;
			}

			// The returned type looks at every area of the whole group after the template is
			// applied, not only at this plane.
			LayoutType layoutType = makeLayout(groupId, plane);

			// ohne Bildbereich: dasselbe Foto auf der nächsten Seite verwenden
			if (layoutType == LayoutType.NO_CONTENT || layoutType == LayoutType.TEXT_ONLY) {
				// Stepping i back while pos still advances below retries the same photo on the
				// next page. For example, if position 2 has no image area, the photo meant for it
				// goes to position 3.
				i--;
			} else {
				// Bildgröße abwarten
				Result<Dimension, AsyncErr> r = lazyDimension.get(id).await();
				if (r.hasErr()) {
					throw new AssistentException(r.getErr().asException());
				}
				Dimension dimension = r.get();

				if (layoutType == LayoutType.IMAGE_ONLY
						|| layoutType == LayoutType.TEXT_AND_IMAGE) {
					// reassign applies the template again, this time picked by the photo's
					// dimensions, and then puts the photo into the image area.
					reassign(groupId, plane, pool, id, dimension);
				}

			}

			pos = incGroupPosition(pos);

		}

	}

	/**
	 * Applies one design template to a single page and keeps the text-area visibility the page had
	 * before. Pages that isEditable rejects are skipped. A null bmpDim picks a random template;
	 * otherwise the template best suited to the image's dimensions is chosen. Template failures
	 * are rethrown as EntityNotFoundException.
	 */
	void makePageLayout(GroupId groupId, PlaneType plane, @Nullable final Dimension bmpDim)
			throws EntityNotFoundException {
		if (!isEditable(groupId, plane)) {
			return;
		}

		RectF planeBounds = mDocument.getPlaneBounds(groupId, plane);
		LinkedList<Id> collectedImages = new LinkedList<>();
		// Remembers, per non-empty text, whether its area was visible. The key is the text itself,
		// so two areas with the same text share one entry and the last one read wins.
		TreeMap<String, Boolean> hadTextUIds = new TreeMap<>();
		for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {
			if (!BookEditor.isAreaInPlane(src, planeBounds)) {
				continue;
			}
			if (src.hasAbstraction(AreaImage.class)) {
				AreaImage abstraction = src.getAbstraction(AreaImage.class);
				if (!abstraction.isEmpty()) {
					collectedImages.add(abstraction.getImage());
				}
			} else if (src.hasAbstraction(AreaHtml.class)) {
				AreaHtml abstraction = src.getAbstraction(AreaHtml.class);
				String text = HtmlTextEditorPPM.editHTML(abstraction).getText();

				if (text != null && !text.isEmpty()) {
					hadTextUIds.put(HtmlTextEditorPPM.editHTML(abstraction).getText(), abstraction
							.getArea().isVisible());
				}

			}
		}

		try {
			PageProperties.LayoutChooser templateChooser;
			if (bmpDim == null) {
				// Without a known image size the template is picked at random.
				templateChooser = PageProperties.randomLayoutChooser;
			} else {
				templateChooser = new PageProperties.LayoutChooser() {
					@Override
					public String choose(LayoutProvider.LayoutFilterRef layoutFilterRef, List<String> layoutId)
							throws Exception {
						final List<Template> templates = new ArrayList<>(layoutId.size());
						final LayoutProvider layoutProvider = mBookEditor.getResources()
								.getLayoutProvider();
						// Resolves every candidate layout id to its template so that
						// TemplateChooser can compare their image areas with bmpDim.
						for (String id : layoutId) {
							final Template tpl = layoutProvider.getTemplateById(id, layoutFilterRef);
							templates.add(tpl);
						}

						return TemplateChooser
								.chooseTemplateForImageDimensions(templates, bmpDim, null).getId();
					}
				};
			}

			// Applies the style to exactly one page: this group and plane's page number, up to the
			// next number.
			mBookEditor.applyDesignStyle(PageProperties.computeCewePageNumber(groupId, plane),
					PageProperties.computeCewePageNumber(groupId, plane) + 1, 0, 1,
					1, null, templateChooser);

			if (groupId == GroupId.Cover) {
				// After changing the cover layout the spine logo and text are refreshed.
				mBookEditor.updateSpineLogoAndText(false);
			}
		} catch (Exception e) {
			throw new EntityNotFoundException(e);
		}

		// Restores visibility of the text areas in this plane after the template change; image
		// areas are left as the template set them.
		for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {
			if (BookEditor.isAreaInPlane(src, planeBounds)
					&& !src.hasAbstraction(AreaImage.class)) {
				if (src.hasAbstraction(AreaHtml.class)) {
					String markUp = HtmlTextEditorPPM.editHTML(src.getAbstraction(AreaHtml.class)).getText();
					Boolean visibility = hadTextUIds
							.get(HtmlTextEditorPPM.editHTML(src.getAbstraction(AreaHtml.class)).getText());

					// A text not seen before the change is shown only when its area is non-empty
					// and has text.
					if (visibility == null) {
						if (src.getAbstraction(AreaHtml.class).isEmpty()
								|| (markUp == null) || markUp.isEmpty()) {
							src.setVisibility(Area.Visibility.INVISIBLE);
						} else {
							src.setVisibility(Area.Visibility.VISIBLE);
						}
					} else {
						// A text that was seen before is made visible again only if it was
						// visible; one that was hidden keeps whatever visibility the template gave
						// it.
						if (visibility.equals(true)) {
							src.setVisibility(Area.Visibility.VISIBLE);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the page-space bounds of the first image area in this plane, in sorted order, or
	 * null when the page is not editable or has no image area.
	 */
	RectF getLayoutImageRect(GroupId groupId, PlaneType plane) {
		if (!isEditable(groupId, plane)) {
			return null;
		}
		RectF planeBounds = mDocument.getPlaneBounds(groupId, plane);
		for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {
			if (BookEditor.isAreaInPlane(src, planeBounds)
					&& src.hasAbstraction(AreaImage.class)) {
				return new RectF(src.getLeft(), src.getTop(), src.getLeft() + src.getWidth(),
						src.getTop() + src.getHeight());
			}
		}
		return null;
	}

	/**
	 * Same as getLayoutImageRect, but for the first html text area.
	 */
	RectF getLayoutTextRect(GroupId groupId, PlaneType plane) {
		if (!isEditable(groupId, plane)) {
			return null;
		}
		RectF planeBounds = mDocument.getPlaneBounds(groupId, plane);
		for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {
			if (BookEditor.isAreaInPlane(src, planeBounds)
					&& src.hasAbstraction(AreaHtml.class)) {
				return new RectF(src.getLeft(), src.getTop(), src.getLeft() + src.getWidth(),
						src.getTop() + src.getHeight());
			}
		}
		return null;
	}

	/**
	 * Computes where an image would sit when scaled to fit inside the page's first image area,
	 * centred in both directions. The image size is taken from imgDimension or decoded from the
	 * data source. The result is shifted by the area's left and top into page coordinates. The
	 * method fails when the page has no image area.
	 */
	public RectF fitRect(final GroupId groupId, final PlaneType plane,
						 final DSHandle DSHandle, Id targetImg,
						 @Nullable final Dimension imgDimension) throws AssistentException {

		final com.brilaro.wdg.Dimension imageDimension;
		if (imgDimension == null) {
			Result<Dimension, DecErr> r = UtilBitmap
					.getRotatedDimension(SkiaGraphics.getInstance(), DSHandle, targetImg, VFS.getCache(),
							false);
			if (r.hasErr()) {
				throw new AssistentException(r.getErr().asException());
			}
			imageDimension = r.get();
		} else {
			imageDimension = imgDimension;
		}


		mDocument.getPlane(groupId, plane);

		// hat diese Doppelseite einen (!) imagebereich?
		// wenn ja dann fitten
		final RectF layoutImage = getLayoutImageRect(groupId, plane);
		if (layoutImage != null) {

			// The target size is truncated to whole pixels before fitting.
			Scale scale = Scale.scaleToFitInside((int) layoutImage.width(),
					(int) layoutImage.height());

			RectF dst = new RectF();
			scale.applicationMatrix(SkiaGraphics.getInstance().createMatrix(), dst, imageDimension,
					EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL),
					new Dimension((int) layoutImage.width(),
							(int) layoutImage.height()), EnumSet
							.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL));

			// applicationMatrix fills dst relative to the layout rectangle, so it must be moved to
			// the area's position on the page.
			dst.offset(layoutImage.left, layoutImage.top);

			return dst;

		} else {
			throw new AssistentException("no image areas defined for given page");
		}
	}

	/**
	 * Treats the bleed, cut and safe variants of the left page alike; every other plane type
	 * counts as right.
	 */
	public static boolean isLeftSide(PlaneType p) {
		return p == PlaneType.LeftPageBleed || p == PlaneType.LeftPageCut
				|| p == PlaneType.LeftPageSafe;
	}

	public void reassign(GroupId groupId, PlaneType plane, DSHandle currentPageInfo,
						 Id cacheRef, @Nullable Dimension dim) throws AssistentException {
		// Passes no matrix.
		reassign(groupId, plane, currentPageInfo, cacheRef, dim, null);
	}
	/**
	 *
	 * @param groupId
	 * @param plane
	 * @param currentPageInfo
	 * @param cacheRef
	 * @param dim
	 *            diese Dimension bezieht sich auf das Bitmap, das den GravityFit als src erhalten
	 *            wird!
	 * @throws AssistentException
	 */
	public void reassign(GroupId groupId, PlaneType plane, final DSHandle currentPageInfo,
						 Id cacheRef, @Nullable final Dimension dim, float[] matrix)
			throws AssistentException {

		// ensure there is an image rect
		try {
			// Applies a template chosen for this photo's size first, so an image area exists
			// before the photo is assigned.
			makePageLayout(groupId, plane, dim);
		} catch (EntityNotFoundException e) {
			throw new AssistentException(e);
		}

		PlaneType workingPlane;
		// Searches the cut plane of the same side, whatever the variant of the plane passed in.
		if (plane == PlaneType.LeftPageBleed || plane == PlaneType.LeftPageCut
				|| plane == PlaneType.LeftPageSafe) {
			workingPlane = PlaneType.LeftPageCut;
		} else {
			workingPlane = PlaneType.RightPageCut;
		}

		boolean didSet = false;
		// welches cut bereich ? left or right
		for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {

			// Only areas inside the chosen side's cut bounds are considered.
			if (!BookEditor.isAreaInPlane(src, mDocument.getPlaneBounds(groupId, workingPlane))) {
				continue;
			}
			if (src.hasAbstraction(AreaImage.class)) {
				final AreaImage area = src.getAbstraction(AreaImage.class);
				src.getAbstraction(AreaImage.class).setImage(cacheRef);
				// Resets the image matrix for the new photo; the size comes from dim when given,
				// otherwise it is decoded, and a decoding failure surfaces as IOException.
				UtilWDYPPM.resetMatrixSafely(area, new ImgDimProvider() {

					@Override
					public Dimension getRotImageSize(Id persistedId) throws IOException {
						if (dim != null) {
							return dim;
						}

						Result<Dimension, DecErr> r = UtilBitmap
								.getRotatedDimension(SkiaGraphics.getInstance(), currentPageInfo, cacheRef, VFS.getCache(), false);
						if (!r.isOk()) {
							throw new IOException(r.getErr().asException());
						}

						return r.get();

					}
				});

				didSet = true;
				// Only the first image area in sorted order receives the photo.
				break;

			}
		}
		if (!didSet) {
			throw new AssistentException("no image-area defined for " + groupId);
		}
	}

	// sperrt die Area gegen Verschieben, Skalieren, Drehen und Entfernen
	protected static void setFlags(Area area) {
		// Locks the area's aspect ratio, rotation, position, size and stacking order, and locks
		// both the area and its content against removal.
		MarkerHelper markerHelper = area.getMarkerHelper();
		markerHelper.getRestrictions()
				.put(Markers.AreaRestrictionFlag.FIXED_ASPECT_RATIO);
		markerHelper.getRestrictions()
				.put(Markers.AreaRestrictionFlag.FIXED_AUTO_ROTATION);
		markerHelper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_ROTATION);
		markerHelper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_TOP_LEFT);
		markerHelper.getRestrictions()
				.put(Markers.AreaRestrictionFlag.FIXED_WIDTH_HEIGHT);
		markerHelper.getRestrictions().put(Markers.AreaRestrictionFlag.FIXED_Z);
		markerHelper.getRestrictions()
				.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_AREA);
		markerHelper.getRestrictions()
				.put(Markers.AreaRestrictionFlag.FIXED_REMOVAL_CONTENT);
	}

	public enum LayoutType {
		NO_CONTENT, IMAGE_ONLY, TEXT_ONLY, TEXT_AND_IMAGE;

		/**
		 * Builds a bitmask, image = 1 and text = 2, and uses it as an index into values(). For
		 * example, text without an image gives 2, which is TEXT_ONLY. The constants must therefore
		 * keep their declared order.
		 */
		static LayoutType typeFor(boolean image, boolean text) {
			int i = 0;

			i |= image ? 1 : 0;
			i |= text ? 2 : 0;
			return values()[i];
		}

	}

	public LayoutType makeLayout(GroupId groupId, PlaneType plane) throws AssistentException {

		try {
			// Uses a random template, then classifies the result.
			makePageLayout(groupId, plane, null);

			boolean hasImageArea = false;
			boolean hasTextArea = false;

			// Scans every area of the group, so an image on the other page of the double page also
			// counts.
			for (Area src : mDocument.getGroup(groupId).getSortedAreas()) {
				hasImageArea |= src.hasAbstraction(AreaImage.class);
				hasTextArea |= src.hasAbstraction(AreaHtml.class);

			}
			return LayoutType.typeFor(hasImageArea, hasTextArea);
		} catch (EntityNotFoundException e) {
			throw new AssistentException(e);
		}
	}

	enum PageType {
		/**
		 * Each kind of page maps to a fixed layout id; getPageType decides which kind a group is.
		 */
		Cover("ALB106_Cover"), TextPage("ALB106_Textpage"), PhotoPage(
				"ALB106_Photopage");

		String mLayoutId;

		PageType(String layoutId) {
			mLayoutId = layoutId;
		}

		public String getLayoutId() {
			return mLayoutId;

		}

	}

	/**
	 * Adds the back-side text area on the first call and reuses it on later ones. The area's
	 * position and size are fixed and it is locked by setFlags, except that its content stays
	 * swappable. Its text is always set to "pure" in the design's text colour.
	 */
	private void makeBackSideLayout(GroupId groupId) {
		Area srcCover;

		if (!mDocument.hasArea(ID_BACKSIDE_PURE_TEXT)) {
			srcCover = mDocument.addArea(groupId, SubGroupId.NOUSER_4, ID_BACKSIDE_PURE_TEXT,
					AreaType.Html);
			srcCover.setLeft(250);
			srcCover.setTop(1340);
			srcCover.setWidth(980);
			srcCover.setHeight(80);
			setFlags(srcCover);
			srcCover.getMarkerHelper().getRestrictions()
					.put(Markers.AreaRestrictionFlag.FIXED_CONTENT_SWAPPABLE);
		} else {
			srcCover = mDocument.getArea(ID_BACKSIDE_PURE_TEXT);
		}

		final HtmlTextEditorPPM textEditor = HtmlTextEditorPPM
				.editHTML(srcCover.getAbstraction(AreaHtml.class));
		textEditor.setText("pure");
		textEditor.setFont(SkiaGraphics.getInstance()
				.getFontManager()
				.getFontFamily("Function-Light")
				.getTypeface(FontStyle.Weight.NORMAL_WEIGHT, FontStyle.Slant.UPRIGHT_SLANT));
		textEditor.setAlignment(BlockElement.InlineElementLayouter.Mode.CENTER);
		textEditor.setTextSize(22.677166F, Unit.POINT);
		textEditor.setColor(mBookEditor.getDesignTextColor());
		textEditor.invalidate();

	}

	/**
	 * DoublePage0 allows only its right page and DoublePage11 only its left page; every other
	 * group allows both sides.
	 */
	public static boolean isEditable(GroupId groupId, PlaneType plane) {

		boolean isLeft = isLeftSide(plane);

		if (groupId == GroupId.DoublePage0) {
			return !isLeft;
		} else if (groupId == GroupId.DoublePage11) {
			return isLeft;
		} else {
			return true;
		}


	}

	/**
	 * Sort entry for one photo; timestamp is the key compared in assignAndLayoutPhotos.
	 */
	public static class PureAssistentItem {
		public Id id;
		public long timestamp;
		// zum Sortieren:
		// Exif, LastMod, Dateidatum
	}

	/**
	 * Ermittelt im Hintergrund für alle übermittelten Bild IDs die gedrehte Bilddimension.
	 *
	 * @param ids
	 * @return
	 */
	private static Map<Id, Task<Dimension>> getDimensions(DSHandle DSHandle,
														  List<Id> ids) {
		// Keyed by Id in a TreeMap; a repeated id creates a second task that replaces the first in
		// the map.
		Map<Id, Task<Dimension>> out = new TreeMap<>();

		for (int i = 0; i < ids.size(); i++) {
			final Id id = ids.get(i);
			// Each size is decoded on the limited background executor; a decoding error is wrapped
			// as a failed AsyncErr so that await reports it.
			out.put(ids.get(i), Task.create(Exec.inLimitedBackground(), () -> {

				Result<Dimension, DecErr> r = UtilBitmap
						.getRotatedDimension(SkiaGraphics.getInstance(), DSHandle, id, VFS.getCache(), false);
				if (r.isOk()) {
					return Result.ok(r.get());
				} else {
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, (Err) r.getErr()));
				}

			}));

		}
		return out;

	}

	PageType getPageType(GroupId targetId) {
		if (targetId == GroupId.Cover) {
			return PageType.Cover;
		} else if (targetId == GroupId.DoublePage0) {
			return PageType.TextPage;
		} else {
			return PageType.PhotoPage;
		}
	}

	/**
	 * Never returns null: a group without an entry yields an empty string.
	 */
	String getDefaultText(GroupId groupId) {
		String out = mDefaultTextsForGroupIds.get(groupId);

		if (out == null) {
			out = "";
		}

		return out;
	}

	public static int incGroupPosition(int pos) {
		// Moves to the next side: left to right of the same group, or right to the left page of
		// the next group.
		return ++pos;
	}

	/**
	 * Encodes a page position. For group 3, the left side gives 6 and the right side gives 7.
	 */
	public static int makeGroupPosition(int groupIdPos, boolean leftSide) {
		return (groupIdPos << 1) | (leftSide ? 0 : 1);
	}

	public static class AssistentException extends Exception {

		public AssistentException() {
			super();
		}

		public AssistentException(String detailMessage) {
			super(detailMessage);
		}

		public AssistentException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public AssistentException(Throwable throwable) {
			super(throwable);
		}

		public AssistentException(String detailMessage, Throwable throwable,
								  boolean enableSuppression, boolean writableStackTrace) {
			super(detailMessage, throwable, enableSuppression, writableStackTrace);
		}

	}

	/**
	 * Registers each required font as a default download and fetches the fonts in parallel jobs. A
	 * failed fetch is only logged by logErr, while a runtime failure of the fork is rethrown as a
	 * checked Exception.
	 */
	public static void ensurePureResources(DLCManager dlcManager) throws  Exception {
		ArrayList<Forked.Job> jobs = new ArrayList<>(2);
		for (final String fontName : sPureRequiredFonts) {
			dlcManager
					.addDefault(DLCManager.DLCType.FONT, Arrays.asList(fontName));
			jobs.add(() -> dlcManager.ensureFont(fontName).await().logErr());
		}
		try {
			Forked.forked(jobs, 2);
		} catch (RuntimeException e) {
			throw new Exception(e);
		}
	}

	public void setDocument(ProjectDocumentBook projectDocumentBook) {
		// Updates the editor too, so both keep working on the same document.
		mDocument = projectDocumentBook;
		mBookEditor.setDocument(projectDocumentBook);
	}
}
